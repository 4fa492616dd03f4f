package com.dalifin.talteto

import android.content.Intent
import android.os.Bundle

import app.talteto.bridge.AlarmChannelHandler
import app.talteto.bridge.ScheduleChannelHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    var launchTarget: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchTarget = intent.getStringExtra("launch_target")
    }

    // A widget tap on the running app (singleTop).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        launchTarget = intent.getStringExtra("launch_target")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "talteto/alarm").setMethodCallHandler(AlarmChannelHandler(this, 0))
        MethodChannel(messenger, "talteto/launch")
            .setMethodCallHandler(AlarmChannelHandler(this, 1))
        MethodChannel(messenger, "talteto/scheduler")
            .setMethodCallHandler(ScheduleChannelHandler(this))
    }
}
