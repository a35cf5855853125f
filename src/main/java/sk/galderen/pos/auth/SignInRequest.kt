/*
 * Serializable request body whose email and password serialize under those same JSON keys.
 */
package sk.galderen.pos.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class SignInRequest(
    val email: String,
    val password: String,
)
