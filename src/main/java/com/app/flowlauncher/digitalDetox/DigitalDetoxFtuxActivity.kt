/*
 * Runs a three-page intro before digital detox is turned on. Each next button passes the current
 * and following page to fadeTransition, and the last button either saves that the intro was seen
 * and opens the detox home screen, or shows the premium nudge dialog when isPremiumUser is false.
 */
package com.app.flowlauncher.digitalDetox

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.DigitalDetoxFtuxBinding
import com.app.flowlauncher.widgets.WidgetPremiumNudgeDialog

import javax.inject.Inject

class DigitalDetoxFtuxActivity : BaseActivity() {

    private lateinit var binding: DigitalDetoxFtuxBinding

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DigitalDetoxFtuxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only page one starts visible; the later pages become visible only through
        // fadeTransition.
        binding.ftux1Layout.visibility = View.VISIBLE
        binding.ftux2Layout.visibility = View.GONE
        binding.ftux3Layout.visibility = View.GONE

        binding.nextBtn1.setOnClickListener {
            fadeTransition(binding.ftux1Layout, binding.ftux2Layout)
        }

        binding.nextBtn2.setOnClickListener {
            fadeTransition(binding.ftux2Layout, binding.ftux3Layout)
        }

        binding.enableDigitalDetox.setOnClickListener {
            if (isPremiumUser()) {
                sharedPreferencesHelper.setDetoxFtux()
                startActivity(Intent(this, DigitalDetoxHomeActivity::class.java))
                // finish() drops this screen from the back stack, so pressing back on the home
                // screen does not reopen the intro.
                finish()
            } else {
                WidgetPremiumNudgeDialog
                    .newInstance("digital_detox")
                    .show(supportFragmentManager, "WidgetPremiumNudgeDialog")
            }
        }
    }

    /**
     * Chains two 300 ms fades, about 600 ms in all; the fade-in starts only in the fade-out's end
     * callback, so the two pages do not overlap.
     */
    private fun fadeTransition(outView: View, inView: View) {
        outView.animate()
            .alpha(0f)
            .setDuration(300)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Once the old page has faded out, hide it and fade the next page in
                override fun onAnimationEnd(animation: Animator) {
                    outView.visibility = View.GONE
                    inView.alpha = 0f
                    inView.visibility = View.VISIBLE
                    // A view's animate() returns the same animator each time, and it keeps its
                    // last listener, so clearing it stops an earlier listener from running when
                    // this fade-in ends.
                    inView.animate().alpha(1f).setDuration(300).setListener(null)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
    }
}
