/*
 * Hosts the home screen's vertical ViewPager2 and controls how the user moves between its pages. A
 * scroll from page 0 toward page 1 is reverted while the pomodoro status is anything but stopped.
 * Selecting a page tells the hosting HomeActivity to allow or block horizontal swiping. On each
 * resume it plays at most one first-run Lottie hint, tracked by two flags in
 * SharedPreferencesHelper. The binding lives from onCreateView to onDestroyView, so delayed code
 * must read _binding rather than binding.
 */
package com.app.flowlauncher.homeScreen

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.BaseFragment
import com.app.flowlauncher.databinding.FragHomeVerticalSlidingBinding
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject

class HomeVerticalSlidingFragment : BaseFragment(), HomeCallInterface {

    private var _binding: FragHomeVerticalSlidingBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, for example by
     * redirectToHome after the view is destroyed.
     */
    private val binding get() = _binding!!
    /**
     * Must be injected before the scroll callback or onResume runs, since both read it.
     */
    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragHomeVerticalSlidingBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no attached activity the adapter is null and the pager shows nothing.
        val adapter = activity?.let { VerticalViewPagerAdapter(it, 2) }
        binding.verticalViewPager.adapter = adapter
        binding.verticalViewPager.setPageTransformer(FadeVerticalPageTransformer())
        binding.verticalViewPager.offscreenPageLimit = 1

        binding.verticalViewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

                // position is 0 while dragging from page 0 toward page 1 (a positive offset). The
                // pager is pulled back whenever pomodoro status is anything other than POMODORO_STOPPED.
                if(position == 0 && positionOffset > 0f) {
                    if(sharedPreferencesHelper.getPomodoroStatus() != "POMODORO_STOPPED") {
                        binding.verticalViewPager.setCurrentItem(0, true)
                        // Every scroll callback that matches this case shows a fresh snackbar, and
                        // allowInfiniteLines lets the long message wrap instead of being cut to
                        // one line.
                        Snackbar.make(binding.root, "Only Home-screen apps can be accessed in focus mode. To access apps drawer, stop focus mode.", Snackbar.LENGTH_LONG)
                            .allowInfiniteLines().show()
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    // These casts throw if any activity other than HomeActivity hosts the
                    // fragment.
                    0 -> (activity as HomeActivity).enableHorizontalSwiping()
                    1 -> (activity as HomeActivity).disableHorizontalSwiping()
                }
            }
        })
    }

    fun Snackbar.allowInfiniteLines(): Snackbar {

        // The safe cast leaves the snackbar unchanged if the view found by this id is missing or
        // not a TextView.
        val textId = com.app.flowlauncher.R.id.snackbar_text
        (view.findViewById<View>(textId) as? TextView)?.isSingleLine = false
        return this
    }

    private fun playLottieAnim() {

       try {
            // The feed hint is checked first, so a fresh install sees it on one resume and the
            // swipe-up hint on a later one, and nothing plays once both flags are set. Each flag
            // is set only inside the 3000 ms callback, so if the activity is gone by then, the
            // hint plays again on the next resume.
            if(!sharedPreferencesHelper.getFeedFtuxPlayed()) {
                binding.feedsAnim.visibility = View.VISIBLE
                binding.feedsAnim.playAnimation()
                // The delayed block reads _binding, which is null after onDestroyView: a view gone
                // by then is left alone.
                Handler().postDelayed({
                    activity?.runOnUiThread {
                        _binding?.feedsAnim?.visibility = View.GONE
                        _binding?.feedsAnim?.cancelAnimation()
                        sharedPreferencesHelper.setFeedFtuxPlayed()
                    }
                }, 3000)

            }          else if(!sharedPreferencesHelper.getAppsFtuxPlayed()){
                binding.swipeUpAnim.visibility = View.VISIBLE
                binding.swipeUpAnim.playAnimation()
                Handler().postDelayed({
                    activity?.runOnUiThread {
                        _binding?.swipeUpAnim?.visibility = View.GONE
                        _binding?.swipeUpAnim?.cancelAnimation()
                        sharedPreferencesHelper.setAppsFtuxPlayed()
                    }
                }, 3000)
            }
        }catch(e:Exception){
           FirebaseCrashlytics.getInstance().recordException(e)
       }
    }

    override fun onResume() {
        super.onResume()
        Log.i("Lifecycle", "Sliding onResume ${this.hashCode()}")
        playLottieAnim()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("Lifecycle", "Sliding Destroy View ${this.hashCode()}")
        _binding = null
    }

    override fun updateShared(changedPackageName: String) {

    }

    override fun redirectToHome() {
        binding.verticalViewPager.setCurrentItem(0, true)
    }

}
