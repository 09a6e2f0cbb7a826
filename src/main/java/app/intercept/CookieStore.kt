/*
 * Supplies a page's session data and cookies, implemented by PXSessionsManager from its first
 * session.
 */
package app.intercept

import java.net.HttpCookie

/**
 * The current session's data and cookies for a page; null where there is none.
 */
interface CookieStore {
    fun sessionData(url: String): String?

    fun registerCookies(url: String): ArrayList<HttpCookie>?

    fun restoreCookies(url: String): ArrayList<HttpCookie>?
}
