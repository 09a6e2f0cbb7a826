/*
 * Reasons a session reports; the enum name is sent as the event field of refresh and event posts.
 */
package events

/**
 * Why a session reports to the collector; sent with events and token refreshes.
 */
enum class SessionEventType {
    TOKEN_SCHEDULED_UPDATE,
    TOKEN_REQUESTED_UPDATE,
    APP_RETURNS_FROM_BACKGROUND,
    APP_WENT_TO_BACKGROUND
}
