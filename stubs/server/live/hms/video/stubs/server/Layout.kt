// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonObject

/** The room layout (HMSRoomLayout's shape) for the token's room and role; moderation follows the role's permissions. */
internal fun layout(token: Token): JsonObject {
    val moderator = ROLES.getValue(token.role).permission.removeOthers
    val chat = obj(
        "initial_state" to "CHAT_STATE_CLOSE", "is_overlay" to false, "allow_pinning_messages" to moderator,
        "public_chat_enabled" to true, "private_chat_enabled" to true, "roles_whitelist" to ROLES.keys,
        "chat_title" to "Chat", "message_placeholder" to "Send a message",
        "real_time_controls" to obj("can_disable_chat" to moderator, "can_block_user" to moderator, "can_hide_message" to moderator),
    )
    val conferencing = obj(
        "chat" to chat, "participant_list" to obj(), "emoji_reactions" to obj(), "hand_raise" to obj(), "brb" to obj(),
        "video_tile_layout" to obj("grid" to obj("enable_local_tile_inset" to true, "enable_spotlighting_peer" to moderator, "prominent_roles" to listOf("host"))),
        "on_stage_exp" to obj(
            "on_stage_role" to "host", "off_stage_roles" to listOf("guest"), "bring_to_stage_label" to "Bring to stage",
            "remove_from_stage_label" to "Remove from stage", "skip_preview_for_role_change" to true,
        ),
        "noise_cancellation" to obj("enabled_by_default" to false),
    )
    val preview = obj(
        "preview_header" to obj("title" to "Join ${token.room}", "sub_title" to "Set up your audio and video"),
        "join_form" to obj("join_btn_type" to "JOIN_BTN_TYPE_JOIN_ONLY", "join_btn_label" to "Join", "go_live_btn_label" to "Go live"),
        "noise_cancellation" to obj("enabled_by_default" to false),
    )
    val palette = obj(
        "primary_default" to "#2572ED", "secondary_default" to "#444954", "background_default" to "#000000", "surface_default" to "#191B23",
        "on_surface_high" to "#EFF0FA", "alert_error_default" to "#C74E5B", "alert_success" to "#36B37E", "alert_warning" to "#FFB400",
    )
    return obj(
        "data" to listOf(
            obj(
                "id" to "layout-${token.room}-${token.role}", "role" to token.role, "role_id" to token.role,
                "template_id" to "template-${token.room}", "app_id" to "stand-in", "typography" to obj("font_family" to "Inter"),
                "screens" to obj(
                    "preview" to obj("skip_preview_screen" to false, "default" to obj("elements" to preview)),
                    "conferencing" to obj("default" to obj("elements" to conferencing)),
                    "leave" to obj(),
                ),
                "themes" to listOf(obj("default" to true, "name" to "dark", "palette" to palette)),
            ),
        ),
        "last" to null,
    )
}
