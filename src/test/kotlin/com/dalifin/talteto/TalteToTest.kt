package com.dalifin.talteto

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.time.Duration

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun launch(target: String? = null) =
    buildActivity(MainActivity::class.java, Intent().putExtra("launch_target", target)).setup()

/** Plays the Dart side: calls a method on one of MainActivity's channels; returns the reply. */
fun MainActivity.call(channel: String, method: String, vararg arguments: Pair<String, Any?>): Any? {
    var reply: Any? = null
    flutterEngine!!.dartExecutor.binaryMessenger.handlers.getValue(channel).onMethodCall(
        MethodCall(method, mapOf(*arguments)),
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode"
            }
            override fun notImplemented() { reply = "notImplemented" }
        }
    )
    return reply
}

fun alarms() =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

/** Lets the clock run, then takes the notifications shown, as "title / text". */
fun shownAfter(minutes: Long): List<String> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return shadowOf(manager).allNotifications
        .map { it.extras.getString(EXTRA_TITLE) + " / " + it.extras.getString(EXTRA_TEXT) }
        .also { manager.cancelAll() }
}

@RunWith(RobolectricTestRunner::class)
class TalteToTest {
    private val none = listOf<String>()
    private val summary = listOf("TalteTo / Scheduled summary")

    private fun schedule(method: String, vararg arguments: Pair<String, Any?>) =
        launch().get().call("talteto/scheduler", method, *arguments)

    private fun stored() = JSONArray(
        app.getSharedPreferences("talteto_scheduler_native", Context.MODE_PRIVATE)
            .getString("schedules", "[]")
    )

    @Test
    fun launchChannelHandsTheLaunchTargetOnce() {
        val controller = launch("email")
        val activity = controller.get()
        assertEquals("email", activity.call("talteto/launch", "consumeLaunchTarget"))
        assertEquals(null, activity.call("talteto/launch", "consumeLaunchTarget"))
        assertEquals("notImplemented", activity.call("talteto/launch", "set_timer"))
        controller.newIntent(Intent().putExtra("launch_target", "email"))
        assertEquals("email", activity.call("talteto/launch", "consumeLaunchTarget"))
    }

    @Test
    fun setTimerNotifiesWhenItsAlarmFires() {
        val activity = launch().get()
        val zero = activity.call("talteto/alarm", "set_timer", "duration_seconds" to 0)
        assertEquals("error INVALID_DURATION", zero)
        assertEquals(0, alarms().size)

        val dueAt = System.currentTimeMillis() + 90_000.0
        val timer = arrayOf("duration_seconds" to 90, "title" to "Tea is ready")
        assertEquals(true, activity.call("talteto/alarm", "set_timer", *timer))
        val alarm = alarms().single()
        assertEquals(dueAt, alarm.triggerAtMs.toDouble(), 1000.0)
        alarm.operation!!.send()
        assertEquals(listOf("Tea is ready / Your timer has finished."), shownAfter(0))
    }

    @Test
    fun schedulesRunEachIntervalUntilCancelled() {
        val digest = arrayOf("schedule_id" to "a", "task_title" to "Inbox digest")
        assertEquals(true, schedule("register_schedule", *digest, "interval_minutes" to 5))
        schedule("register_schedule", *digest, "interval_minutes" to 5)
        schedule("register_schedule", "schedule_id" to "d", "frequency_type" to "daily")
        assertEquals(2, stored().length())
        assertEquals(5, stored().getJSONObject(0).getInt("interval_minutes"))
        assertEquals(none, shownAfter(14))
        assertEquals(listOf("TalteTo / Inbox digest"), shownAfter(1))

        schedule("cancel_schedule", "schedule_id" to "a")
        assertEquals("d", stored().getJSONObject(0).getString("schedule_id"))
        assertEquals(none, shownAfter(24 * 60 - 16))
        assertEquals(summary, shownAfter(1))
    }

    @Test
    fun triggerOnceRunsAtOnce() {
        assertEquals(true, schedule("trigger_schedule_once", "schedule_id" to "b"))
        assertEquals(summary, shownAfter(0))
    }

    @Test
    fun missingIdsAreRejectedAndNotificationsCanBeOff() {
        val blank = schedule("register_schedule", "schedule_id" to " ")
        assertEquals("error SCHEDULE_REGISTER_FAILED", blank)
        assertEquals("error INVALID_SCHEDULE_ID", schedule("cancel_schedule"))
        schedule("register_schedule", "schedule_id" to "q", "show_notification" to false)
        assertEquals(none, shownAfter(60))
    }

    @Test
    fun choosingEmailSetsUpThePlacedWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(TalteToWidgetProvider::class.java, R.layout.widget)
        val configure = Intent().putExtra(EXTRA_APPWIDGET_ID, id)
        val activity = buildActivity(WidgetConfigActivity::class.java, configure).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        activity.findViewById<View>(R.id.email_mode)!!.performClick()
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("email", prefs.getString("flutter.widget_mode_$id", null))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
        assertEquals(true, activity.isFinishing)

        val widget = widgets.getViewFor(id) as TextView
        assertEquals("email", widget.text.toString())
        widget.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("email", started.getStringExtra("launch_target"))
    }
}

/** The start, `mvn -q test -Dtest=Start`: plays the Dart side against MainActivity. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch("email").get()
        fun say(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
            println("$method ${arguments.toMap()} -> ${activity.call(channel, method, *arguments)}")

        say("talteto/alarm", "set_timer", "duration_seconds" to 90, "title" to "Tea is ready")
        say("talteto/launch", "consumeLaunchTarget")
        say("talteto/launch", "consumeLaunchTarget")
        val digest = arrayOf("schedule_id" to "a", "task_title" to "Inbox digest")
        say("talteto/scheduler", "register_schedule", *digest, "interval_minutes" to 15)
        say("talteto/scheduler", "trigger_schedule_once", "schedule_id" to "b")
        // The host's part: the alarm goes off, and time passes.
        alarms().forEach { it.operation!!.send() }
        shownAfter(16).forEach { println("notification: $it") }
        say("talteto/scheduler", "cancel_schedule", "schedule_id" to "a")
    }
}
