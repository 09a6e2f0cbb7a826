package user

/**
 * What an app info activity tells the collector about the user: the user id, an optional
 * extra value, and the outgoing URLs of the batch.
 */
data class UserData(
    val userId: String?,
    val extra: String?,
    val urls: ArrayList<String>?
)
