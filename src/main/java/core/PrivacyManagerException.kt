/*
 * A plain exception that carries only the message it is given.
 */
package core

class PrivacyManagerException(message: String) : Exception(message)
