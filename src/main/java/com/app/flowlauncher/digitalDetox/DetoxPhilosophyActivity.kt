/*
 * Shows an intro screen that fades in two texts one after the other, then moves to
 * DigitalDetoxFtuxActivity on the next button.
 */
package com.app.flowlauncher.digitalDetox

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.databinding.ActivityDetoxPhilosophyBinding

class DetoxPhilosophyActivity : BaseActivity() {

    lateinit var binding: ActivityDetoxPhilosophyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= ActivityDetoxPhilosophyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The second text starts fading only when the first 500 ms fade ends.
        fadeInView(binding.physchologySays, 500, 0) {
            fadeInView(binding.delayTv, 1000, 0) {
            }
        }

        binding.nextButton.setOnClickListener {
            startActivity(
                Intent(this, DigitalDetoxFtuxActivity::class.java)
            )
            // Finishing here keeps this screen off the back stack.
            finish()
        }
    }

    fun fadeInView(view: View, duration: Long, startDelay: Long, endAction: (() -> Unit)? = null) {
        // Setting alpha to 0 before making the view visible avoids a flash at full opacity before
        // the fade.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .setDuration(duration)
            .setStartDelay(startDelay)
            .withEndAction {
                endAction?.invoke() // Call the end action if it's not null
            }
            .start()
    }
}
