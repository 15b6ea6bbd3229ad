/*
 * Counts down one focus session whose goal and length come from the launching intent's extras. The
 * length label is converted to milliseconds, handed with this activity to PomodoroCountDownTimer,
 * and started at once. A single button cancels and restarts that same timer, keyed off its own
 * text. onDestroy cancels the timers and resets the progress bar.
 */
package com.app.flowlauncher.settings

import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import com.app.flowlauncher.databinding.ActivityPomodoroTimerBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PomodoroTimerActivity : AppCompatActivity() {
    private lateinit var timer: CountDownTimer

    var endTimer :CountDownTimer? = null

    /**
     * A missing extras bundle and a missing key both yield the default goal. An empty string from
     * the caller is kept here and replaced in onCreate.
     */
    private val goalText: String by lazy {
        intent.extras?.getString("GOAL-TEXT", "Focusing \uD83C\uDFAF") ?: "Focusing \uD83C\uDFAF"
    }

    private val duration: String by lazy {
        intent.extras?.getString("TIMER", "25 mins") ?: "25 mins"
    }

    lateinit var binding: ActivityPomodoroTimerBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPomodoroTimerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.pomodoroProgressBar.progress = 0

        binding.goalTextView.text = if(goalText.isNotEmpty()){
            goalText
        } else {
            "Focusing"
        }

        binding.startStopButton.text = "STOP"

        // This matches the exact spinner labels. For example, "45 mins" gives 45 × 60 × 1000 =
        // 2,700,000 ms, and any other text falls back to 25 minutes.
        val durationMillis = when(duration){
            "25 mins" -> {
                25 * 60 * 1000L
            }
            "45 mins" -> {
                45 * 60 * 1000L
            }
            "1 hour" -> {
                60 * 60 * 1000L
            } else -> 25 * 60 * 1000L
        }

        binding.startStopButton.setOnClickListener {
            // The button text acts as the state: "STOP" means running, so a tap cancels and offers
            // "RESTART". Restarting calls start on the same timer, which counts the full duration
            // again.
            when (binding.startStopButton.text) {
                "RESTART" -> {
                    timer.start()
                    binding.startStopButton.text = "STOP"
                }
                "STOP" -> {
                    timer.cancel()
                    binding.startStopButton.text = "RESTART"
                }
            }
        }
        timer = PomodoroCountDownTimer(durationMillis, this)
        timer.start()
    }

    fun tickerFlow(
        period: Long = 5L,
        initialDelay: Long = 0L
    ): Flow<Unit> = flow {
        delay(initialDelay)
        while (true) {
            emit(Unit)
            delay(period)
        }
    }

    override fun onDestroy() {
        endTimer?.cancel()
        // timer is assigned near the end of onCreate, so this check covers a destroy that happens
        // before that assignment.
        if(this::timer.isInitialized) {
            timer.cancel()
        }
        binding.pomodoroProgressBar.progress = 0
        super.onDestroy()
    }
}
