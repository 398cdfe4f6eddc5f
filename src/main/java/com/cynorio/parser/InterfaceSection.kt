package com.cynorio.parser

/**
 * The `[Interface]` section of a quick config: this device's key and
 * addresses plus the anti-DPI fields (Jc, Jmin, Jmax, S1-S4, H1-H4).
 * [excludedApplications] is written only when not null; each PreUp, PostUp, PreDown and PostDown
 * command is a line of its own.
 */
data class InterfaceSection(
    val privateKey: String,
    val address: String,
    val dns: String,
    val mtu: Int,
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val h1: String,
    val h2: String,
    val h3: String,
    val h4: String,
    val excludedApplications: List<String>? = null,
    val preUp: List<String> = emptyList(),
    val postUp: List<String> = emptyList(),
    val preDown: List<String> = emptyList(),
    val postDown: List<String> = emptyList(),
)
