/*
 * Answers Flutter method-channel calls in one of two roles chosen by `mode`. Mode 0 handles only
 * "set_timer": it checks the duration, builds a broadcast to `AlarmReceiver` carrying a title and
 * message, and registers it with `AlarmManager` at wall-clock time now plus the duration. Any
 * other mode handles only "consumeLaunchTarget", which hands the activity's `launchTarget` to Dart
 * and then clears it. Every branch replies to `result` exactly once, and unknown method names get
 * `notImplemented`.
 */
package app.talteto.bridge

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.dalifin.talteto.AlarmReceiver
import com.dalifin.talteto.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AlarmChannelHandler(
    private val activity: MainActivity,
    private val mode: Int
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> if (call.method == "set_timer") {
                // A missing `duration_seconds` becomes 0, so the check below rejects it the same
                // way as a zero or negative value.
                val durationSeconds = call.argument<Int>("duration_seconds") ?: 0
                val title = call.argument<String>("title") ?: "Timer complete"
                val message = call.argument<String>("message") ?: "Your timer has finished."
                if (durationSeconds <= 0) {
                    result.error("INVALID_DURATION", "duration_seconds must be > 0", null)
                    return
                }

                val intent = Intent(activity, AlarmReceiver::class.java).apply {
                    putExtra("title", title)
                    putExtra("message", message)
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // `1000L` makes the multiplication use Long, so a large duration cannot overflow
                // Int. For example, 90 s gives now + 90,000 ms.
                val triggerAtMillis = System.currentTimeMillis() + durationSeconds * 1000L
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // From Android 12 (S) on, exact alarms depend on `canScheduleExactAlarms`. Without
                // that permission the code falls back to `set`, which the system may deliver later
                // than asked. Below S, the exact call is always used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMillis,
                            pendingIntent
                        )
                    } else {
                        alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMillis,
                            pendingIntent
                        )
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                }
                result.success(true)
                return
            } else {
                result.notImplemented()
                return
            }

            else -> if (call.method == "consumeLaunchTarget") {
                // The reply is sent before the field is cleared, so a target is delivered once
                // only. A second call returns null.
                result.success(activity.launchTarget)
                activity.launchTarget = null
            } else {
                result.notImplemented()
            }
        }
    }
}
