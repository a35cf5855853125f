/*
 * Serializable request body that sends the refresh token under the JSON key refresh_token.
 */
package sk.galderen.pos.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshTokenRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
