package live.hms.video.polls
