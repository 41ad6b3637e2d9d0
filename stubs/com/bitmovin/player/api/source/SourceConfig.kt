// Stand-in for the Bitmovin Player SDK's com.bitmovin.player.api.source.SourceConfig and SourceType
// (the SDK is not served by any registry here): a stream URL with its type, as
// BitmovinPlayerFactory loads it.
package com.bitmovin.player.api.source

enum class SourceType {
    Hls,
    Dash
}

data class SourceConfig(val url: String, val type: SourceType)
