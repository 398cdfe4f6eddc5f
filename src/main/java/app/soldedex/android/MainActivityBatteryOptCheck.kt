/*
 * Shows the battery-optimization dialog at most once for a logged-in user.
 */
package app.soldedex.android

import android.os.PowerManager
import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.checkBatteryOptimization(showBatteryOptDialog: MutableState<Boolean>) {
    if (!isLoggedIn || AuthStorage.batteryOptPrompted()) return
    val pm = getSystemService(PowerManager::class.java)
    // The flag is set before the check, so a null PowerManager still counts as prompted.
    AuthStorage.setBatteryOptPrompted()
    if (pm?.isIgnoringBatteryOptimizations(packageName) != true) showBatteryOptDialog.value = true
}
