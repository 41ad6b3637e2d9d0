package com.bitmovin.vastclient.internal

import com.bitmovin.vastclient.core.VastClientImpl
import com.bitmovin.vastclient.core.VastResponseParser
import com.bitmovin.vastclient.core.XmlParser
import com.bitmovin.vastclient.core.VastTrackerResolver
import com.bitmovin.vastclient.core.VastTreeResolver
import com.bitmovin.vastclient.macros.DefaultMacroProvider
import com.bitmovin.vastclient.macros.VastMacroExpander
import com.bitmovin.vastclient.tree.XmlTreeBuilder
import com.bitmovin.vastclient.network.NetworkClient
import com.bitmovin.vastclient.internal.deficiency.Error
import com.bitmovin.vastclient.internal.macros.VastMacroProvider
import com.bitmovin.vastclient.internal.util.Result
import com.bitmovin.vastclient.internal.xml.XmlElement
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

/**
 * Handles VAST documents only. The VMAP entry points live in AdClient, which wraps an instance of
 * this interface.
 */
interface VastClient {

    /**
     * [VastTracker] which should be used for sending tracking events related to the passed [VastResponse].
     */
    val vastTracker: VastTracker

    /**
     * This method performs both fetching and resolving of a VAST document.
     *
     * @param url the url of a VAST document to be resolved.
     * @param timeout the time to wait for the response.
     * @return a [Result] which can hold either a resolved [VastResponse] or a [Error].
     */
    suspend fun fetchAndResolve(
        url: String,
        timeout: Duration = DEFAULT_TIMEOUT,
    ): Result<VastResponse, Error>

    /**
     * This method performs the resolving of the parsed XML document.
     *
     * @param xmlTree the parsed XML tree of a VAST document to be resolved.
     * @param timeout the time to wait for the response.
     * @param errorTrackingCoroutineScope the CoroutineScope in which error tracking will run
     * @return a [Result] which can hold either a resolved [VastResponse] or a [Error].
     */
    suspend fun resolve(
        xmlTree: XmlElement,
        timeout: Duration,
        errorTrackingCoroutineScope: CoroutineScope,
    ): Result<VastResponse, Error>

    companion object {
        // Builds the same VAST wiring as AdClient.create, but without a document parser or ad
        // client. Its network client and expander are never shared with a separately created
        // AdClient.
        fun create(vastMacroProvider: VastMacroProvider): VastClient {
            val networkClient = NetworkClient.create()

            val vastXmlParser = XmlParser(networkClient)

            val treeBuilder = XmlTreeBuilder()

            // One expander covers default macros and the caller's provider, shared by response
            // parsing, tracking resolution and the client.
            val macroExpander = VastMacroExpander(
                macroProvider = DefaultMacroProvider.create(),
                vastMacroProvider = vastMacroProvider,
            )

            val vastResponseParser = VastResponseParser(
                treeBuilder = treeBuilder,
                vastXmlParser = vastXmlParser,
                macroExpander = macroExpander,
            )

            // The tracker is built on the same tree builder and expander as response parsing.
            val vastTrackingResolver = VastTrackerResolver(treeBuilder, macroExpander)

            val vastTreeResolver = VastTreeResolver(vastResponseParser)

            val vastClient = VastClientImpl(
                vastXmlParser = vastXmlParser,
                macroExpander = macroExpander,
                treeBuilder = treeBuilder,
                vastTreeResolver = vastTreeResolver,
                vastTracker = vastTrackingResolver,
                networkClient = networkClient,
            )

            // Returned directly; the tracker passed above is the one exposed as vastTracker.
            return vastClient
        }
    }
}
