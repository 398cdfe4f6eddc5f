package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynorio.client.resources.Res
import com.cynorio.client.resources.wordmark_amber
import com.cynorio.client.resources.wordmark_ember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
private fun BoxWithConstraintsScope.vpnScreenContent(
    routesUpdating: Boolean,
    strings: AppStrings,
    connectBlock: @Composable () -> Unit,
    modeSwitcherBlock: @Composable () -> Unit,
    isDarkTheme: Boolean,
    showSettingsDialogDelegate: MutableState<Boolean>,
    showProfileDialogDelegate: MutableState<Boolean>,
    onExit: () -> Unit,
    onDebug: () -> Unit,
    onToggleTheme: () -> Unit,
    onLocaleChanged: (String) -> Unit,
    currentToken: () -> String?,
    localeScope: CoroutineScope,
) {
    // A square area counts as portrait, because only a strictly wider box switches to the
    // side-by-side layout.
    val isLandscape = maxWidth > maxHeight
    if (isLandscape) {
        // Side by side when wider than tall.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 68.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights split the width in half, so both blocks stay centred in their own half
            // whatever their size.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { connectBlock() }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { modeSwitcherBlock() }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 68.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            connectBlock()
        }
        // The switcher sits 70dp above the bottom edge, clear of the bottom bar and of the routes
        // caption at 48dp.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 70.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            modeSwitcherBlock()
        }
    }

    // The caption shares the bottom-centre slot with the portrait switcher and is placed lower. In
    // landscape nothing else sits there.
    if (routesUpdating) {
        Text(
            text = strings.updatingRoutes,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp),
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.caption,
        )
    }

    // Drawn after the layout blocks, so this bar is placed over them at the bottom of the box. The
    // settings button and the wordmark each take half the width.
    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Remembered so the button receives the same lambda on each recomposition; it only raises
        // the flag and leaves closing the dialog to whoever reads it.
        val onSettingsClick = remember { { showSettingsDialogDelegate.value = true } }
        IconTextButton(
            { tint, iconSize ->
                Icon(Icons.Filled.Settings, contentDescription = null, tint = tint, modifier = Modifier.size(iconSize))
            },
            strings.settingsButton,
            onSettingsClick,
            Modifier.weight(1f),
        )
        // The wordmark opens the profile panel.
        val onProfileClick = remember { { showProfileDialogDelegate.value = true } }
        // The wordmark drawable follows the theme flag and is fitted into a 26dp-high strip
        // without cropping.
        Image(
            painter = painterResource(
                if (isDarkTheme) Res.drawable.wordmark_ember else Res.drawable.wordmark_amber,
            ),
            contentDescription = null,
            modifier = Modifier
                .weight(1f)
                .height(26.dp)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onProfileClick),
            contentScale = ContentScale.Fit,
        )
    }
    // The exit and debug pills share the top-left corner, and the 68dp top padding above keeps the
    // main content below them.
    Row(
        modifier = Modifier.align(Alignment.TopStart),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val muted = MaterialTheme.colors.secondary
        Text(
            text = strings.exit,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onExit)
                .padding(horizontal = 11.dp, vertical = 4.dp),
            color = muted,
            fontSize = 12.sp,
        )
        // The debug action is only offered outside production.
        if (environment != Environment.PRODUCTION) {
            Text(
                text = strings.debug,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .clip(RoundedCornerShape(50))
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(onClick = onDebug)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = muted,
                fontSize = 12.sp,
            )
        }
    }

    // Picks the first locale that differs from the current one, so the pill always offers a switch
    // away from the active language. With exactly two locales this toggles between them; with one
    // it throws, because no entry matches.
    val nextLocale = AppLocale.entries.first { it != currentAppLocale }
    Row(
        modifier = Modifier.align(Alignment.TopEnd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemeToggleButton(isDarkTheme = isDarkTheme, onToggle = onToggleTheme)

        val nextLang = nextLocale.code.uppercase()
        // The keys make the click handler rebuild whenever the target locale, callback, token
        // source or scope changes. Without them a stale handler would keep switching to the old
        // target.
        val onLangClick = remember(nextLocale, onLocaleChanged, currentToken, localeScope) {
            {
                // Applied locally first, then reported; with a token the change is also
                // synced in the background.
                setAppLocale(nextLocale)
                onLocaleChanged(nextLocale.code)
                // The token is read when the click happens, not when the pill is composed, so a
                // sign-in after composition still gets the change synced. With no token the change
                // stays local only.
                currentToken()?.let { tok ->
                    localeScope.launch(block = localeSwitchBlock(tok, nextLocale))
                }
            }
        }
        LanguagePill(
            text = nextLang,
            onClick = onLangClick,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
