/*
 * Wraps one private preferences file with typed getters and setters. Flags, the shape, the
 * passcode and the timers are stored as plain values, while lists, detox state, to-dos, widgets
 * and habits are stored as JSON text through org.json. Every write uses apply, so it commits in
 * the background while reads at once see the new value in memory. A missing key yields a default,
 * but a stored JSON entry lacking a field read with get rather than opt makes the getter throw
 * JSONException.
 */
package com.app.flowlauncher

import android.content.Context
import com.app.flowlauncher.digitalDetox.DigitalDetoxState
import com.app.flowlauncher.feeds.Todo
import com.app.flowlauncher.habitTracker.Habit
import com.app.flowlauncher.widgets.WidgetModel
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * The launcher's state, in one preferences file. Lists are kept as JSON arrays.
 */
class SharedPreferencesHelper @Inject constructor(context: Context) {

    private val prefs = context.getSharedPreferences("flow_launcher_prefs", Context.MODE_PRIVATE)

    /**
     * A missing key parses as [], giving an empty list.
     */
    private fun getStrings(key: String): List<String> {
        val array = JSONArray(prefs.getString(key, "[]"))
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * The whole list is written at once, replacing the old one and keeping its order.
     */
    private fun setStrings(key: String, list: List<String>) =
        prefs.edit().putString(key, JSONArray(list).toString()).apply()

    private fun getFlag(key: String) = prefs.getBoolean(key, false)

    /**
     * value defaults to true, so one-shot flags are set with the key alone.
     */
    private fun setFlag(key: String, value: Boolean = true) = prefs.edit().putBoolean(key, value).apply()

    /**
     * default means no icon pack, which IconsHandler treats as using each app's own icon.
     */
    var selectedIconPack: String
        get() = prefs.getString("selected_icon_pack", "default") ?: "default"
        set(value) = prefs.edit().putString("selected_icon_pack", value).apply()

    /**
     * Shape number as IconsHandler draws it, 0 (original) when never set.
     */
    fun getIconShape(): Int = prefs.getInt("icon_shape", 0)
    fun setIconShape(shape: Int) = prefs.edit().putInt("icon_shape", shape).apply()

    fun getHideAppIcons() = getFlag("hide_app_icons")
    fun setHideAppIcons(hide: Boolean) = setFlag("hide_app_icons", hide)

    fun getFavoriteApps() = getStrings("favorite_apps")
    fun setFavoriteApps(packages: List<String>) = setStrings("favorite_apps", packages)

    fun getHiddenApps() = getStrings("hidden_apps")
    fun setHiddenApps(packages: List<String>) = setStrings("hidden_apps", packages)

    fun getDetoxAppsList() = getStrings("detox_apps")
    fun setDetoxAppsList(packages: List<String>) = setStrings("detox_apps", packages)

    /**
     * A missing key parses as {}, and missing fields fall back to disabled, 22:00 to 7:00, and no
     * days.
     */
    fun getDigitalDetoxState(): DigitalDetoxState {
        val json = JSONObject(prefs.getString("digital_detox_state", "{}"))
        val days = json.optJSONArray("daysList") ?: JSONArray()
        return DigitalDetoxState(
            json.optBoolean("isEnabled", false),
            json.optString("startTime", "22:00"),
            json.optString("endTime", "7:00"),
            (0 until days.length()).map { days.getInt(it) }
        )
    }

    /**
     * The whole state is one JSON object under one key and replaces any earlier one.
     */
    fun setDigitalDetoxState(state: DigitalDetoxState) {
        val json = JSONObject().put("isEnabled", state.isEnabled).put("startTime", state.startTime)
            .put("endTime", state.endTime).put("daysList", JSONArray(state.daysList))
        prefs.edit().putString("digital_detox_state", json.toString()).apply()
    }

    fun getDetoxFtux() = getFlag("detox_ftux")
    fun setDetoxFtux() = setFlag("detox_ftux")

    /** To-dos are kept per day, so a new day starts with an empty list. */
    private fun todayTodoKey() = "todos_" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Each entry's text is required, and isDone defaults to false.
     */
    fun getTodayTodoList(): MutableList<Todo> {
        val array = JSONArray(prefs.getString(todayTodoKey(), "[]"))
        return (0 until array.length()).map {
            val todo = array.getJSONObject(it)
            Todo(todo.getString("text"), todo.optBoolean("isDone"))
        }.toMutableList()
    }

    /**
     * The key is rebuilt from the current date on each call, so a list read before midnight and
     * written after it is saved under the next day's key.
     */
    fun setTodayTodoList(todos: List<Todo>) {
        val array = JSONArray(todos.map { JSONObject().put("text", it.text).put("isDone", it.isDone) })
        prefs.edit().putString(todayTodoKey(), array.toString()).apply()
    }

    fun getTodoFtuxShown() = getFlag("todo_ftux_shown")
    fun setTodoFtuxShown() = setFlag("todo_ftux_shown")

    /**
     * Null when no height was stored for this widget, so a saved 0 can be told apart from none;
     * each widget id has its own key.
     */
    fun getWidgetHeight(widgetId: Int): Int? =
        if (prefs.contains("widget_height_$widgetId")) prefs.getInt("widget_height_$widgetId", 0) else null

    fun setWidgetHeight(widgetId: Int, height: Int) = prefs.edit().putInt("widget_height_$widgetId", height).apply()

    /** Null until the feed was saved once. */
    fun getFeedWidgets(): List<WidgetModel>? {
        // The elvis return ends the method before parsing when the key is absent, while a stored
        // empty feed gives an empty list, not null.
        val array = JSONArray(prefs.getString("feed_widgets", null) ?: return null)
        return (0 until array.length()).map {
            val widget = array.getJSONObject(it)
            // habitId defaults to -1 when the entry has none.
            WidgetModel(widget.getInt("widgetId"), widget.optLong("habitId", -1))
        }
    }

    fun setFeedWidgets(widgets: List<WidgetModel>) {
        val array = JSONArray(widgets.map { JSONObject().put("widgetId", it.widgetId).put("habitId", it.habitId) })
        prefs.edit().putString("feed_widgets", array.toString()).apply()
    }

    /**
     * Every habit field is required, and completedDates are kept as strings.
     */
    fun getHabits(): MutableList<Habit> {
        val array = JSONArray(prefs.getString("habits", "[]"))
        return (0 until array.length()).map {
            val habit = array.getJSONObject(it)
            val dates = habit.getJSONArray("completedDates")
            Habit(
                habit.getLong("id"), habit.getString("name"), habit.getInt("themeId"),
                habit.getInt("habitCategoryId"), (0 until dates.length()).map { i -> dates.getString(i) }
            )
        }.toMutableList()
    }

    fun setHabits(habits: List<Habit>) {
        val array = JSONArray(habits.map {
            JSONObject().put("id", it.id).put("name", it.name).put("themeId", it.themeId)
                .put("habitCategoryId", it.habitCategoryId).put("completedDates", JSONArray(it.completedDates))
        })
        prefs.edit().putString("habits", array.toString()).apply()
    }

    /** The stored answer to the recovery question, "" until one is set. */
    fun getRecoveryQuestion(): String = prefs.getString("recovery_answer", "") ?: ""
    fun setRecoveryQuestion(answer: String) = prefs.edit().putString("recovery_answer", answer).apply()

    /**
     * Null means no passcode was stored; contains is checked so a stored 0 is told apart from
     * none.
     */
    fun getPrivacyPasscode(): Int? =
        if (prefs.contains("privacy_passcode")) prefs.getInt("privacy_passcode", 0) else null

    fun setPrivacyPasscode(passcode: Int) = prefs.edit().putInt("privacy_passcode", passcode).apply()

    /**
     * Defaults to POMODORO_STOPPED when never set.
     */
    fun getPomodoroStatus(): String = prefs.getString("pomodoro_status", "POMODORO_STOPPED") ?: "POMODORO_STOPPED"
    fun setPomodoroStatus(status: String) = prefs.edit().putString("pomodoro_status", status).apply()

    fun isPomodoroStarted() = getFlag("pomodoro_started")
    fun setPomodoroStarted(started: Boolean) = setFlag("pomodoro_started", started)

    fun getPomodoroEndTime(): Long = prefs.getLong("pomodoro_end_time", 0L)
    fun setPomodoroEndTime(endTime: Long) = prefs.edit().putLong("pomodoro_end_time", endTime).apply()

    /**
     * Removes the key, so getPomodoroEndTime returns 0 afterwards.
     */
    fun resetPomodoroTimer() = prefs.edit().remove("pomodoro_end_time").apply()

    /**
     * The label of the running focus session ("25 mins", "45 mins", "1 hour"), or null once focus
     * mode was stopped. The service schedules the next session of [minutes] only while one is stored.
     */
    fun getPomodoroTimer(minutes: Int): String? = prefs.getString("pomodoro_timer", null)
    /**
     * Putting null is the same as removing the key in SharedPreferences, so getPomodoroTimer then
     * returns null.
     */
    fun setPomodoroTimer(label: String?) = prefs.edit().putString("pomodoro_timer", label).apply()

    /**
     * Defaults to one full day, 24 * 60 * 60 * 1000 = 86400000 ms, until a value is stored.
     */
    fun getDiscountTimeLeftMillis(): Long = prefs.getLong("discount_time_left", 24 * 60 * 60 * 1000L)
    fun setDiscountTimeLeftMillis(millis: Long) = prefs.edit().putLong("discount_time_left", millis).apply()

    /**
     * 0 until a pause time is stored.
     */
    fun getDiscountTimerPausedTimeMillis(): Long = prefs.getLong("discount_paused_time", 0L)
    fun setDiscountTimerPausedTimeMillis(millis: Long) = prefs.edit().putLong("discount_paused_time", millis).apply()

    /**
     * Stays false until setFeedFtuxPlayed runs; nothing here clears it.
     */
    fun getFeedFtuxPlayed() = getFlag("feed_ftux_played")
    fun setFeedFtuxPlayed() = setFlag("feed_ftux_played")

    fun getAppsFtuxPlayed() = getFlag("apps_ftux_played")
    fun setAppsFtuxPlayed() = setFlag("apps_ftux_played")
}
