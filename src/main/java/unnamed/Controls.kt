/*
 * Provides the buttons, chips, dialog frame and rows that screens are built from, all coloured
 * from MaterialTheme so they follow whichever palette is active. Muted parts use colors.secondary
 * and accents use colors.primary. PowerButton and ModeSwitcher get the connection state and the
 * chosen modes as arguments and report taps only through callbacks, so the caller owns and updates
 * that state. The icon slots of IconTextButton and SettingsRow are lambdas that receive a colour
 * and a size, which matches the functions in Icons.kt.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.cynorio.client.resources.Res
import com.cynorio.client.resources.logo_badge
import org.jetbrains.compose.resources.painterResource

/**
 * A decorative 96 dp badge; contentDescription is null, so accessibility services skip it.
 */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(Res.drawable.logo_badge),
        contentDescription = null,
        modifier = modifier.size(96.dp),
    )
}

/**
 * The main action button: filled in the accent colour, or with outline only a bordered one.
 */
@Composable
fun VpnProButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outline: Boolean = false,
) {
    // Picks between the two looks.
    if (outline) {
        // The border colour is set by hand here, so the disabled look has to be made explicitly:
        // the primary colour drops to 40% alpha when enabled is false.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = MaterialTheme.shapes.small,
            border = BorderStroke(1.dp, MaterialTheme.colors.primary.copy(alpha = if (enabled) 1f else 0.4f)),
            colors = ButtonDefaults.outlinedButtonColors(
                backgroundColor = Color.Transparent,
                contentColor = MaterialTheme.colors.primary,
            ),
        ) {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    } else {
        // Only the filled variant gets a 220 dp minimum width, so the outlined one sizes to its
        // text. Elevation is null, so the button draws flat.
        Button(
            onClick = onClick,
            modifier = modifier.widthIn(min = 220.dp),
            enabled = enabled,
            elevation = null,
            shape = MaterialTheme.shapes.small,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = MaterialTheme.colors.onPrimary,
            ),
        ) {
            // The extra 4 dp of vertical padding makes the filled button taller than the outlined
            // one with the same text.
            Text(text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}

/**
 * A quiet text-only button in the muted colour.
 */
@Composable
fun SubtleTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only the content colour is overridden, so the text takes the muted tone and the other
    // colours keep their defaults.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.secondary),
    ) {
        Text(text)
    }
}

/**
 * Icon and label side by side, both in the muted colour; the icon slot gets that colour and size.
 */
@Composable
fun IconTextButton(
    icon: @Composable (Color, Dp) -> Unit,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the outer Box. Clipping, the hand cursor and the click area
    // then apply only to the inner pill.
    Box(modifier) {
        // Modifier order matters here: clip comes before clickable so the ripple stays inside the
        // pill, and padding comes after clickable so the padded area also reacts to clicks.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The slot is invoked with the muted colour and 18 dp; SettingsRow uses 20 dp in the
            // accent colour instead.
            icon(MaterialTheme.colors.secondary, 18.dp)
            Text(text, color = MaterialTheme.colors.secondary, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
        }
    }
}

/**
 * Shows the theme a click switches to: a sun while dark, a moon while light.
 */
