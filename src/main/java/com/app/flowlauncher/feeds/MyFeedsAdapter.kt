/*
 * Drives a RecyclerView of home-feed cards: a header, hosted app widgets, built-in events, tasks,
 * screen-time and habit-tracker cards, and an add-more footer. setData swaps in a new item list
 * through a diff. The update methods store data in adapter fields and then notify only the
 * positions of the matching card kind, so each holder's bind reads the shared field. String
 * payloads on partial binds show or hide drag and resize handles without a full bind.
 * resizingWidgetId is shared by all holders: a resize touch sets it, releasing the handle or
 * calling hideDragButton resets it to -1, and bind compares against it to decide which card shows
 * its handles.
 */
package com.app.flowlauncher.feeds

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.app.flowlauncher.Constants
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.Utils.Utils
import com.app.flowlauncher.databinding.AddMoreWidgetLayoutBinding
import com.app.flowlauncher.databinding.AppWidgetLayoutBinding
import com.app.flowlauncher.databinding.CalenderWidgetLayoutBinding
import com.app.flowlauncher.databinding.DateTimeWidgetLayoutBinding
import com.app.flowlauncher.databinding.HeaderTextLayoutBinding
import com.app.flowlauncher.databinding.ScreentimeWidgetLayoutBinding
import com.app.flowlauncher.databinding.YearlyGridWidgetLayoutBinding
import com.app.flowlauncher.habitTracker.GridWidgetAdapter
import com.app.flowlauncher.habitTracker.Habit
import com.app.flowlauncher.habitTracker.HabitManager
import com.app.flowlauncher.habitTracker.HabitTrackerHomeActivity
import com.app.flowlauncher.widgets.WidgetModel
import com.app.flowlauncher.widgets.WidgetsService
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

/**
 * feedsItems is changed in place by setData, so a caller holding the same list sees those changes.
 * The function parameters carry clicks, drag starts and task deletions back to the owner, and
 * holders call them with their current adapterPosition.
 */
