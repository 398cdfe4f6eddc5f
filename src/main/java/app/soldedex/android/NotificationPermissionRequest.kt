package app.soldedex.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Requests POST_NOTIFICATIONS runtime permission on Android 13+ when not granted.
 *
 * Side effects: triggers system permission prompt if not already granted.
 */
internal fun notificationPermissionRequest(activity: MainActivity) {
    if (!activity.isLoggedIn) return
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions are never
    // prompted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
