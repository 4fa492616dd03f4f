package com.dalifin.talteto

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View

import app.talteto.bridge.EmailModeClickListener

class WidgetConfigActivity : Activity() {
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Left without a choice, the host discards the widget.
        setResult(RESULT_CANCELED)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setContentView(R.layout.widget_config)
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        findViewById<View>(R.id.email_mode)!!
            .setOnClickListener(EmailModeClickListener(prefs, this))
    }
}
