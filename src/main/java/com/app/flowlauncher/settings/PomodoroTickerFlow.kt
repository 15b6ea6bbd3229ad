package com.app.flowlauncher.settings

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Body for flow {}: waits initialDelay, then emits Unit every period until cancelled.
fun PomodoroTickerFlow(initialDelay: Long, period: Long): suspend FlowCollector<Unit>.() -> Unit = {
    delay(initialDelay)
    while (true) {
        emit(Unit)
        delay(period)
    }
}
