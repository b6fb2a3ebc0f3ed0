package com.altatix.client.response

/** How many sessions will restart their agent. */
data class AgentRestartResponse(
    val sessions: Int,
)
