/*
 * Serializable wrapper that nests the call list under a single calls field.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class IncomingCallListResponse(val calls: List<IncomingCallResponse>)
