package com.altatix.client.response

/** How one agent is launched, where it was found, and what is wrong with its command. */
data class AgentLaunchResponse(
    val provider: String,
    val label: String,
    val command: String,
    val resumeArgs: String,
    val defaults: AgentLaunchDefaults,
    val path: String? = null,
    val problem: String? = null,
)
