// Stand-in for androidx.work, which no registry here serves: one work per unique name, run on the
// main looper, once at once or every interval. Constraints are not kept.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.concurrent.TimeUnit

enum class NetworkType { CONNECTED }

enum class ExistingWorkPolicy { REPLACE }

enum class ExistingPeriodicWorkPolicy { UPDATE }

class Constraints {
    class Builder {
        fun setRequiredNetworkType(networkType: NetworkType) = this

        fun build() = Constraints()
    }
}

class Data(private val values: Map<String, Any?>) {
    fun getString(key: String) = values[key] as? String

    fun getBoolean(key: String, defaultValue: Boolean) = values[key] as? Boolean ?: defaultValue

    class Builder {
        private val values = mutableMapOf<String, Any?>()

        fun put(key: String, value: Any?) = apply { values[key] = value }

        fun build() = Data(values)
    }
}

class WorkerParameters(val inputData: Data)

abstract class Worker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData = params.inputData

    abstract fun doWork(): Result

    class Result {
        companion object {
            fun success() = Result()
        }
    }
}

/** Its own builder. intervalMillis is 0 for a one-time request. */
class WorkRequest(val workerClass: Class<out Worker>, val intervalMillis: Long) {
    var inputData = Data(emptyMap())

    fun setConstraints(constraints: Constraints) = this

    fun setInputData(data: Data) = apply { inputData = data }

    fun build() = this
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = WorkRequest(W::class.java, 0)

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    WorkRequest(W::class.java, unit.toMillis(interval))

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: WorkRequest) =
        enqueue(name, request)

    fun enqueueUniquePeriodicWork(
        name: String,
        policy: ExistingPeriodicWorkPolicy,
        request: WorkRequest
    ) = enqueue(name, request)

    // The interned name is the token of the work's next run.
    fun cancelUniqueWork(name: String) = handler.removeCallbacksAndMessages(name.intern())

    private fun enqueue(name: String, request: WorkRequest) {
        cancelUniqueWork(name)
        handler.postDelayed({
            if (request.intervalMillis > 0) enqueue(name, request)
            request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData))
                .doWork()
        }, name.intern(), request.intervalMillis)
    }

    companion object {
        private var instance: WorkManager? = null

        /** One per application: each Robolectric test has its own. */
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            if (instance?.context !== app) instance = WorkManager(app)
            return instance!!
        }
    }
}
