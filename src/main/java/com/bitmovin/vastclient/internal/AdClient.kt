package com.bitmovin.vastclient.internal

import com.bitmovin.vastclient.core.AdClientImpl
import com.bitmovin.vastclient.core.VastClientImpl
import com.bitmovin.vastclient.core.VastResponseParser
import com.bitmovin.vastclient.core.XmlParser
import com.bitmovin.vastclient.core.VastTrackerResolver
import com.bitmovin.vastclient.core.VastTreeResolver
import com.bitmovin.vastclient.macros.DefaultMacroProvider
import com.bitmovin.vastclient.macros.VastMacroExpander
import com.bitmovin.vastclient.tree.XmlTreeBuilder
import com.bitmovin.vastclient.document.VastDocumentParser
import com.bitmovin.vastclient.network.NetworkClient
import com.bitmovin.vastclient.internal.deficiency.Error
import com.bitmovin.vastclient.internal.macros.VastMacroProvider
import com.bitmovin.vastclient.internal.util.Result
import com.bitmovin.vastclient.internal.xml.XmlElement
import kotlin.time.Duration

/**
 * AdClient can process VAST (Video Ad Serving Template) and VMAP (Video Multiple Ad Playlist) documents.
 *
 * When a document URL is given it is first fetched and then parsed to XML tree.
 *
 * The resulting XML tree represents the root document and can refer to other VAST elements by URIs
 * (e.g wrapped VAST documents).
 *
 * In order to retrieve all related VAST elements it needs to be resolved,
 * which requires sending requests to the URIs referenced in the root document.
 *
 * AdClient includes API's for handling all these steps,
 * or provides [fetchAndResolve]  method for a simplified fetching and resolving.
 *
 * After receiving a VAST response [AdClientResponse], tracking events can be sent by using [tracker]
 *
 * If necessary, internal [vastClient] can be used for additional resolving steps.
 */
interface AdClient {

    /**
     * This method performs both fetching and resolving of root document, either VAST or VMAP.
     *
     * @param url the url of a VAST or VMAP document to be resolved.
     * @param timeout the time to wait for the response.
     * @return a [Result] which can hold either a resolved [AdClientResponse] or a [Error].
     */
    suspend fun fetchAndResolve(
        url: String,
        timeout: Duration = DEFAULT_TIMEOUT,
    ): Result<AdClientResponse, Error>

    /**
     * Fetches a VAST or VMAP document.
     *
     * @param url VAST or VMAP document URL.
     * @return an [Result] which can hold either a parsed XML tree [XmlElement] or a [Error].
     */
    suspend fun fetchXml(url: String): Result<XmlElement, Error>

    /**
     * If previously fetched XML tree is a VMAP document, it can be resolved with this method.
     *
     * @param xmlElement XML tree of VMAP document object.
     * @return an [Result] which can hold either a resolved [VmapResponse] or a [Error].
     */
    suspend fun resolveVmap(xmlElement: XmlElement): Result<VmapResponse, Error>

    /**
     * [VastTracker] which should be used for sending tracking events related to the passed [VastResponse].
     */
    val tracker: VastTracker

    /**
     * [VastClient] which can be used for additional resolving steps.
     */
    val vastClient: VastClient

    companion object {
        /**
         * Each call builds a fresh, independent graph of collaborators. Nothing is shared between
         * two clients created by separate calls.
         */
        fun create(vastMacroProvider: VastMacroProvider): AdClient {
            // This single network client is handed to the XML parser, the document parser, the
            // VAST client and the ad client, so all requests go through one instance.
            val networkClient = NetworkClient.create()

            val vastXmlParser = XmlParser(networkClient)

            val vastDocumentParser = VastDocumentParser(networkClient)

            val treeBuilder = XmlTreeBuilder()

            // Default macros and the caller's vastMacroProvider are combined in one expander.
            // Response parsing, tracking resolution and both clients all use this instance.
            val macroExpander = VastMacroExpander(
                macroProvider = DefaultMacroProvider.create(),
                vastMacroProvider = vastMacroProvider,
            )

            // The tracking resolver uses the same tree builder and expander as response parsing.
            val vastTrackingResolver = VastTrackerResolver(treeBuilder, macroExpander)

            val vastResponseParser = VastResponseParser(
                treeBuilder = treeBuilder,
                vastXmlParser = vastXmlParser,
                macroExpander = macroExpander,
            )

            val vastTreeResolver = VastTreeResolver(vastResponseParser)

            // This is the instance exposed as AdClient.vastClient. Extra resolving through it uses
            // the same parser, expander and network client as fetchAndResolve.
            val vastClient = VastClientImpl(
                vastXmlParser = vastXmlParser,
                macroExpander = macroExpander,
                treeBuilder = treeBuilder,
                vastTreeResolver = vastTreeResolver,
                vastTracker = vastTrackingResolver,
                networkClient = networkClient,
            )

            // The VastDocumentParser built above is passed in as the VMAP parser.
            return AdClientImpl(
                vmapDocumentParser = vastDocumentParser,
                treeBuilder = treeBuilder,
                macroExpander = macroExpander,
                vastTrackingResolver = vastTrackingResolver,
                vastClient = vastClient,
                networkClient = networkClient,
            )
        }
    }
}
