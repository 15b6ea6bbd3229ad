package com.app.flowlauncher.feeds

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.TodoItemBinding

/**
 * Today's to-dos in the Tasks card. Until setTodos is called the rows are read from today's saved
 * list, which the card counted as `count`.
 */
class TodoAdapter(
    private val count: Int,
    private val onClick: (Todo, Int) -> Unit,
    private val onLongClick: (Todo, Int) -> Unit
) : RecyclerView.Adapter<TodoAdapter.ViewHolder>() {

    private var todos: List<Todo>? = null

    fun setTodos(list: List<Todo>) {
        todos = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = todos?.size ?: count

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(TodoItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Today's saved list is read once, not once a row.
        val list = todos ?: SharedPreferencesHelper(holder.itemView.context).getTodayTodoList().also { todos = it }
        holder.bind(list[position])
    }

    inner class ViewHolder(private val binding: TodoItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(todo: Todo) {
            binding.todoText.text = todo.text
            // Done to-dos are struck through.
            binding.todoText.paintFlags = if (todo.isDone) {
                binding.todoText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                binding.todoText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            binding.root.setOnClickListener { onClick(todo, adapterPosition) }
            binding.root.setOnLongClickListener {
                onLongClick(todo, adapterPosition)
                true
            }
        }
    }
}