@Composable
fun ThemeToggleButton(isDarkTheme: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Gives a 32 dp touch target around a 20 dp icon.
    IconButton(onClick = onClick, modifier = modifier.size(32.dp)) {
        Icon(
            imageVector = if (isDarkTheme) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
            contentDescription = "Toggle theme",
            tint = MaterialTheme.colors.secondary,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * A bordered pill with a short language code.
 */
@Composable
fun LanguagePill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the same clip, border, hover and click, then padding order as IconTextButton, so the
    // whole bordered pill, padding included, is clickable.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, vpnBorderColor(), RoundedCornerShape(50))
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colors.secondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The round connect button. Ring and icon take the status colour; connected also fills it faintly.
 */
@Composable
fun PowerButton(status: ConnStatus, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // One colour drives the ring, the icon and the fill. For example, a VpnFailed status turns all
    // of them to the theme's error colour.
    val color = statusColor(status)
    // The fill is drawn only for Connected, at 15% alpha of the status colour; every other status
    // leaves the circle transparent.
    Box(
        modifier = modifier
            .size(148.dp)
            .clip(CircleShape)
            .background(if (status is ConnStatus.Connected) color.copy(alpha = 0.15f) else Color.Transparent)
            .border(3.dp, color, CircleShape)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon's accessibility label is the current status line, not the action, so a screen
        // reader announces the state.
        Icon(
            imageVector = Icons.Outlined.PowerSettingsNew,
            contentDescription = status.text(),
            tint = color,
            modifier = Modifier.size(64.dp),
        )
    }
}

/**
 * The three connect modes with the description of the chosen one. While By list is chosen the
 * Whitelist/Blacklist choice shows under it. Nothing can be changed while disabled.
 */
@Composable
fun ModeSwitcher(
    current: ConnectMode,
    onChange: (ConnectMode) -> Unit,
    sitesListMode: SitesListMode,
    onSitesListModeChange: (SitesListMode) -> Unit,
    selectedCountryDisplayName: String?,
    enabled: Boolean,
) {
    // Reads the strings once for every label in this call.
    val s = strings()
    Column(
        modifier = Modifier.widthIn(max = 360.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.Center) {
            // Chips appear in the declaration order of ConnectMode.entries. The when must cover
            // every mode, so adding a mode needs a label here and a description below.
            ConnectMode.entries.forEach { mode ->
                val label = when (mode) {
                    ConnectMode.Smart -> s.modeSmart
                    ConnectMode.ByList -> s.modeByList
                    ConnectMode.Full -> s.modeFull
                }
                // Tapping only calls onChange; the highlight moves only when the caller passes the
                // new mode back in as current.
                ChoiceChip(label, mode == current, enabled) { onChange(mode) }
            }
        }
        // Only the description of the current mode is shown.
        Text(
            text = when (current) {
                ConnectMode.Smart -> s.modeSmartDescription
                ConnectMode.ByList -> s.modeByListDescription
                ConnectMode.Full -> s.modeFullDescription
            },
            modifier = Modifier.padding(top = 10.dp),
            color = MaterialTheme.colors.secondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        // The whitelist/blacklist row exists only for ByList, and the sitesListMode value is
        // ignored in the other modes.
        if (current == ConnectMode.ByList) {
            Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(s.sitesModeLabel, color = MaterialTheme.colors.secondary, fontSize = 12.sp)
                // Shows one chip per SitesListMode entry.
                SitesListMode.entries.forEach { mode ->
                    val label = if (mode == SitesListMode.OnlyThese) s.sitesModeOnlyThese else s.sitesModeAllExceptThese
                    ChoiceChip(label, mode == sitesListMode, enabled) { onSitesListModeChange(mode) }
                }
            }
        }
        // When the display name is null, no country line is drawn at all.
        selectedCountryDisplayName?.let {
            Text(
                text = s.yourCountryLabel(it),
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colors.secondary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws one selectable pill; ModeSwitcher uses it for both the mode row and the list-mode row.
 */
@Composable
private fun ChoiceChip(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // A 50% corner radius turns the chip into a full pill at any size.
    val shape = RoundedCornerShape(50)
    // Selected chips use the accent colour for both text and border; unselected ones use muted
    // text with the shared border colour.
    val color = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.secondary
    // The 4 dp outer padding comes before clip and selectable, so the gap between chips does not
    // react to taps. Role.RadioButton makes accessibility treat each row as a single-choice group.
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clip(shape)
            .border(1.dp, if (selected) color else vpnBorderColor(), shape)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (enabled) color else color.copy(alpha = 0.5f),
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * The app's dialog frame: a title with a close button over scrollable content.
 */
@Composable
fun VpnDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A tap outside, the system back action and the close button all call the same onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colors.surface) {
            // verticalScroll comes before padding, so the 20 dp inset scrolls with the content,
            // and content taller than the window can still be reached.
            Column(
                Modifier
                    .widthIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                // The title takes weight 1f, which pushes the close button to the right edge and
                // lets long titles wrap.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Outlined.Close, contentDescription = strings().close, tint = MaterialTheme.colors.secondary)
                    }
                }
                // Caller content goes in the same scrolling Column under the title row, with
                // ColumnScope as its receiver.
                content()
            }
        }
    }
}

/**
 * One dialog row: accent icon, label, optional trailing control. Clickable only with onClick.
 */
@Composable
fun SettingsRow(
    icon: @Composable (Color, Dp) -> Unit,
    text: String,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Without onClick, the then() adds an empty Modifier, so the row gets neither a hand cursor
    // nor a click ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .then(if (onClick != null) Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icons in dialog rows use the accent colour at 20 dp.
        icon(MaterialTheme.colors.primary, 20.dp)
        // The label's weight keeps the trailing control at the right edge, whatever the text
        // length.
        Text(text, color = MaterialTheme.colors.onSurface, modifier = Modifier.weight(1f).padding(start = 12.dp))
        // Nothing is drawn after the label when trailing is null.
        trailing?.invoke()
    }
}

/**
 * Groups debug rows under an accent-coloured subtitle2 heading, with 16 dp of space above each
 * group.
 */
@Composable
fun DebugSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text(
            text = title,
            color = MaterialTheme.colors.primary,
            style = MaterialTheme.typography.subtitle2,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        content()
    }
}

/**
 * The label column has a fixed 130 dp width, so values line up across rows; the value takes the
 * rest of the width and wraps.
 */
@Composable
fun DebugRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = MaterialTheme.colors.secondary, fontSize = 12.sp, modifier = Modifier.width(130.dp))
        Text(value, color = MaterialTheme.colors.onBackground, fontSize = 12.sp, modifier = Modifier.weight(1f))
    }
}
