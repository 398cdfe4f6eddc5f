/*
 * Shows the VPN servers as a radio list and stores the picked zone through TunnelController.
 * onCreate renders the cached list or, when that is empty, fetches it with the stored auth token,
 * using one text view for the loading, empty and failure states. render rebuilds the rows, checks
 * the pinned zone or else the first server, and treats choosing the first server as clearing the
 * pin.
 */
package app.soldedex.android

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import unnamed.ServerInfo

/** Lists the VPN servers and lets the user pick one. */
class ServersActivity : AppCompatActivity() {
    /**
     * Runs on Main so results can update views directly; onDestroy cancels it, which drops
     * unfinished loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var container: RadioGroup
    lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        // Re-color the logo to the theme primary.
        toolbar.logo?.mutate()?.setTint(getColor(R.color.soldedex_primary))
        container = findViewById(R.id.serversContainer)
        emptyText = findViewById(R.id.serversEmptyText)

        if (TunnelController.servers.isNotEmpty()) render(TunnelController.servers) else {
            // No servers cached yet - load them.
            emptyText.visibility = View.VISIBLE
            emptyText.text = "Loading…"
            val token = AuthStorage.authToken()
            if (token != null) scope.launch {
                // render reads servers.first(), so an empty result is reported as text and never
                // rendered.
                TunnelController.loadServers(token)
                    .onSuccess { servers ->
                        if (servers.isEmpty()) emptyText.text = "No servers available for this account" else { emptyText.visibility = View.GONE; render(servers) }
                    }
                    .onFailure { emptyText.text = "Failed to load servers: ${it.message}" }
            }
        }
    }

    fun render(servers: List<ServerInfo>) {
        container.removeAllViews()

        // Each server gets its own radio row; the pinned zone is checked,
        // or the first server when nothing is pinned.
        val pinned = AuthStorage.selectedZone() ?: servers.first().zone
        servers.forEach { s ->
            val name = countryDisplayName(s.zone)
            container.addView(RadioButton(this).apply {
                text = name
                textSize = 16f
                setTextColor(getColor(R.color.soldedex_on_background))
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(16), dp(24), dp(16))
                isChecked = s.zone == pinned
                // The tag carries the zone so the checked-change listener can recover it from the
                // checked row.
                tag = s.zone
            })
        }
        container.setOnCheckedChangeListener { g, id ->
            val zone = g.findViewById<RadioButton>(id)?.tag as? String ?: return@setOnCheckedChangeListener
            scope.launch {
                // Picking the first server clears the pinned zone.
                TunnelController.selectZone(if (zone == servers.first().zone) null else zone)
            }
        }
    }

    private fun countryDisplayName(zone: String): String {
        // Takes the part after the first colon, or the whole zone when there is none: "eu:FR"
        // gives "FR", which is shown as "France (FR)" in an English locale.
        val code = zone.substringAfter(':', zone)
        return try {
            val d = Locale("", code).getDisplayCountry(Locale.getDefault())
            // A blank name, or one equal to the code, means the locale knows no such country, so
            // the raw zone is shown.
            if (d.isBlank() || d.equals(code, true)) zone else "$d ($code)"
        } catch (e: Exception) { zone }
    }

    /**
     * Density 2.0 turns 24 into 48 pixels; fractions are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
