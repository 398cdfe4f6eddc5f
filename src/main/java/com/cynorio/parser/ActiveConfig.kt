package com.cynorio.parser

/**
 * What the engine reports of a running tunnel: one [ActivePeer] per peer.
 */
data class ActiveConfig(val peers: List<ActivePeer>)
