/*
 * Declares an empty abstract class with no members, marked as deprecated.
 */
package de.evlator.tele.ui

@Deprecated("Maybe not needed anymore, remove ASAP")
abstract class AbstractPITCallback {
}
