package de.evlator.httpx

/**
 * Switches for behaviour still being tried out.
 */
object HttpClientExperiments {

    /**
     * With this on, tasks that send non-fatal reports report every failure except a network that
     * is down, not only failures while processing a response.
     */
    @Volatile
    @JvmStatic
    var extendedCrashlyticsNonFatalReports = false
}
