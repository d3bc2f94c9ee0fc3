package live.hms.video.utils

import java.util.concurrent.TimeUnit

/**
 * Unit of the retry delays RetryScheduler computes (2000 + jitter for a join, 1000 for a connect).
 */
val CMaxTransportRetryDelayUnit = TimeUnit.MILLISECONDS

/**
 * Unit of the InconsistencyDetector's check period (1000, so once a second).
 */
val cInconsistencyDetectBufferDelayTimeUnit = TimeUnit.MILLISECONDS
