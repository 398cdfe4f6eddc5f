/*
 * Defines the app's look for Compose Material: a light and a dark colour set, corner shapes, the
 * font family and the styling for text fields. Both colour sets fill the same roles, so a screen
 * that reads MaterialTheme.colors looks right under either. vpnTextFieldColors draws no fill and
 * no indicator line, so a field's outline has to come from the caller, built from
 * vpnTextFieldShape and vpnBorderColor.
 */
package unnamed

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynorio.client.resources.Res
import com.cynorio.client.resources.manrope_bold
import com.cynorio.client.resources.manrope_medium
import com.cynorio.client.resources.manrope_regular
import com.cynorio.client.resources.manrope_semibold
import org.jetbrains.compose.resources.Font

/**
 * Light theme: amber accent on warm white. secondary is the muted tone for captions and pills.
 */
val amberColors: Colors = lightColors(
    primary = Color(0xFFE08A00),
    primaryVariant = Color(0xFFB86E00),
    secondary = Color(0xFF7A6E62),
    secondaryVariant = Color(0xFF5E544A),
    background = Color(0xFFFFFBF5),
    surface = Color(0xFFFFFFFF),
    error = Color(0xFFC62828),
    onPrimary = Color(0xFFFFFFFF),
    onSecondary = Color(0xFFFFFFFF),
    onBackground = Color(0xFF2A2118),
    onSurface = Color(0xFF2A2118),
)

/**
 * Dark theme: ember orange accent on charcoal.
 */
val emberColors: Colors = darkColors(
    primary = Color(0xFFFF8A3D),
    primaryVariant = Color(0xFFE0651A),
    secondary = Color(0xFF9E9388),
    secondaryVariant = Color(0xFFBDB2A6),
    background = Color(0xFF16120F),
    surface = Color(0xFF221C18),
    error = Color(0xFFFF6B5E),
    onPrimary = Color(0xFF1A0E05),
    onSecondary = Color(0xFF16120F),
    onBackground = Color(0xFFF2E9E1),
    onSurface = Color(0xFFF2E9E1),
)

/**
 * Corner radii grow with component size, 12, 16 and 20 dp; small has the same radius as
 * vpnTextFieldShape.
 */
val VpnProShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
)

/**
 * Manrope in the four weights the app ships.
 */
@Composable
fun ManropeFamily(): FontFamily = FontFamily(
    Font(Res.font.manrope_regular, FontWeight.Normal),
    Font(Res.font.manrope_medium, FontWeight.Medium),
    Font(Res.font.manrope_semibold, FontWeight.SemiBold),
    Font(Res.font.manrope_bold, FontWeight.Bold),
)

/**
 * Has the radius of VpnProShapes.small; pair it with vpnBorderColor in a Modifier.border to
 * outline a field styled by vpnTextFieldColors.
 */
val vpnTextFieldShape = RoundedCornerShape(12.dp)

/**
 * Takes the current theme's onSurface at 20% opacity, so the border follows whichever palette is
 * active where it is called; it has to be called inside a composition under MaterialTheme.
 */
@Composable
fun vpnBorderColor(): Color = MaterialTheme.colors.onSurface.copy(alpha = 0.2f)

/**
 * Borderless, transparent field: the border comes from the caller's Modifier.border.
 */
@Composable
fun vpnTextFieldColors(): TextFieldColors = TextFieldDefaults.textFieldColors(
    textColor = MaterialTheme.colors.onSurface,
    backgroundColor = Color.Transparent,
    cursorColor = MaterialTheme.colors.primary,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
    placeholderColor = MaterialTheme.colors.secondary,
)
