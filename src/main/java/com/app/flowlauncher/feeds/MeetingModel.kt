/*
 * A calendar event for the Events card, with its time pre-formatted.
 */
package com.app.flowlauncher.feeds

data class MeetingModel(val eventId: Long, val title: String, val time: String)
