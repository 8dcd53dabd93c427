/*
 * Process-wide holder shared by the service and the UI. It offers a read-only view of the mutable
 * monitor state flow, a session gate, a cover callback and visibility flags.
 */
package com.ellemex.noonsai.service

import com.ellemex.noonsai.core.SessionGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MonitorRuntime {
    internal val mutable = MutableStateFlow(MonitorState())
    val state: StateFlow<MonitorState> = mutable.asStateFlow()
    val sessions = SessionGate()

    var coverPresented: ((Long) -> Unit)? = null

    var vibrationBlocked: Boolean = false
    var activityVisible: Boolean = false
    var settingsVisible: Boolean = false
}
