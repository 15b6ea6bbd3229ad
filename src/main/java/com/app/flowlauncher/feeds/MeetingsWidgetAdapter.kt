/*
 * Binds a fixed list of MeetingModel rows, showing each event's time and title. The list cannot be
 * replaced, so a new set of events needs a new adapter.
 */
package com.app.flowlauncher.feeds

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.databinding.MeetingItemBinding

/** Today's events in the Events card; a click passes the event id as a String. */
class MeetingsWidgetAdapter(
    private val meetings: List<MeetingModel>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<MeetingsWidgetAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(MeetingItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = meetings.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(meetings[position])
    }

    inner class ViewHolder(private val binding: MeetingItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(meeting: MeetingModel) {
            binding.meetingTime.text = meeting.time
            binding.meetingTitle.text = meeting.title
            // The Long id is passed as text, so the receiver must parse it back, as
            // FeedsFragment's onEventClicked does with toLong.
            binding.root.setOnClickListener { onClick(meeting.eventId.toString()) }
        }
    }
}
