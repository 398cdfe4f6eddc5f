/*
 * These tests check zone choice and server replacement against the account server. Each test gets
 * a fresh account, because JUnit builds a new instance, and so a new code, for every test. A zone
 * pinned in AuthStorage decides which server's key the tunnel peer gets on the next connect. The
 * zone is pinned either from the ServersActivity radio list or by setting it directly. serverKey
 * and tunnelPeer compare the tunnel's peer with what TunnelController.servers holds.
 */
package app.soldedex.android

import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowVpnService

/** Jobs 16 and 13: ServersActivity pins a zone the next connect uses, and pushed server changes while connected. */
class ServersTest : MainActivityTest() {
    private val code = testServer.createAccount()

    @Before fun session() {
        storeSession(code)
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Throws NoSuchElementException when no loaded server has the zone.
     */
    private fun serverKey(zone: String) = TunnelController.servers.first { it.zone == zone }.publicKey

    @Test
    fun serversListPinsTheZoneTheNextConnectUses() {
        ActivityScenario.launch(ServersActivity::class.java).use { servers ->
            lateinit var rows: List<RadioButton>
            compose.waitHosting {
                // The rows are read inside onActivity, and the wait repeats until the radio group
                // has been filled.
                servers.onActivity { a -> rows = a.findViewById<RadioGroup>(R.id.serversContainer).let { g -> List(g.childCount) { g.getChildAt(it) as RadioButton } } }
                rows.isNotEmpty()
            }
            // DE is listed first and is checked before any choice is made.
            assertEquals(listOf("Germany (DE)" to true, "Netherlands (NL)" to false), rows.map { "${it.text}" to it.isChecked })
            rows[1].performClick()
            compose.waitHosting { AuthStorage.selectedZone() == "NL" }
        }
        main = startMain()
        compose.waitHosting { compose.shows("CONNECTED") && tunnelPeer() == serverKey("NL") }
        compose.waitForText("Your IP: 127.0.0.1")
    }

    @Test
    fun aDeadPinnedServerIsReplacedInItsZoneAndTheOtherZonesAreLeft() {
        // Destructures the account's two servers in the order testServer lists them, DE then NL.
        val (de, nl) = testServer.serverIds(code)
        testServer.takeDown(nl)
        AuthStorage.setSelectedZone("NL")
        main = startMain()
        compose.waitHosting(50) { compose.shows("CONNECTED") }
        val newNl = TunnelController.servers.first { it.zone == "NL" }
        // The DE id is unchanged; only the NL slot has a new id, the one the app loaded and
        // connected to.
        assertEquals(listOf(de, newNl.id), testServer.serverIds(code))
        assertEquals(newNl.publicKey, tunnelPeer())
    }

    @Test
    fun pushedServersReloadAndTheRemovedServerInUseIsLeft() {
        AuthStorage.setSelectedZone("NL")
        main = startMain()
        compose.waitHosting { compose.shows("CONNECTED") }
        // The server is added only once the app's push stream is subscribed, so the change is
        // pushed to a listening app.
        compose.waitUntil(10_000) { testServer.hasSubscriber(code) }
        val added = testServer.addServer(code, "FR")
        compose.waitHosting { TunnelController.servers.any { it.id == added } }
        val nl = TunnelController.servers.first { it.zone == "NL" }.id
        // Read before the removal so the expected fallback peer is known.
        val de = serverKey("DE")
        testServer.removeServer(nl)
        compose.waitHosting { TunnelController.servers.none { it.id == nl } && tunnelPeer() == de && compose.shows("CONNECTED") }
    }
}
