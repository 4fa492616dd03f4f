package android.support.v4.media.session

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.dalifin.talteto.MainActivity
import com.dalifin.talteto.R
import com.dalifin.talteto.TalteToWidgetProvider

object a_2 {
    /** Redraws each placed widget with its stored mode; a tap opens the app on that mode. */
    fun Q(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val provider = ComponentName(context, TalteToWidgetProvider::class.java)
        for (id in manager.getAppWidgetIds(provider)) {
            val mode = prefs.getString("flutter.widget_mode_$id", null)
            val open = Intent(context, MainActivity::class.java).putExtra("launch_target", mode)
            val views = RemoteViews(context.packageName, R.layout.widget)
            views.setTextViewText(R.id.widget_mode, mode)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            views.setOnClickPendingIntent(
                R.id.widget_mode,
                PendingIntent.getActivity(context, id, open, flags)
            )
            manager.updateAppWidget(id, views)
        }
    }
}
