/*
 * Runs a focus-mode countdown as a foreground service and reports its state to the rest of the
 * app. A start command stores an absolute end time in shared preferences, then launches a
 * coroutine that reads that time back, turns the remaining seconds into a one-second ticker flow,
 * and collects it in the service's scope. The flow's start, tick and completion hooks set
 * isTimerRunning, a stored "started" flag and a stored status, and send a broadcast carrying the
 * same status. When a ticker runs out normally, the next end time is stored and, for the three
 * known durations, a new ticker begins.
 */
package com.app.flowlauncher.settings

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.homeScreen.HomeActivity
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class PomodoroTimerService : Service() {
    /**
     * True while a ticker flow is being collected: set in onStart and onEach, cleared in
     * onCompletion and catch.
     */
    var isTimerRunning = false
    internal val TAG = "PomodoroService"

    /**
     * One intent is reused for every status broadcast, and each send overwrites its
     * POMODORO_STATUS extra. onCreate pins the intent to this app's package, so only components in
     * this app receive it.
     */
    var broadcastIntent = Intent("FLOW_ZONE")
    /**
     * Parent of every coroutine the service launches. As a SupervisorJob, a failing child does not
     * cancel its siblings, and cancelling it in onDestroy stops every ticker at once.
     */
    private var job = SupervisorJob()
    private var scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * The same id is passed to each startForeground call, so a repeat start replaces the
     * notification rather than adding a second one.
     */
    private val mNotificationId = 123

    var mNotificationManager: NotificationManager? = null
    private var notification: Notification? = null
    /**
     * Holds the setup coroutine from startTimer. That coroutine ends as soon as launchIn hands the
     * ticker to a sibling coroutine, which is why a restart cancels the scope's children and not
     * just this job.
     */
    private var timerJob: Job? = null


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Cancelling the scope first makes a running ticker finish with a cancellation cause. Its
     * completion hook then clears the started flag but schedules no next session, and the stop
     * broadcast here is sent whether or not a ticker was active.
     */
    override fun onDestroy() {
        job.cancel()
        sendPomodoroStopBroadcast()
        Log.i(TAG, "Timer cancelled")
        Log.i(TAG, "Service stopped")
        stopSelf()
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
        broadcastIntent.setPackage(packageName)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This block runs before the start block below, so when one intent carries both extras,
        // startTimer reads the new end time.
        if (intent != null && intent.hasExtra("TIMER")) {
            // New timer duration selected
            val selectedDuration = intent.getStringExtra("TIMER")
            // Maps the chosen label to an absolute end time. For example, "45 mins" at now =
            // 1,000,000 ms gives 1,000,000 + 2,700,000 = 3,700,000 ms. Any other or missing label
            // falls back to one hour.
            val endTime = when (selectedDuration) {
                "25 mins" -> System.currentTimeMillis() + 25 * 60 * 1000
                "45 mins" -> System.currentTimeMillis() + 45 * 60 * 1000
                "1 hour" -> System.currentTimeMillis() + 60 * 60 * 1000
                else -> System.currentTimeMillis() + 60 * 60 * 1000
            }
            val sharedPreferencesHelper = SharedPreferencesHelper(this)
            sharedPreferencesHelper.setPomodoroEndTime(endTime)
        }

        // A start request tears down an earlier ticker before posting the notification and
        // launching a fresh one, so the old ticker does not keep emitting alongside the new one.
        if (intent != null && intent.hasExtra("POMODORO_START")) {
            timerJob?.let { if (!it.isCancelled) {
                // Cancels every coroutine in the scope, including the ticker started by launchIn
                // and any follow-up session launched from onCompletion. The SupervisorJob itself
                // stays active, so new launches still run.
                scope.coroutineContext.cancelChildren()
                it.cancel()
            }
            }
            generateForegroundNotification()
            timerJob = startTimer()
            timerJob?.start()
        }

        // If the system kills and recreates the service, the restart usually arrives with a null
        // intent. That skips both blocks above, so no ticker resumes until another start request
        // arrives.
        return START_STICKY
    }
    /**
     * Builds the ongoing notification and moves the service to the foreground. Tapping the
     * notification opens HomeActivity through an immutable PendingIntent. Creating the group and
     * channel on every call does not duplicate them, because the system keeps one channel per id.
     */
    private fun generateForegroundNotification() {
        val intentMainLanding = Intent(this, HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intentMainLanding,
            PendingIntent.FLAG_IMMUTABLE
        )
        if (mNotificationManager == null) {
            mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        mNotificationManager?.createNotificationChannelGroup(
            NotificationChannelGroup("chats_group", "Chats")
        )
        val notificationChannel = NotificationChannel(
            /* id = */ "service_channel",
            /* name = */ "Service Notifications",
            /* importance = */ NotificationManager.IMPORTANCE_MIN
        )
        // Minimum importance plus secret lock-screen visibility keep the channel quiet and hidden
        // on the lock screen.
        notificationChannel.enableLights(false)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        mNotificationManager?.createNotificationChannel(notificationChannel)
        val builder = NotificationCompat.Builder(this, "service_channel")

        builder.setContentTitle("Focus Mode is running")
            .setTicker("Focus Modeis running")
            .setContentText("Apps Drawer is blocked to avoid distractions")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setWhen(0)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
        notification = builder.build()
        // On Android 14 and later the call also names a foreground service type; older versions
        // use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                mNotificationId,
                notification!!,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(mNotificationId, notification!!)
        }
    }

    /**
     * Returns the job of a short setup coroutine. It reads the stored end time, converts what
     * remains to whole seconds, and lets launchIn start collection in a separate child of the
     * scope before this job ends.
     */
    private fun startTimer(): Job = scope.launch {
        val sharedPreferencesHelper = SharedPreferencesHelper(this@PomodoroTimerService)
        val endTime = sharedPreferencesHelper.getPomodoroEndTime()
        val remainingTime = endTime - System.currentTimeMillis()
        // Truncates toward zero: 1,499,700 ms left gives 1499 s. If the end time has already
        // passed, the count is zero or negative.
        val remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(
            remainingTime
        )
        // With the default one-second step, 1499 s yields ticks 1 to 1499 after a 1 s lead-in,
        // about 1500 s in all. A zero or negative period yields no ticks, and the flow completes
        // normally after the lead-in.
        val flow = tickerFlow(period = remainingSeconds.toDuration(DurationUnit.SECONDS))

        flow
            .onEach {
                isTimerRunning = true
                // Same guarded send as in onStart. The stored flag keeps the running broadcast to
                // once per session even though both hooks check it.
                if(!SharedPreferencesHelper(this@PomodoroTimerService).isPomodoroStarted()) {
                    sendPomodoroRunningBroadcast()
                    SharedPreferencesHelper(this@PomodoroTimerService).setPomodoroStarted(true)
                }
            }
            .onCompletion {
                // Runs on normal completion and on cancellation; the cause is null only in the
                // normal case.
                isTimerRunning = false
                sendPomodoroStopBroadcast()
                SharedPreferencesHelper(this@PomodoroTimerService).setPomodoroStarted(false)
                // A cancelled ticker (a new start, or the service stopping) keeps the stored end
                // time and starts no next session.
                if (it != null) return@onCompletion
                SharedPreferencesHelper(this@PomodoroTimerService).resetPomodoroTimer()
                // Schedule the end time of the next Pomodoro
                val pomodoroDurationMillis =
                    TimeUnit.MINUTES.toMillis(25)
                // The next end time is counted from the previous end time, not from now. For
                // example, an end of 10,000,000 ms becomes 11,500,000 ms.
                SharedPreferencesHelper(this@PomodoroTimerService).setPomodoroEndTime(endTime + pomodoroDurationMillis)

                // Restart the timer for the next Pomodoro
                val timerTag = SharedPreferencesHelper(this@PomodoroTimerService).getPomodoroTimer(25)

                // For any of the three known tags, a new ticker is launched in the same scope and
                // reads the end time just stored; any other tag ends the cycle. The new job is not
                // kept in timerJob, but a later start still cancels it through cancelChildren.
                when (timerTag) {
                    "25 mins" -> {
                        // Call the function to start the Pomodoro timer
                        startTimer()
                    }
                    "45 mins" -> {
                        // Call the function to start the Pomodoro timer
                        startTimer()
                    }
                    "1 hour" -> {
                        // Call the function to start the Pomodoro timer
                        startTimer()
                    }
                    else -> {
                    }
                }
            }
            .catch {
                // Handles exceptions thrown above it in the chain, including from the tick and
                // completion hooks, by clearing the running state and sending a stop broadcast.
                // The onStart block sits below it and is not covered.
                isTimerRunning = false
                sendPomodoroStopBroadcast()
                Log.i(TAG, "Flow completion")
            }
            .onStart {
                // Although placed last, this action runs first, as soon as launchIn begins
                // collection and before the one-second lead-in.
                isTimerRunning = true
                if(!SharedPreferencesHelper(this@PomodoroTimerService).isPomodoroStarted()) {
                    sendPomodoroRunningBroadcast()
                    SharedPreferencesHelper(this@PomodoroTimerService).setPomodoroStarted(true)
                }
                Log.i(TAG, "Flow started")
            }
            .launchIn(scope)
    }

    /**
     * Persists the status before broadcasting, so code that reads the preference sees the same
     * value the receivers got.
     */
    fun sendPomodoroStopBroadcast() {
        val sharedPreferencesHelper = SharedPreferencesHelper(this)
        sharedPreferencesHelper.setPomodoroStatus("POMODORO_STOPPED")
        broadcastIntent.putExtra("POMODORO_STATUS", "POMODORO_STOPPED")
        sendBroadcast(broadcastIntent)
    }

    fun sendPomodoroRunningBroadcast() {
        val sharedPreferencesHelper = SharedPreferencesHelper(this)
        sharedPreferencesHelper.setPomodoroStatus("POMODORO_RUNNING")
        broadcastIntent.putExtra("POMODORO_STATUS", "POMODORO_RUNNING")
        sendBroadcast(broadcastIntent)
    }

    /**
     * Emits period ÷ delay ticks, both taken in whole seconds, each followed by a delay. For
     * example, a period of 10 s and a delay of 2 s give ticks 1 to 5 over about 12 s.
     */
    private fun tickerFlow(period: Duration, delay: Duration = 1.toDuration(DurationUnit.SECONDS)) = flow {
        // Initial delay before emitting
        delay(delay.inWholeMilliseconds)
        for (tick in 1L..period.toLong(DurationUnit.SECONDS) / delay.toLong(DurationUnit.SECONDS)) {
            emit(tick)
            delay(delay.inWholeMilliseconds)
        }
    }

}
