/*
 * Keys for session values; SessionStorage stores each one under the enum constant's name.
 */
package storage

enum class SessionField {
    USER_ID
}
