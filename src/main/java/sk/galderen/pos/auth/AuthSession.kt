package sk.galderen.pos.auth

/**
 * Tokens and identity of a signed-in staff member, as PosConfig.persistSession stores them.
 */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
)

/**
 * A failed sign-in or refresh; message is the auth server's own text.
 */
class AuthException(message: String) : Exception(message)
