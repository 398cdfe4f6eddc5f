package app.soldedex.android

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's diagnostic log: each event is a timestamped line in a file in the app's files dir,
 * and goes to logcat. Before [init] events reach logcat only.
 */
object DevLog {
    private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, "devlog.txt")
    }

    /**
     * Synchronized together with tail, so lines appended from several threads never interleave and
     * a read never sees half a line.
     */
    @Synchronized
    fun event(message: String) {
        Log.d("DevLog", message)
        // Locale.US keeps the timestamp digits and format the same whatever the device language.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        file?.appendText("$time $message\n")
    }

    /** The last [maxChars] characters of the log; empty while nothing is written. */
    @Synchronized
    fun tail(maxChars: Int): String = file?.takeIf { it.exists() }?.readText()?.takeLast(maxChars) ?: ""
}
