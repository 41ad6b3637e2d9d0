/*
 * Abstract package-private task type with no members of its own, extending HttpClientTask.
 */
package de.evlator.net.http;

abstract class HttpClientStreamTask extends HttpClientTask {
}
