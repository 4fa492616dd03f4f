/*
 * Bridges Dart schedule calls to WorkManager, with every job running `TalteToWorker`.
 * "register_schedule" updates the stored schedule list and enqueues unique periodic work that
 * needs a network connection. "trigger_schedule_once" enqueues a single run under a separate
 * "_once" name. "cancel_schedule" cancels the periodic work and drops the stored entry.
 * `loadSchedules` is the shared, tolerant reader of the stored list that both register and cancel
 * rewrite.
 */
package app.talteto.bridge

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.dalifin.talteto.TalteToWorker

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.TimeUnit

/**
 * Schedules are mirrored as a JSON array in private prefs, and each one's periodic work is named
 * "talteto_schedule_<id>".
 */
class ScheduleChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "register_schedule" -> try {
                registerSchedule(call)
                result.success(true)
            } catch (error: Exception) {
                result.error("SCHEDULE_REGISTER_FAILED", error.message, null)
            }

            "trigger_schedule_once" -> try {
                triggerOnce(call)
                result.success(true)
            } catch (error: Exception) {
                result.error("SCHEDULE_TRIGGER_FAILED", error.message, null)
            }

            "cancel_schedule" -> {
                // The id is trimmed, so " abc" and "abc" address the same work. A missing or blank
                // id becomes "" and is rejected.
                val scheduleId = call.argument<String>("schedule_id")?.trim().orEmpty()
                if (scheduleId.isEmpty()) {
                    result.error("INVALID_SCHEDULE_ID", "schedule_id is required", null)
                    return
                }
                // This name matches the periodic work from `registerSchedule`. The one-off work
                // from `triggerOnce` uses the separate "_once" name.
                WorkManager.getInstance(context)
                    .cancelUniqueWork("talteto_schedule_$scheduleId")
                val prefs = context.getSharedPreferences(
                    "talteto_scheduler_native",
                    Context.MODE_PRIVATE
                )
                // Removing an id that is not stored leaves the list unchanged, and the call still
                // reports success.
                val current = loadSchedules().filter { it.optString("schedule_id") != scheduleId }
                prefs.edit().putString("schedules", JSONArray(current).toString()).apply()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    private fun registerSchedule(call: MethodCall) {
        val scheduleId = call.argument<String>("schedule_id")?.trim().orEmpty()
        val taskTitle = call.argument<String>("task_title")?.trim().orEmpty()
        val frequencyType = call.argument<String>("frequency_type")?.trim().orEmpty()
        // A missing interval defaults to 60 minutes, and a missing notification flag defaults to
        // true.
        val intervalMinutes = call.argument<Int>("interval_minutes") ?: 60
        val showNotification = call.argument<Boolean>("show_notification") ?: true
        if (scheduleId.isEmpty()) {
            throw IllegalArgumentException("schedule_id is required")
        }

        // The network constraint means each periodic run waits until the device is connected.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val inputData = Data.Builder()
            .put("schedule_id", scheduleId)
            .put("task_title", taskTitle.ifEmpty { "Scheduled summary" })
            .put("title", "TalteTo")
            .put("show_notification", showNotification)
            .build()
        val prefs = context.getSharedPreferences(
            "talteto_scheduler_native",
            Context.MODE_PRIVATE
        )
        // Filtering out the id and then appending makes registration an upsert. Re-registering
        // moves the entry to the end with its new values, so the list never holds two entries with
        // the same id.
        val current = loadSchedules().filter { it.optString("schedule_id") != scheduleId }
        val next = current.toMutableList().apply {
            add(
                JSONObject().apply {
                    put("schedule_id", scheduleId)
                    put("task_title", taskTitle.ifEmpty { "Scheduled summary" })
                    put("frequency_type", frequencyType)
                    put("interval_minutes", intervalMinutes)
                    put("show_notification", showNotification)
                }
            )
        }
        // The preferences are written before the work is enqueued. If enqueuing throws, the stored
        // entry remains even though the call reports an error.
        prefs.edit().putString("schedules", JSONArray(next).toString()).apply()

        val workManager = WorkManager.getInstance(context)
        // Only the exact string "daily" picks the 24-hour period. Any other value, including an
        // empty one, goes through the interval path.
        if (frequencyType == "daily") {
            val request = PeriodicWorkRequestBuilder<TalteToWorker>(24L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()
            // `UPDATE` swaps the new spec into any existing pending work with the same name
            // instead of adding a second job.
            workManager.enqueueUniquePeriodicWork(
                "talteto_schedule_$scheduleId",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
            return
        }

        // WorkManager's minimum period is 15 minutes. An interval of 5 becomes 15, 0 or a negative
        // value becomes 15, and 60 stays 60.
        val minutes = maxOf(intervalMinutes, 15)
        val request = PeriodicWorkRequestBuilder<TalteToWorker>(
            minutes.toLong(),
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()
        workManager.enqueueUniquePeriodicWork(
            "talteto_schedule_$scheduleId",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun triggerOnce(call: MethodCall) {
        // The id is not checked here, so an empty id produces the work name
        // "talteto_schedule__once".
        val scheduleId = call.argument<String>("schedule_id")?.trim().orEmpty()
        val taskTitle = call.argument<String>("task_title")?.trim().orEmpty()
        val inputData = Data.Builder()
            .put("schedule_id", scheduleId)
            .put("task_title", taskTitle.ifEmpty { "Scheduled summary" })
            .put("title", "TalteTo")
            .build()
        // No constraints are set, so this run does not wait for network. The data also carries no
        // `show_notification` key.
        val request = OneTimeWorkRequestBuilder<TalteToWorker>()
            .setInputData(inputData)
            .build()
        // `REPLACE` cancels any pending one-off run for the same id before enqueuing this one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "talteto_schedule_${scheduleId}_once",
                ExistingWorkPolicy.REPLACE,
                request
            )
    }

    private fun loadSchedules(): List<JSONObject> {
        val prefs = context.getSharedPreferences(
            "talteto_scheduler_native",
            Context.MODE_PRIVATE
        )
        // A missing key reads as null, which becomes "" and then an empty list.
        val raw = prefs.getString("schedules", null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Unparseable JSON also yields an empty list, so the next register or cancel overwrites
        // the stored text with a list built from nothing.
        return try {
            val parsed = JSONArray(raw)
            buildList {
                for (i in 0 until parsed.length()) {
                    // Elements that are not JSON objects are skipped rather than failing the whole
                    // read.
                    parsed.optJSONObject(i)?.let { add(it) }
                }
            }
        } catch (error: Exception) {
            emptyList()
        }
    }
}
