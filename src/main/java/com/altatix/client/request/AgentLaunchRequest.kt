package com.altatix.client.request

/** How one agent is to be launched; a null field keeps the built-in value. */
data class AgentLaunchRequest(
    val provider: String,
    val label: String? = null,
    val command: String? = null,
    val resumeArgs: String? = null,
)
