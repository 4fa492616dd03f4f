package com.dalifin.talteto

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class TalteToWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // trigger_schedule_once sends no show_notification: absent counts as on.
        if (inputData.getBoolean("show_notification", true)) {
            postNotification(
                applicationContext,
                inputData.getString("schedule_id").hashCode(),
                inputData.getString("title"),
                inputData.getString("task_title")
            )
        }
        return Result.success()
    }
}
