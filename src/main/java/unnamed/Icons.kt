/*
 * Each public function forwards to SlotIcon with one fixed Material image, so it can be passed
 * directly as an icon lambda. The caller decides tint and size: SettingsRow passes the accent
 * colour at 20 dp, and IconTextButton passes the muted colour at 18 dp. Changing the image for a
 * row means editing only its function here.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

// Row icons in the (colour, size) slot shape of SettingsRow and IconTextButton, the same images
// SettingsDialog draws inline.

@Composable
fun UpToDateIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.SystemUpdate, color, size)

@Composable
fun NetworkIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.Lan, color, size)

@Composable
fun AutostartIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.PowerSettingsNew, color, size)

@Composable
fun TariffIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.Info, color, size)

@Composable
fun SitesIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.Language, color, size)

@Composable
fun DevicesIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.Devices, color, size)

@Composable
fun CodeKeyIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.Key, color, size)

@Composable
fun LogOutIcon(color: Color, size: Dp) = SlotIcon(Icons.Outlined.Logout, color, size)

@Composable
fun SettingsIcon(color: Color, size: Dp) = SlotIcon(Icons.Filled.Settings, color, size)

/**
 * Shared body of every icon above, so size and tint are applied the same way for all of them.
 */
@Composable
private fun SlotIcon(image: ImageVector, color: Color, size: Dp) {
    // contentDescription is null because the row's own text already labels the icon.
    Icon(image, contentDescription = null, tint = color, modifier = Modifier.size(size))
}
