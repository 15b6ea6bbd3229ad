/*
 * Collects a goal text and a session length on one screen. When the arrow button is tapped, it
 * hands both to PomodoroTimerActivity as string extras.
 */
package com.app.flowlauncher.settings

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.ActivityPomodoroBinding

class PomodoroActivity : AppCompatActivity() {
    lateinit var binding: ActivityPomodoroBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPomodoroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.pomodoroHeader.header.text = "Pomodoro"
        setUpSpinner()

        binding.fabArrow.setOnClickListener {
            val intent = Intent(this, PomodoroTimerActivity::class.java)
            intent.putExtra("GOAL-TEXT", binding.goalEditText.text.toString())
            // The spinner label itself, such as "45 mins", is sent. The timer screen matches these
            // exact strings, so renaming an item here changes its duration, and an unmatched label
            // falls back to 25 minutes there.
            intent.putExtra("TIMER", binding.spinner.selectedItem.toString() )
            startActivity(intent)
        }
    }

    private fun setUpSpinner() {
        val items = arrayOf("25 mins", "45 mins", "1 hour")
        val adapter = ArrayAdapter(this, R.layout.spinner_list_item, items)
        adapter.setDropDownViewResource(R.layout.spinner_list_item)
        binding.spinner.adapter = adapter
    }
}
