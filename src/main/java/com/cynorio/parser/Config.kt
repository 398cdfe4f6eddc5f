/*
 * Serializes a tunnel config to quick-config INI text and parses such text back. asQuickString
 * writes every interface field in a fixed order and then each peer. parseQuickString collects
 * lines into one map for the interface, one map per peer and a list per script key. It then builds
 * InterfaceSection and PeerSection from those maps, converting the numeric fields. The companion's
 * key sets decide which keys each section accepts.
 */
package com.cynorio.parser

/**
 * A tunnel config: one [InterfaceSection] and its peers, as the quick-config
 * INI text that [asQuickString] writes and [parseQuickString] reads.
 */
data class Config(
    val interfaceSection: InterfaceSection,
    val peers: List<PeerSection>,
) {
    /** `[Interface]` first, then one `[Peer]` per peer, each section ended by a blank line. */
    fun asQuickString(): String = buildString {
        val i = interfaceSection
        appendLine("[Interface]")
        appendLine("PrivateKey = ${i.privateKey}")
        appendLine("Address = ${i.address}")
        appendLine("DNS = ${i.dns}")
        appendLine("MTU = ${i.mtu}")
        appendLine("Jc = ${i.jc}")
        appendLine("Jmin = ${i.jmin}")
        appendLine("Jmax = ${i.jmax}")
        appendLine("S1 = ${i.s1}")
        appendLine("S2 = ${i.s2}")
        appendLine("S3 = ${i.s3}")
        appendLine("S4 = ${i.s4}")
        appendLine("H1 = ${i.h1}")
        appendLine("H2 = ${i.h2}")
        appendLine("H3 = ${i.h3}")
        appendLine("H4 = ${i.h4}")
        // This line is written only for a non-null list; an empty list comes out as an empty
        // value, which the parser reads back as an empty list, not null.
        i.excludedApplications?.let { appendLine("ExcludedApplications = ${it.joinToString(", ")}") }
        // Each command gets its own line, so several PreUp entries parse back in the same order.
        i.preUp.forEach { appendLine("PreUp = $it") }
        i.postUp.forEach { appendLine("PostUp = $it") }
        i.preDown.forEach { appendLine("PreDown = $it") }
        i.postDown.forEach { appendLine("PostDown = $it") }
        for (p in peers) {
            // A blank line goes before each [Peer], so the last section has no trailing blank
            // line.
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${p.publicKey}")
            // This line is omitted when the key is null, and parsing then leaves presharedKey
            // null.
            p.presharedKey?.let { appendLine("PresharedKey = $it") }
            appendLine("AllowedIPs = ${p.allowedIps}")
            appendLine("Endpoint = ${p.endpoint}")
        }
    }

    companion object {
        private val interfaceKeys = setOf(
            "privatekey", "address", "dns", "mtu", "jc", "jmin", "jmax",
            "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "excludedapplications",
        )
        private val scriptKeys = setOf("preup", "postup", "predown", "postdown")
        private val peerKeys = setOf("publickey", "presharedkey", "allowedips", "endpoint")

        /**
         * Reads the text [asQuickString] writes. Keys are case-insensitive, blank lines and `#`
         * comments are skipped; an unknown section or key, a line without `=`, a line outside a
         * section, a non-number where a number belongs or a missing required key throws
         * [IllegalArgumentException] naming the line or the key.
         */
        fun parseQuickString(text: String): Config {
            var iface: MutableMap<String, String>? = null
            val scripts = mutableMapOf<String, MutableList<String>>()
            val peers = mutableListOf<MutableMap<String, String>>()
            var current: MutableMap<String, String>? = null
            var currentKeys = emptySet<String>()
            for ((index, raw) in text.lines().withIndex()) {
                // Everything after the first '#' is dropped, even inside a value: "PostUp = echo a
                // # b" parses as "echo a".
                val line = raw.substringBefore('#').trim()
                // The message quotes the line as written, with a 1-based line number.
                val bad = "Bad config line ${index + 1}: $raw"
                when {
                    line.isEmpty() -> {}
                    line.equals("[Interface]", ignoreCase = true) -> {
                        // A second [Interface] header throws, while [Peer] may appear any number
                        // of times, including none.
                        require(iface == null) { bad }
                        current = mutableMapOf<String, String>().also { iface = it }
                        // Script keys are accepted only under [Interface]; under [Peer] they fail
                        // the key check.
                        currentKeys = interfaceKeys + scriptKeys
                    }
                    line.equals("[Peer]", ignoreCase = true) -> {
                        current = mutableMapOf<String, String>().also { peers += it }
                        currentKeys = peerKeys
                    }
                    else -> {
                        val section = current
                        // A line without '=' yields an empty key, which no key set contains, so it
                        // fails the check below.
                        val key = line.substringBefore('=', "").trim().lowercase()
                        require(section != null && key in currentKeys) { bad }
                        // Only the first '=' splits the line, so base64 padding stays in the
                        // value: "PublicKey = ab=" gives "ab=".
                        val value = line.substringAfter('=').trim()
                        // Script lines accumulate in file order, while any other repeated key
                        // keeps its last value.
                        if (key in scriptKeys) scripts.getOrPut(key) { mutableListOf() } += value
                        else section[key] = value
                    }
                }
            }
            val i = requireNotNull(iface) { "Config has no [Interface] section" }
            fun MutableMap<String, String>.str(key: String) =
                requireNotNull(this[key]) { "Config is missing $key" }
            // MTU and the Jc, Jmin, Jmax and S1–S4 values must parse as Int, while H1–H4 stay
            // text; a missing key fails in str first with the lowercase key name.
            fun MutableMap<String, String>.int(key: String) =
                requireNotNull(str(key).toIntOrNull()) { "Config value of $key is not a number: ${this[key]}" }
            return Config(
                InterfaceSection(
                    privateKey = i.str("privatekey"),
                    address = i.str("address"),
                    dns = i.str("dns"),
                    mtu = i.int("mtu"),
                    jc = i.int("jc"), jmin = i.int("jmin"), jmax = i.int("jmax"),
                    s1 = i.int("s1"), s2 = i.int("s2"), s3 = i.int("s3"), s4 = i.int("s4"),
                    h1 = i.str("h1"), h2 = i.str("h2"), h3 = i.str("h3"), h4 = i.str("h4"),
                    excludedApplications = i["excludedapplications"]
                        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                    preUp = scripts["preup"].orEmpty(),
                    postUp = scripts["postup"].orEmpty(),
                    preDown = scripts["predown"].orEmpty(),
                    postDown = scripts["postdown"].orEmpty(),
                ),
                peers.map { p ->
                    PeerSection(
                        publicKey = p.str("publickey"),
                        allowedIps = p.str("allowedips"),
                        endpoint = p.str("endpoint"),
                        presharedKey = p["presharedkey"],
                    )
                },
            )
        }
    }
}
