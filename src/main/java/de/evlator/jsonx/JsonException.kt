package de.evlator.jsonx

/**
 * Thrown by the readers and writers of this package for JSON that is malformed or not shaped as
 * the caller expects (an object where an array was asked for, a name outside an object, ...).
 */
class JsonException(message: String?, cause: Throwable? = null) : Exception(message, cause)