class MyFeedsAdapter(
    var feedsItems: MutableList<MyFeedsItem>,
    var applicationContext: Context,
    val widgetHost: WidgetHost,
    private val settingsClicked: () -> Unit,
    private val widgetSettingsClicked: (WidgetModel, Int) -> Unit,
    private val addWidgetsClicked: () -> Unit,
    private val startDrag: (RecyclerView.ViewHolder) -> Unit,
    private val onEventClicked: (String) -> Unit,
    private val onCalClicked: () -> Unit,
    private val dateTimeWidgetClicked: () -> Unit,
    private val addClicked: () -> Unit,
    private val todoClicked: (Todo, Int) -> Unit,
    private val todoDeleted: (Int) -> Unit,
    private val todoLongClick: (Todo, Int) -> Unit,
    private val screenTimeClicked: () -> Unit
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * The diff is calculated while feedsItems still holds the old contents, and dispatched only
     * after the list is replaced. That order makes the insert, remove and change notifications
     * line up with what getItemCount and onBindViewHolder now return.
     */
    fun setData(newList: List<MyFeedsItem>) {
        val diffCallback = FeedsDiffCallback(feedsItems.toList(), newList.toList())
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        feedsItems.clear()
        feedsItems.addAll(newList)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Created in DateWidgetViewHolder.bind and replaced on every bind of a Tasks card, so it
     * always refers to the adapter of the card that was bound last. Until a Tasks card has bound
     * once, updateTodos skips it.
     */
    private lateinit var todoAdapter: TodoAdapter

    /**
     * Each view type matches exactly one MyFeedsItem kind in getItemViewType, and the Tasks card
     * uses VIEW_TYPE_DATE. The payload strings are only recognised when they are the first payload
     * of a partial bind.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_APP_WIDGET = 1
        private const val VIEW_TYPE_FOOTER = 2
        private const val VIEW_TYPE_CALENDAR = 3
        private const val VIEW_TYPE_DATE = 4
        private const val VIEW_TYPE_SCREENTIME = 5
        private const val VIEW_TYPE_HABIT_TRACKER = 6
        const val POSITION_UPDATED = "pos_updated"
        const val PAYLOAD_SHOW_DRAG = "payload_show_drag"
        const val PAYLOAD_UPDATE_VIEW = "update_view"
    }

    /**
     * Shown as given in the screen-time card. It stays empty until totalScreenTime is called.
     */
    private var mTotalScreenTime = ""
    /**
     * Pairs of app name and usage duration. The duration is passed to Constants.formatTotalTime,
     * and only list sizes 1 to 3 are shown.
     */
    private var topThreeUsedApps: MutableList<Pair<String, Long>> = mutableListOf()
    /**
     * The same list object is handed to every MeetingsWidgetAdapter that a calendar bind creates,
     * and updateMeetings replaces its contents in place.
     */
    private val meetingsList: MutableList<MeetingModel> = mutableListOf()
    private var habitList: MutableList<Habit> = ArrayList()
    /**
     * The sign picks the arrow icon and the absolute value is shown. For example, -12 shows "12%
     * from yesterday" with the down arrow.
     */
    private var percentageImprovement = 0
    var onWidgetViewScrollListener: OnWidgetViewScrollListener? = null
    /**
     * Holds the id of the widget whose resize and drag handles are showing, or -1 when none is
     * showing. Both resizable holders read and write it.
     */
    var resizingWidgetId = -1

    interface OnWidgetViewScrollListener {
        fun onWidgetViewScroll(isScrollable: Boolean)
    }


    /**
     * Notifies each screen-time position without a payload, so a full bind reads the new value. If
     * no screen-time card exists, the value is only stored.
     */
    fun totalScreenTime(time: String) {
        mTotalScreenTime = time
        for ((index, item) in feedsItems.withIndex()) {
            if (item is MyFeedsItem.ScreenTimeFlowWidget) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * The entries are copied into the adapter's own list, so clearing or changing the caller's
     * list later does not change what the card shows.
     */
    fun setTopThreeSortedApps(apps: List<Pair<String, Long>>) {
        topThreeUsedApps.clear()
        topThreeUsedApps.addAll(apps)
        for ((index, item) in feedsItems.withIndex()) {
            if (item is MyFeedsItem.ScreenTimeFlowWidget) {
                notifyItemChanged(index)
            }
        }

    }

    fun setTotalPercentageImprovement(percentage: Int) {
        percentageImprovement = percentage
        for ((index, item) in feedsItems.withIndex()) {
            if (item is MyFeedsItem.ScreenTimeFlowWidget) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Only calendar cards are rebound, and each one builds a fresh meetings adapter over
     * meetingsList.
     */
    fun updateMeetings(meetings: List<MeetingModel>) {
        meetingsList.clear()
        meetingsList.addAll(meetings)
        for ((index, item) in feedsItems.withIndex()) {
            if (item is MyFeedsItem.CalendarFlowWidget) {
                notifyItemChanged(index)
            }
        }
    }

    fun updateTodos(list: List<Todo>) {
        if (this::todoAdapter.isInitialized) {
            todoAdapter.setTodos(list)
            for ((index, item) in feedsItems.withIndex()) {
                if (item is MyFeedsItem.TodoFlowWidget) {
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Stores the list reference itself. Habit cards look up their habit by id from it when they
     * rebind.
     */
    fun setHabitList(list: List<Habit>) {
        habitList = list as MutableList<Habit>
        feedsItems.forEachIndexed { index, feedItem ->
            if(feedItem is MyFeedsItem.HabitTrackerWidget) {
                notifyItemChanged(index)
            }
        }
    }


    /**
     * Each type inflates its own binding without attaching it to the parent, because RecyclerView
     * attaches the item view itself. A view type outside 0 to 6 throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val binding = HeaderTextLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                HeaderViewHolder(binding)
            }

            VIEW_TYPE_APP_WIDGET -> {
                val binding = AppWidgetLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                AppWidgetViewHolder(binding)
            }

            VIEW_TYPE_FOOTER -> {
                val binding = AddMoreWidgetLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                FooterViewHolder(binding)
            }

            VIEW_TYPE_CALENDAR -> {
                val binding = CalenderWidgetLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                CalenderWidgetViewHolder(binding)
            }

            VIEW_TYPE_DATE -> {
                val binding = DateTimeWidgetLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                DateWidgetViewHolder(binding)
            }

            VIEW_TYPE_SCREENTIME -> {
                val binding = ScreentimeWidgetLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ScreenTimeWidgetViewHolder(binding)
            }

            VIEW_TYPE_HABIT_TRACKER -> {
                val binding = YearlyGridWidgetLayoutBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                HabitTrackerWidgetViewHolder(binding)
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * Left-pads to two digits for the clock: 5 becomes "05" and 12 stays "12".
     */
    fun pad(input: Int): String {
        return if (input < 10) "0$input" else input.toString()
    }

    /**
     * Each cast depends on getItemViewType having mapped this item to the same holder class. A
     * mismatch throws ClassCastException.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val item = feedsItems[position]) {
            is MyFeedsItem.Header -> (holder as HeaderViewHolder).bind()
            is MyFeedsItem.AppWidget -> (holder as AppWidgetViewHolder).bind(
                item.appWidgetProviderInfo,
                item.widgetId
            )

            is MyFeedsItem.Footer -> (holder as FooterViewHolder).bind()
            is MyFeedsItem.CalendarFlowWidget -> (holder as CalenderWidgetViewHolder).bind()
            is MyFeedsItem.TodoFlowWidget -> (holder as DateWidgetViewHolder).bind()
            is MyFeedsItem.ScreenTimeFlowWidget -> (holder as ScreenTimeWidgetViewHolder).bind()
            is MyFeedsItem.HabitTrackerWidget -> (holder as HabitTrackerWidgetViewHolder).bind(item.widgetId, item.habitId)
        }
    }

    /**
     * Only the first payload is looked at, and only when it is a String. Anything else falls
     * through to the default handling, which performs a full bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty() && payloads[0] is String) {
            when (payloads[0]) {
                // Hides the handles after a move. Any item that is not one of the four built-in
                // cards is treated as an app widget holder, and app widget and habit holders also
                // clear resizingWidgetId through hideDragButton.
                POSITION_UPDATED -> {
                    val item = feedsItems[position]
                    if (item is MyFeedsItem.CalendarFlowWidget) {
                        (holder as CalenderWidgetViewHolder).hideDrag()
                    } else if (item is MyFeedsItem.ScreenTimeFlowWidget){
                        (holder as ScreenTimeWidgetViewHolder).hideDrag()
                    } else if (item is MyFeedsItem.TodoFlowWidget) {
                        (holder as DateWidgetViewHolder).hideDrag()
                    } else if (item is MyFeedsItem.HabitTrackerWidget) {
                        (holder as HabitTrackerWidgetViewHolder).hideDragButton()
                    } else {
                        (holder as AppWidgetViewHolder).hideDragButton()
                    }
                }

                // Calendar and screen-time cards are matched by kind. Every other item goes to the
                // Tasks holder.
                PAYLOAD_SHOW_DRAG -> {
                    val item = feedsItems[position]
                    if (item is MyFeedsItem.CalendarFlowWidget) {
                        (holder as CalenderWidgetViewHolder).showDrag()
                    } else if (item is MyFeedsItem.ScreenTimeFlowWidget){
                        (holder as ScreenTimeWidgetViewHolder).showDrag()
                    } else {
                        (holder as DateWidgetViewHolder).showDrag()
                    }
                }

                // The holder is chosen by the value of resizingWidgetId, not by the item kind at
                // this position. That value equals WidgetsService.HABIT_TRACKER_WIDGET_ID only for
                // the habit card.
                PAYLOAD_UPDATE_VIEW -> {
                    if(resizingWidgetId == WidgetsService.HABIT_TRACKER_WIDGET_ID){
                        (holder as HabitTrackerWidgetViewHolder).showResizeHandle(resizingWidgetId)
                    } else {
                        (holder as AppWidgetViewHolder).showResizeHandle(resizingWidgetId)
                    }
                }

                else -> super.onBindViewHolder(holder, position, payloads)
            }
        } else {
            // With no payload, the default partial bind calls the two-argument onBindViewHolder,
            // so the card is bound in full.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * The when has no else branch, so it must cover every MyFeedsItem subtype. Adding a new
     * subtype stops compiling here until it is given a view type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (feedsItems[position]) {
            is MyFeedsItem.Header -> VIEW_TYPE_HEADER
            is MyFeedsItem.AppWidget -> VIEW_TYPE_APP_WIDGET
            is MyFeedsItem.Footer -> VIEW_TYPE_FOOTER
            is MyFeedsItem.CalendarFlowWidget -> VIEW_TYPE_CALENDAR
            is MyFeedsItem.TodoFlowWidget -> VIEW_TYPE_DATE
            is MyFeedsItem.ScreenTimeFlowWidget -> VIEW_TYPE_SCREENTIME
            is MyFeedsItem.HabitTrackerWidget -> VIEW_TYPE_HABIT_TRACKER
        }
    }


    override fun getItemCount() = feedsItems.size

    /**
     * bind adds a new host view to widgetContainer each time, so clearing the container when the
     * holder is recycled keeps a reused holder from showing two widgets.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        if (holder is AppWidgetViewHolder) {
            holder.unbind()
        }
        super.onViewRecycled(holder)
    }

    inner class HeaderViewHolder(private val binding: HeaderTextLayoutBinding) :
        ViewHolder(binding.root) {
        fun bind() {
            // Shows fixed text and always shows the settings icon.
            binding.header.text = "My Feeds"
            binding.settingsIv.visibility = View.VISIBLE
            binding.settingsIv.setOnClickListener { settingsClicked() }
        }
    }

    /**
     * Holds one hosted app widget. It keeps its own resize gesture state, but records which widget
     * is being resized in the adapter-wide resizingWidgetId.
     */
    inner class AppWidgetViewHolder(private val binding: AppWidgetLayoutBinding) :
        ViewHolder(binding.root) {
        private var appWidgetHostView: WidgetView? = null
        /**
         * Stores a height for each widget id, written when a resize ends and read on the next
         * bind.
         */
        private val sharedPreferencesHelper = SharedPreferencesHelper(applicationContext)
        private var isResizing = false
        private var initialTouchX = 0f
        private var initialTouchY = 0f
        private var initialWidth = 0
        private var initialHeight = 0

        /**
         * Reached from the PAYLOAD_UPDATE_VIEW branch with resizingWidgetId itself as the
         * argument, so on that path the comparison always takes the visible branch.
         */
        fun showResizeHandle(widgetId: Int) {
            if (resizingWidgetId == widgetId) {
                binding.resizeGroup.visibility = View.VISIBLE
                binding.dragHandle.visibility = View.VISIBLE
            } else {
                binding.resizeGroup.visibility = View.GONE
                binding.dragHandle.visibility = View.GONE
            }
        }

        /**
         * Clears the shared resizingWidgetId as well, so after a move no card binds with its
         * handles visible.
         */
        fun hideDragButton() {
            resizingWidgetId = -1
            binding.resizeGroup.visibility = View.GONE
            binding.dragHandle.visibility = View.GONE
        }

        /**
         * A new host view is created on every bind. When createView returns null, only the handle
         * visibility and the name click are set up.
         */
        fun bind(appWidgetProviderInfo: AppWidgetProviderInfo, widgetId: Int) {
            appWidgetHostView =
                widgetHost.createView(applicationContext, widgetId, appWidgetProviderInfo) as WidgetView?
            if(resizingWidgetId == widgetId) {
                binding.resizeGroup.visibility = View.VISIBLE
                binding.dragHandle.visibility = View.VISIBLE
            } else {
                binding.resizeGroup.visibility = View.GONE
                binding.dragHandle.visibility = View.GONE
            }
            // Reads adapterPosition when the tap happens, not when the card is bound, so it stays
            // correct after the card is moved.
            binding.widgetNameTv.setOnClickListener {
                widgetSettingsClicked(WidgetModel(widgetId), adapterPosition)
            }

            appWidgetHostView?.let { hostView ->
                binding.widgetContainer.addView(hostView)
                // Uses the height saved by an earlier resize, or the provider's minHeight if this
                // widget was never resized.
                val height = sharedPreferencesHelper.getWidgetHeight(widgetId)
                    ?: appWidgetProviderInfo.minHeight
                binding.widgetContainer.layoutParams.height = height
                binding.widgetContainer.requestLayout()

                val resizeHandle = binding.resizeHandle
                // Prefers the label of the app that provides the widget. If that package cannot be
                // found, it falls back to the widget's own label.
                val widgetName = try {
                    val applicationInfo =
                        applicationContext.packageManager.getApplicationInfo(
                            appWidgetProviderInfo.provider.packageName, 0
                        )
                    applicationContext.packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: PackageManager.NameNotFoundException) {
                    appWidgetProviderInfo.loadLabel(applicationContext.packageManager)
                }
                binding.widgetNameTv.text = widgetName

                // Always returns true, so this view consumes the whole gesture and receives the
                // MOVE and UP events after DOWN.
                resizeHandle.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Stops the parent RecyclerView from taking the gesture over as a
                            // scroll while the user drags the handle.
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            isResizing = true
                            resizingWidgetId = widgetId
                            // Raw coordinates are screen-relative, so they do not shift while the
                            // container resizes under the finger. The start size is measured from
                            // the laid-out container.
                            initialTouchX = event.rawX
                            initialTouchY = event.rawY
                            initialWidth = binding.widgetContainer.width
                            initialHeight = binding.widgetContainer.height
                        }

                        // Height follows the vertical drag distance. For example, a start height
                        // of 400 with DOWN at rawY 1000 and MOVE at 1150 gives 550. Moving up to
                        // rawY 700 gives 100, which is ignored if minHeight is 110, so the last
                        // accepted height stays.
                        MotionEvent.ACTION_MOVE -> {
                            if (isResizing) {
                                v.parent.requestDisallowInterceptTouchEvent(true)
                                val newWidth =
                                    (initialWidth + (event.rawX - initialTouchX)).toInt()
                                val newHeight =
                                    (initialHeight + (event.rawY - initialTouchY)).toInt()

                                // Never shrink below the provider's minimum height
                                if (newHeight >= appWidgetProviderInfo.minHeight) {
                                    binding.widgetContainer.layoutParams.height = newHeight
                                    binding.widgetContainer.requestLayout()
                                }
                            }
                        }

                        // Saves the final layout height, clears the shared resize id, lets the
                        // parent intercept touches again, and rebinds the card so its handles are
                        // hidden.
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> {
                            if (isResizing) {
                                binding.resizeGroup.visibility = View.GONE
                                sharedPreferencesHelper.setWidgetHeight(
                                    widgetId,
                                    binding.widgetContainer.layoutParams.height
                                )

                                isResizing = false
                                resizingWidgetId = -1
                                v.parent.requestDisallowInterceptTouchEvent(false)
                                notifyItemChanged(adapterPosition)
                            }
                        }
                    }
                    true
                }

                // DOWN hands this holder to the owner to start a drag, and UP hides the handle.
                binding.dragHandle.setOnTouchListener { view, event ->
                    if (event.action == ACTION_DOWN) {
                        startDrag.invoke(this)
                    }
                    if (event.action == ACTION_UP) {
                        binding.dragHandle.visibility = View.GONE
                    }
                    true
                }
            }
        }

        /**
         * Clears the container and drops the host view reference.
         */
        fun unbind() {
            appWidgetHostView = null
            binding.widgetContainer.removeAllViews()
        }
    }

    inner class FooterViewHolder(private val binding: AddMoreWidgetLayoutBinding) :
        ViewHolder(binding.root) {
        fun bind() {
            binding.addWidgets.setOnClickListener { addWidgetsClicked() }
        }
    }

    /**
     * Events card. Its list comes from the shared meetingsList, and taps are forwarded to the
     * owner.
     */
    inner class CalenderWidgetViewHolder(private val binding: CalenderWidgetLayoutBinding) :
        ViewHolder(binding.root) {
        fun showDrag() {
            binding.dragHandle.visibility = View.VISIBLE
        }

        fun hideDrag() {
            binding.dragHandle.visibility = View.GONE
        }

        fun bind() {

            // A new adapter is built on every bind over the shared meetingsList, so a rebind after
            // updateMeetings picks up the new entries.
            val calendarMeetingAdapter =
                MeetingsWidgetAdapter(meetingsList) { onEventClicked(it) }
            binding.meetingsRecycler.adapter = calendarMeetingAdapter

            // Shows the "no items" text instead of the list when there are no meetings.
            if(meetingsList.isEmpty()) {
                binding.meetingsRecycler.visibility = View.GONE
                binding.noItemsText.visibility = View.VISIBLE
            } else {
                binding.meetingsRecycler.visibility = View.VISIBLE
                binding.noItemsText.visibility = View.GONE
            }
            binding.rootLayout.setOnClickListener {
                onCalClicked()
            }
            binding.widgetNameTv.text = "Events"
            binding.widgetNameTv.setOnClickListener {
                widgetSettingsClicked(WidgetModel(WidgetsService.EVENTS_WIDGET_ID), adapterPosition)
            }

            // Consumes every touch on the handle. Only DOWN starts the drag.
            binding.dragHandle.setOnTouchListener { view, event ->
                if (event.action == ACTION_DOWN) {
                    startDrag.invoke(this)
                }
                true
            }

            // Removed first, so rebinding the card does not add the same listener again.
            binding.meetingsRecycler.removeOnItemTouchListener(Utils.mScrollTouchListener)
            binding.meetingsRecycler.addOnItemTouchListener(Utils.mScrollTouchListener)

            // The first three letters of the upper-case weekday name, for example MONDAY becomes
            // "MON".
            val day = LocalDate.now().dayOfWeek.name.substring(0, 3)
            binding.weekdayText.text = day
            binding.dateText.text = LocalDate.now().dayOfMonth.toString()
        }
    }

    /**
     * Tasks card: a clock and date, plus today's task list with add, tap, long-press and
     * swipe-to-delete.
     */
    inner class DateWidgetViewHolder(private val binding: DateTimeWidgetLayoutBinding) :
        ViewHolder(binding.root) {
        /**
         * Kept between binds so that the next bind can detach it.
         */
        private var swipeHelper: ItemTouchHelper? = null

        fun showDrag() {
            binding.dragHandle.visibility = View.VISIBLE
        }

        fun hideDrag() {
            binding.dragHandle.visibility = View.GONE
        }

        fun bind() {
            binding.widgetNameTv.text = "Tasks"
            binding.widgetNameTv.setOnClickListener {
                widgetSettingsClicked(WidgetModel(WidgetsService.TODO_WIDGET_ID), adapterPosition)
            }

            binding.dragHandle.setOnTouchListener { view, event ->
                if (event.action == ACTION_DOWN) {
                    startDrag.invoke(this)
                }
                true
            }
            val calendar = Calendar.getInstance()
            // 24-hour clock: 14:05 shows as "14:05" and half past noon as "12:30".
            binding.timeText.text =
                "${pad(calendar.get(Calendar.HOUR_OF_DAY))}:${pad(calendar.get(Calendar.MINUTE))}"
            // The enum name lower-cased and then capitalised, for example "MONDAY" becomes
            // "Monday". The date line below reads like "5 March".
            binding.weekdayText.text =
                LocalDate.now().dayOfWeek.name.lowercase().capitalize()
            binding.dateText.text =
                LocalDate.now().dayOfMonth.toString() + " " +
                        LocalDate.now().month.toString().lowercase().capitalize()
            binding.yearText.text = LocalDate.now().year.toString()
            binding.dateTimeCard.setOnClickListener { dateTimeWidgetClicked() }
            binding.todoAddBtn.setOnClickListener { addClicked() }
            binding.todoListRecycler.removeOnItemTouchListener(Utils.mScrollTouchListener)
            binding.todoListRecycler.addOnItemTouchListener(Utils.mScrollTouchListener)
            // Whether the list or the "no items" text shows depends on today's tasks stored in
            // preferences, not on the list given to updateTodos.
            if(SharedPreferencesHelper(binding.root.context).getTodayTodoList().isEmpty()) {
                binding.todoListRecycler.visibility = View.GONE
                binding.noItemsText.visibility = View.VISIBLE
            } else {
                binding.todoListRecycler.visibility = View.VISIBLE
                binding.noItemsText.visibility = View.GONE
            }
            todoAdapter = TodoAdapter(
                SharedPreferencesHelper(binding.root.context).getTodayTodoList().size,
                { todo, position -> todoClicked(todo, position) },
                { todo, position -> todoLongClick(todo, position) }
            )
            binding.todoListRecycler.adapter = todoAdapter
            val prefs = SharedPreferencesHelper(binding.root.context)
            // Shows the first-use hint only when there are tasks and the shown flag is not yet
            // set. The flag is saved only when the 5000 ms delay ends, so a rebind within that
            // time posts another hide.
            if(prefs.getTodayTodoList().isNotEmpty() && !prefs.getTodoFtuxShown()) {
                binding.todoFtuxGroup.visibility = View.VISIBLE
                // The no-argument Handler posts to the looper of the calling thread, here the
                // thread running bind.
                Handler().postDelayed({
                    binding.todoFtuxGroup.visibility = View.GONE
                    prefs.setTodoFtuxShown()
                }, 5000)
            }
            // Swiping a task away removes it
            val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                // The drag direction flags are 0 and this returns false, so tasks cannot be
                // reordered, only swiped.
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: ViewHolder,
                    target: ViewHolder
                ): Boolean = false

                // Only reports the swiped position to the owner. Removing the task and refreshing
                // the list is up to the owner.
                override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                    todoDeleted(viewHolder.adapterPosition)
                }
            }
            // The previous bind's helper is detached, so only one swipe helper works on the list.
            swipeHelper?.attachToRecyclerView(null)
            val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
            itemTouchHelper.attachToRecyclerView(binding.todoListRecycler)
            swipeHelper = itemTouchHelper
        }
    }

    /**
     * Screen-time card. It shows the total, the change from yesterday and up to three top apps,
     * all read from adapter fields.
     */
    inner class ScreenTimeWidgetViewHolder(private val binding: ScreentimeWidgetLayoutBinding) : ViewHolder(binding.root) {
        fun showDrag() {
            binding.dragHandle.visibility = View.VISIBLE
        }

        fun hideDrag() {
            binding.dragHandle.visibility = View.GONE
        }

        fun bind() {
            binding.root.setOnClickListener {
                screenTimeClicked()
            }
            binding.widgetNameTv.text = "Screen Time"
            binding.widgetNameTv.setOnClickListener { widgetSettingsClicked(WidgetModel(WidgetsService.SCREEN_TIME_WIDGET_ID), adapterPosition) }
            binding.dragHandle.setOnTouchListener { view, event ->
                if (event.action == ACTION_DOWN) {
                    startDrag.invoke(this)
                }
                true
            }

            binding.screentimeText.text = mTotalScreenTime
            binding.screenTimeDifferenceText.text =
                "${Math.abs(percentageImprovement)}% from yesterday"
            // An improvement of 0 or less shows the down arrow. Only a positive value shows the up
            // arrow.
            val drawable = if (percentageImprovement > 0) R.drawable.ic_arrow_up_light else R.drawable.ic_arrow_down_light
            binding.screenTimeDifferenceText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable,0,0,0)

            // Only sizes 1 to 3 change the rows, and each shows again the rows it fills. An empty
            // list or a longer one leaves them as they were.
            when (topThreeUsedApps.size) {
                1 -> {
                    binding.app2Card.visibility = View.GONE
                    binding.app3Card.visibility = View.GONE

                    binding.appName1.text = topThreeUsedApps[0].first
                    binding.duration1.text =
                        Constants.formatTotalTime(0, topThreeUsedApps[0].second, false)
                }

                2 -> {
                    binding.app2Card.visibility = View.VISIBLE
                    binding.app3Card.visibility = View.GONE
                    binding.appName1.text = topThreeUsedApps[0].first
                    binding.appName2.text = topThreeUsedApps[1].first

                    binding.duration1.text =
                        Constants.formatTotalTime(0, topThreeUsedApps[0].second, false)
                    binding.duration2.text =
                        Constants.formatTotalTime(0, topThreeUsedApps[1].second, false)
                }

                3 -> {
                    binding.app2Card.visibility = View.VISIBLE
                    binding.app3Card.visibility = View.VISIBLE
                    binding.appName1.text = topThreeUsedApps[0].first
                    binding.appName2.text = topThreeUsedApps[1].first
                    binding.appName3.text = topThreeUsedApps[2].first

                    binding.duration1.text =
                        Constants.formatTotalTime(0, topThreeUsedApps[0].second, false)
                    binding.duration2.text =
                        Constants.formatTotalTime(0, topThreeUsedApps[1].second, false)
                    binding.duration3.text =
                        Constants.formatTotalTime(0, topThreeUsedApps[2].second, false)
                }
            }
        }

    }

    /**
     * Habit card. It resizes like an app widget card, but works on widgetBackground and accepts
     * any positive height.
     */
    inner class HabitTrackerWidgetViewHolder(private val binding: YearlyGridWidgetLayoutBinding) : ViewHolder(binding.root){
        private val sharedPreferencesHelper = SharedPreferencesHelper(applicationContext)
        private var isResizing = false
        private var initialTouchX = 0f
        private var initialTouchY = 0f
        private var initialWidth = 0
        private var initialHeight = 0

        fun showResizeHandle(widgetId: Int) {
            if (resizingWidgetId == widgetId) {
                binding.resizeGroup.visibility = View.VISIBLE
                binding.dragHandle.visibility = View.VISIBLE
            } else {
                binding.resizeGroup.visibility = View.GONE
                binding.dragHandle.visibility = View.GONE
            }
        }

        fun hideDragButton() {
            resizingWidgetId = -1
            binding.resizeGroup.visibility = View.GONE
            binding.dragHandle.visibility = View.GONE
        }

        /**
         * widgetId keys the saved height and the resize state, and habitId selects the habit,
         * theme and icon.
         */
        fun bind(widgetId: Int, habitId: Long){

            binding.widgetNameTv.text = "Habit Tracker"
            binding.dragHandle.setOnTouchListener { view, event ->
                if (event.action == ACTION_DOWN) {
                    startDrag.invoke(this)
                }
                true
            }
            binding.widgetNameTv.setOnClickListener {
                widgetSettingsClicked(WidgetModel(WidgetsService.HABIT_TRACKER_WIDGET_ID, habitId = habitId), adapterPosition)
            }
            if(resizingWidgetId == widgetId) {
                binding.resizeGroup.visibility = View.VISIBLE
                binding.dragHandle.visibility = View.VISIBLE
            } else {
                binding.resizeGroup.visibility = View.GONE
                binding.dragHandle.visibility = View.GONE
            }
            // If no habit matches, the name and both icons end up empty, and the grid gets no
            // completed dates.
            val habit = habitList.firstOrNull { it.id == habitId }
            binding.habitName.text = habit?.name
            // The theme and category are looked up by the habit's ids. A missing habit leaves both
            // null.
            val theme = HabitManager.themes.firstOrNull { it.id == habit?.themeId }
            val habitCategory = HabitManager.habitCategories.firstOrNull { it.id == habit?.habitCategoryId }
            val backgroundTintedDrawable = theme?.iconBgTint?.let {
                Utils.getTintedDrawable(binding.root.context, R.drawable.squicircle,
                    it
                )
            }
            binding.iconBg.setImageBitmap(backgroundTintedDrawable?.toBitmap())
            val iconTintedDrawable = theme?.iconTint?.let {
                habitCategory?.icon?.let { icon ->
                    Utils.getTintedDrawable(binding.root.context,
                        icon,
                        it
                    )
                }
            }
            binding.iconIv.setImageBitmap( iconTintedDrawable?.toBitmap())
            // The outline tint is applied only on API 31 and later and only when the theme has an
            // outline colour. Otherwise the tint is left as it was.
            if ((theme?.widgetOutlineColor) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val outlineStateList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            binding.root.context,
                            theme.widgetOutlineColor
                        )
                    )
                    binding.widgetBackground.setBackgroundTintList(outlineStateList)
                }
            }

            // Tapping a grid cell or the card itself opens the habit tracker screen.
            binding.yearlyGrid.setOnItemClickListener { parent, view, position, id ->
                binding.root.context.startActivity(Intent(parent.context, HabitTrackerHomeActivity::class.java))
            }
            binding.widgetParent.setOnClickListener {
                binding.root.context.startActivity(Intent(it.context, HabitTrackerHomeActivity::class.java))
            }
            // Falls back to the green checked and unchecked colours when no theme matched.
            binding.yearlyGrid.adapter = GridWidgetAdapter(binding.root.context,
                habit?.completedDates ?: emptyList(),
                theme?.widgetCheckedColor ?: R.color.green_checked,
                theme?.widgetUncheckedColor ?: R.color.green_unchecked,
                habitId )

            // Applies a height only if one was saved. Unlike the app widget card, there is no
            // minimum-height fallback.
            val height = sharedPreferencesHelper.getWidgetHeight(widgetId)
            height?.let { binding.widgetBackground.layoutParams.height = it }
            // setOnTouchListener replaces the listener set earlier in this bind, so this one is
            // the one in effect: it also hides the handle on UP.
            binding.dragHandle.setOnTouchListener { view, event ->
                if (event.action == ACTION_DOWN) {
                    startDrag.invoke(this)
                }
                if (event.action == ACTION_UP) {
                    binding.dragHandle.visibility = View.GONE
                }
                true
            }
            // Same gesture as the app widget resize. Returning true keeps MOVE and UP coming to
            // this view.
            binding.resizeHandle.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        isResizing = true
                        resizingWidgetId = widgetId
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        initialWidth = binding.widgetBackground.width
                        initialHeight = binding.widgetBackground.height
                    }

                    // For example, a start height of 300 with DOWN at rawY 900 and MOVE at 700
                    // gives 100 and is applied. A MOVE at 600 gives 0 and is skipped.
                    MotionEvent.ACTION_MOVE -> {
                        if (isResizing) {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            val newWidth =
                                (initialWidth + (event.rawX - initialTouchX)).toInt()
                            val newHeight =
                                (initialHeight + (event.rawY - initialTouchY)).toInt()

                            // Never collapse the card to zero or a negative height
                            if (newHeight > 0) {
                                binding.widgetBackground.layoutParams.height = newHeight
                                binding.widgetBackground.requestLayout()
                            }
                        }
                    }

                    // Saves the height under widgetId, clears the shared resize id, and rebinds
                    // the card to hide its handles.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        if (isResizing) {
                            binding.resizeGroup.visibility = View.GONE
                            sharedPreferencesHelper.setWidgetHeight(
                                widgetId,
                                binding.widgetBackground.layoutParams.height
                            )

                            isResizing = false
                            resizingWidgetId = -1
                            v.parent.requestDisallowInterceptTouchEvent(false)
                            notifyItemChanged(adapterPosition)
                        }
                    }
                }
                true
            }
        }

    }

    fun update(position: Int) {
        todoAdapter.notifyItemChanged(position + 1)
    }

}
