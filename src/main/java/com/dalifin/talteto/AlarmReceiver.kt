package com.dalifin.talteto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Each timer's notification has its own id.
        postNotification(
            context,
            System.currentTimeMillis().toInt(),
            intent.getStringExtra("title"),
            intent.getStringExtra("message")
        )
    }
}

fun postNotification(context: Context, id: Int, title: String?, text: String?) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel("talteto", "TalteTo", NotificationManager.IMPORTANCE_DEFAULT)
    )
    val notification = Notification.Builder(context, "talteto")
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle(title)
        .setContentText(text)
        .build()
    manager.notify(id, notification)
}
