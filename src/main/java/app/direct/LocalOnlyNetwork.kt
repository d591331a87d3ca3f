package app.direct

/**
 * A network, by SSID, that the native core treats as local-only while enabled.
 */
data class LocalOnlyNetwork(val ssid: String, val enabled: Boolean) {
    companion object {
        fun from(ssid: String, enabled: Boolean) = LocalOnlyNetwork(ssid.trim(), enabled)
    }
}
