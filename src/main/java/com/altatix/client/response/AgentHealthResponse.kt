package com.altatix.client.response

/** Whether one agent can run here, and what to do when it cannot. */
data class AgentHealthResponse(
    val provider: String,
    val label: String,
    val status: String,
    val cli: String? = null,
    val version: String? = null,
    val problems: List<AgentProblem> = emptyList(),
    val running: Int = 0,
)
