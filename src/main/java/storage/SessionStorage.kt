/*
 * Reads and writes nullable string session values in a private preferences file, one file per app
 * id, keyed by the SessionField name.
 */
package storage

import android.content.Context

/**
 * Session values of one app id, kept in its own SharedPreferences across runs of the app.
 */
class SessionStorage(context: Context, appId: String) {
    private val preferences = context.getSharedPreferences("session_$appId", Context.MODE_PRIVATE)

    fun get(field: SessionField, defaultValue: String?): String? = preferences.getString(field.name, defaultValue)

    fun set(field: SessionField, value: String?) {
        // apply updates the in-memory preferences at once and writes to disk later, so a get right
        // after set already sees the value.
        preferences.edit().putString(field.name, value).apply()
    }
}
