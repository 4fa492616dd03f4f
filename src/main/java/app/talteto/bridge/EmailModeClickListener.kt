/*
 * Handles the click that picks "email" mode while a widget is being configured. It stores the mode
 * under a key prefixed "flutter." plus the widget id, so Dart's shared_preferences sees it. It
 * then finishes the activity with `RESULT_OK` and the widget id.
 */
package app.talteto.bridge

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.view.View

import com.dalifin.talteto.WidgetConfigActivity

class EmailModeClickListener(
    private val prefs: SharedPreferences,
    private val activity: WidgetConfigActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        prefs.edit().putString("flutter.widget_mode_${activity.appWidgetId}", "email").apply()
        android.support.v4.media.session.a_2.Q(activity)
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId)
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }
}
