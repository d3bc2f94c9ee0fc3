/*
 * Models a room layout document as a tree of Kotlin data classes that Gson fills by reflection,
 * each property bound to its JSON key through @SerializedName rather than its Kotlin name. The
 * root holds a list of per-role layout entries. Each entry carries branding (logo, typography,
 * themes with colour palettes) and a Screens block. Its conferencing and preview branches descend
 * through a Default wrapper to an Elements block of per-feature settings. No field is computed or
 * checked after parsing, and the only behaviour is toString, which writes the whole tree back out
 * as JSON under the same keys.
 */
package live.hms.video.signal.init

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Root of the parsed layout. Both properties are nullable and data may contain null entries, so an
 * empty array, a null array and an array of nulls all parse without error; readers have to skip
 * null elements themselves. The last key is kept as a string and is not interpreted anywhere in
 * this class.
 */
data class HMSRoomLayout(
    @SerializedName("data")
    val data: List<HMSRoomLayoutData?>?,
    @SerializedName("last")
    val last: String?,
) {
    /**
     * One layout entry, tied to a role through role and roleId and to a template through
     * templateId. Every property is nullable, so a payload carrying only some keys still yields an
     * entry whose missing parts read as null. Themes is a list and each HMSRoomTheme has its own
     * default flag, so choosing which theme to apply is left to the reader.
     */
    data class HMSRoomLayoutData(
        @SerializedName("app_id")
        val appId: String?,
        @SerializedName("id")
        val id: String?,
        @SerializedName("options")
        val options: HMSLayoutOptions?,
        @SerializedName("role")
        val role: String?,
        @SerializedName("role_id")
        val roleId: String?,
        @SerializedName("template_id")
        val templateId: String?,
        @SerializedName("typography")
        val typography: TypoGraphy?,
        @SerializedName("logo")
        val logo: Logo?,
        @SerializedName("screens")
        val screens: Screens?,

        @SerializedName("themes")
        val themes: List<HMSRoomTheme?>?,
    ) {
        /**
         * Groups the per-screen settings. Leave has no properties, so the parse records only
         * whether the leave key held a value; its contents are dropped.
         */
        data class Screens(
            @SerializedName("conferencing")
            val conferencing: Conferencing?,
            @SerializedName("leave")
            val leave: Leave?,
            @SerializedName("preview")
            val preview: Preview?,
        ) {
            /**
             * The default and hls_live_streaming keys both map to the same Default type, so the
             * two conferencing variants share one element schema and any field added to Elements
             * appears in both.
             */
            data class Conferencing(
                @SerializedName("default")
                val default: Default?,
                @SerializedName("hls_live_streaming")
                val hlsLiveStreaming: Default?,
            ) {
                /**
                 * Holds only elements; the extra level mirrors the JSON nesting of default, then
                 * elements.
                 */
                data class Default(
                    @SerializedName("elements")
                    val elements: Elements?,
                ) {
                    /**
                     * Per-feature settings for a conferencing screen. EmojiReactions, HandRaise,
                     * ParticipantList and Brb carry no fields, so a non-null value records only
                     * that the key held a value in the payload. The hlsLiveStreamingHeader
                     * property reads the JSON key header, not a key with hls in its name, and
                     * noiseCancellationElement reads noise_cancellation.
                     */
                    data class Elements(
                        @SerializedName("chat")
                        val chat: Chat?,
                        @SerializedName("emoji_reactions")
                        val emojiReactions: EmojiReactions?,
                        @SerializedName("hand_raise")
                        val handRaise: HandRaise?,
                        @SerializedName("on_stage_exp")
                        val onStageExp: OnStageExp?,
                        @SerializedName("participant_list")
                        val participantList: ParticipantList?,
                        @SerializedName("video_tile_layout")
                        val videoTileLayout: VideoTileLayout?,
                        @SerializedName("brb")
                        val brb: Brb?,
                        @SerializedName("header")
                        val hlsLiveStreamingHeader: HLSLiveStreamingHeader?,
                        @SerializedName("virtual_background")
                        val virtualBackground: HMSVirtualBackground?,
                        @SerializedName("noise_cancellation")
                        val noiseCancellationElement: NoiseCancellationElement?,
                    ) {
                        /**
                         * Chat settings; overlayView reads is_overlay. publicChatEnabled and
                         * privateChatEnabled are non-null Boolean, which compiles to a JVM
                         * primitive. Gson builds this class without running its constructor, so an
                         * absent key leaves the flag false rather than null. chatTitle,
                         * messagePlaceholder and realTimeControls are declared non-null with no
                         * default, so the payload is expected to carry them and readers access
                         * them without a null check.
                         */
                        data class Chat(
                            @SerializedName("allow_pinning_messages")
                            val allowPinningMessages: Boolean?,
                            @SerializedName("initial_state")
                            val initialState: String?,
                            @SerializedName("is_overlay")
                            val overlayView: Boolean?,
                            @SerializedName("public_chat_enabled")
                            val publicChatEnabled: Boolean,
                            @SerializedName("roles_whitelist")
                            val rolesWhiteList: List<String?>?,
                            @SerializedName("private_chat_enabled")
                            val privateChatEnabled: Boolean,
                            @SerializedName("chat_title")
                            val chatTitle: String, // Chat Title
                            @SerializedName("message_placeholder")
                            val messagePlaceholder: String, // Placeholder text to input message
                            @SerializedName("real_time_controls")
                            val realTimeControls: RealTimeControls,
                        )

                        /**
                         * Moderation switches nested under chat. All three are non-null Boolean
                         * primitives, so under the same Gson allocation path any missing key reads
                         * as false.
                         */
                        data class RealTimeControls(
                            @SerializedName("can_disable_chat")
                            val canDisableChat: Boolean,
                            @SerializedName("can_block_user")
                            val canBlockUser: Boolean,
                            @SerializedName("can_hide_message")
                            val canHideMessage: Boolean,
                        )
                        /**
                         * With no fields, Gson still creates an instance when the emoji_reactions
                         * key holds an object, and ignores whatever that object contains.
                         */
                        class EmojiReactions
                        class HandRaise
                        /**
                         * enabled reads enabled_by_default; as a non-null Boolean, an object
                         * without that key parses as false.
                         */
                        data class NoiseCancellationElement(
                            @SerializedName("enabled_by_default")
                            val enabled: Boolean,
                        )
                        /**
                         * Stage settings. Role references are plain strings, and offStageRoles may
                         * itself contain null entries. skipPreviewForRoleChange is nullable, so an
                         * absent key (null) stays distinct from an explicit false.
                         */
                        data class OnStageExp(
                            @SerializedName("bring_to_stage_label")
                            val bringToStageLabel: String?,
                            @SerializedName("off_stage_roles")
                            val offStageRoles: List<String?>?,
                            @SerializedName("on_stage_role")
                            val onStageRole: String?,
                            @SerializedName("remove_from_stage_label")
                            val removeFromStageLabel: String?,
                            @SerializedName("skip_preview_for_role_change")
                            val skipPreviewForRoleChange: Boolean?,
                        )
                        class ParticipantList
                        class Brb
                        /**
                         * Only the grid layout is modelled; Gson ignores any other key under
                         * video_tile_layout.
                         */
                        data class VideoTileLayout(
                            @SerializedName("grid")
                            val grid: Grid?,
                        ) {
                            /**
                             * prominentRoles is List<Any?>, so Gson picks each element's type from
                             * the JSON: a string stays a String, a number becomes a Double (3
                             * becomes 3.0), and an object becomes a map. Readers must check
                             * element types before use.
                             */
                            data class Grid(
                                @SerializedName("enable_local_tile_inset")
                                val enableLocalTileInset: Boolean?,
                                @SerializedName("enable_spotlighting_peer")
                                val enableSpotlightingPeer: Boolean?,
                                @SerializedName("prominent_roles")
                                val prominentRoles: List<Any?>?,
                            )
                        }

                        /**
                         * Filled from the header key of conferencing elements; both parts are
                         * nullable, so a header with only a title parses with description null.
                         */
                        data class HLSLiveStreamingHeader (
                            @SerializedName("title")
                            val title: String?,
                            @SerializedName("description")
                            val description: String?
                        )

                        /**
                         * Background choices for the conferencing screen. It is a separate type
                         * from the preview screen's HMSVirtualBackground of the same shape, so
                         * values from one cannot be assigned to the other without copying field by
                         * field.
                         */
                        data class HMSVirtualBackground(
                            @SerializedName("background_media")
                            val backgroundMedia: List<HMSBackgroundMedia?>?,
                        )

                        /**
                         * Nothing here limits how many items set default, so a list may have zero
                         * or several. mediaType is a raw string, not mapped to an enum, so unknown
                         * kinds parse without error.
                         */
                        data class HMSBackgroundMedia(
                            @SerializedName("default")
                            val default: Boolean?,
                            @SerializedName("url")
                            val url: String?,
                            @SerializedName("media_type")
                            val mediaType: String?,
                        )
                    }
                }
            }

            class Leave

            /**
             * Preview screen settings. skipPreview reads skip_preview_screen and is nullable, so
             * an absent key gives null rather than false.
             */
            data class Preview(
                @SerializedName("default")
                val default: Default?,
                @SerializedName("skip_preview_screen")
                val skipPreview: Boolean?, // Skip Preview Screen
            ) {
                /**
                 * Plays the same wrapper role as Conferencing.Default but is a distinct class
                 * holding preview-only Elements.
                 */
                data class Default(
                    @SerializedName("elements")
                    val elements: Elements?,
                ) {
                    /**
                     * Preview-screen elements. virtualBackground and noiseCancellationElement use
                     * the nested types declared below, not the conferencing ones, even though the
                     * JSON shapes match.
                     */
                    data class Elements(
                        @SerializedName("join_form")
                        val joinForm: JoinForm?,
                        @SerializedName("preview_header")
                        val previewHeader: PreviewHeader?,
                        @SerializedName("virtual_background")
                        val virtualBackground: HMSVirtualBackground?,
                        @SerializedName("noise_cancellation")
                        val noiseCancellationElement: NoiseCancellationElement?,
                    ) {
                        /**
                         * joinBtnType is a raw string, so its accepted values are set by whatever
                         * reads it, not by parsing.
                         */
                        data class JoinForm(
                            @SerializedName("go_live_btn_label")
                            val goLiveBtnLabel: String?,
                            @SerializedName("join_btn_label")
                            val joinBtnLabel: String?,
                            @SerializedName("join_btn_type")
                            val joinBtnType: String?,
                        )
                        data class PreviewHeader(
                            @SerializedName("sub_title")
                            val subTitle: String?,
                            @SerializedName("title")
                            val title: String?,
                        )
                        data class HMSVirtualBackground(
                            @SerializedName("background_media")
                            val backgroundMedia: List<HMSBackgroundMedia?>?,
                        )
                        data class HMSBackgroundMedia(
                            @SerializedName("default")
                            val default: Boolean?,
                            @SerializedName("url")
                            val url: String?,
                            @SerializedName("media_type")
                            val mediaType: String?,
                        )
                        /**
                         * Follows the same rule as the conferencing version: a missing
                         * enabled_by_default key parses as false.
                         */
                        data class NoiseCancellationElement(
                            @SerializedName("enabled_by_default")
                            val enabled: Boolean,
                        )
                    }
                }
            }
        }
        data class Logo(
            @SerializedName("url")
            val url: String?,
        )
        data class TypoGraphy(
            @SerializedName("font_family")
            val fontFamily: String?,
        )
        /**
         * Maps only the key1 and key2 entries of options; Gson drops any other key in that object.
         */
        data class HMSLayoutOptions(
            @SerializedName("key1")
            val key1: String?,
            @SerializedName("key2")
            val key2: String?,
        )

        /**
         * A named theme; default is nullable, so a theme without that key reads as null rather
         * than false.
         */
        data class HMSRoomTheme(
            @SerializedName("default")
            val default: Boolean?,
            @SerializedName("name")
            val name: String?,
            @SerializedName("palette")
            val palette: HMSColorPalette?,
        ) {
            /**
             * Every colour is an unparsed string kept exactly as sent, and turning it into a
             * colour value is left to readers. A key missing from the payload leaves that property
             * null.
             */
            data class HMSColorPalette(
                @SerializedName("alert_error_bright")
                val alertErrorBright: String?,
                @SerializedName("alert_error_brighter")
                val alertErrorBrighter: String?,
                @SerializedName("alert_error_default")
                val alertErrorDefault: String?,
                @SerializedName("alert_error_dim")
                val alertErrorDim: String?,
                @SerializedName("alert_success")
                val alertSuccess: String?,
                @SerializedName("alert_warning")
                val alertWarning: String?,
                @SerializedName("background_default")
                val backgroundDefault: String?,
                @SerializedName("background_dim")
                val backgroundDim: String?,
                @SerializedName("border_bright")
                val borderBright: String?,
                @SerializedName("border_default")
                val borderDefault: String?,
                @SerializedName("on_primary_high")
                val onPrimaryHigh: String?,
                @SerializedName("on_primary_low")
                val onPrimaryLow: String?,
                @SerializedName("on_primary_medium")
                val onPrimaryMedium: String?,
                @SerializedName("on_secondary_high")
                val onSecondaryHigh: String?,
                @SerializedName("on_secondary_low")
                val onSecondaryLow: String?,
                @SerializedName("on_secondary_medium")
                val onSecondaryMedium: String?,
                @SerializedName("on_surface_high")
                val onSurfaceHigh: String?,
                @SerializedName("on_surface_low")
                val onSurfaceLow: String?,
                @SerializedName("on_surface_medium")
                val onSurfaceMedium: String?,
                @SerializedName("primary_bright")
                val primaryBright: String?,
                @SerializedName("primary_default")
                val primaryDefault: String?,
                @SerializedName("primary_dim")
                val primaryDim: String?,
                @SerializedName("primary_disabled")
                val primaryDisabled: String?,
                @SerializedName("secondary_bright")
                val secondaryBright: String?,
                @SerializedName("secondary_default")
                val secondaryDefault: String?,
                @SerializedName("secondary_dim")
                val secondaryDim: String?,
                @SerializedName("secondary_disabled")
                val secondaryDisabled: String?,
                @SerializedName("surface_bright")
                val surfaceBright: String?,
                @SerializedName("surface_brighter")
                val surfaceBrighter: String?,
                @SerializedName("surface_default")
                val surfaceDefault: String?,
                @SerializedName("surface_dim")
                val surfaceDim: String?,
                @SerializedName("border_light")
                val borderLight: String?
            )
        }
    }

    /**
     * Replaces the data-class toString with JSON built by Gson, so output uses the serialized keys
     * such as app_id and can be parsed by Gson back into this class. By default Gson leaves out
     * null properties, and field-less classes such as Leave are written as {}. Nested classes keep
     * the generated data-class toString, so only the root prints as JSON.
     */
    override fun toString(): String {
        // A new Gson instance is built on each call, so no serializer state carries over between
        // calls.
        return Gson().toJson(this)
    }
}
