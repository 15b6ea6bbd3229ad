/*
 * Drives a Pomodoro activity's progress bar and clock once a second by writing straight into its
 * binding. When time runs out, it fills the bar, shows zero and offers a restart.
 */
package com.app.flowlauncher.settings

import android.os.CountDownTimer
import com.app.flowlauncher.Constants

class PomodoroCountDownTimer(
    private val millis: Long,
    private val activity: PomodoroTimerActivity
) : CountDownTimer(millis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Elapsed share of the session, on the bar's own scale
        val progressBar = activity.binding.pomodoroProgressBar
        // Multiplies before dividing so Long math keeps precision: millis 1,500,000 with 600,000
        // left and max 100 gives 900,000*100/1,500,000 = 60.
        progressBar.progress = ((millis - millisUntilFinished) * progressBar.max / millis).toInt()
        activity.binding.timerText.text = Constants.formatTotalTime(0, millisUntilFinished, true)
    }

    override fun onFinish() {
        activity.binding.pomodoroProgressBar.progress = activity.binding.pomodoroProgressBar.max
        activity.binding.timerText.text = Constants.formatTotalTime(0, 0, true)
        activity.binding.startStopButton.text = "RESTART"
    }
}
