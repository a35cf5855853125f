/*
 * Plain Exception subclass that carries only a message text.
 */
package sk.galderen.pos.api

class ApiException(message: String) : Exception(message)
