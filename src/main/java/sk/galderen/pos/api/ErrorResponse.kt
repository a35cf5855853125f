/*
 * Serializable error body carrying two strings, encoded under the keys error and message.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String, val message: String)
