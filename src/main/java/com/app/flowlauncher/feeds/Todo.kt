/*
 * An item in today's to-do list; a new item starts out not done.
 */
package com.app.flowlauncher.feeds

data class Todo(val text: String, val isDone: Boolean = false)
