/*
 * Refreshes the access token through sessionManager and returns its Boolean result.
 */
package sk.galderen.pos.viewmodel

suspend fun PosViewModel.refreshCallBridgeAccessToken(): Boolean = sessionManager.refreshAccessToken()
