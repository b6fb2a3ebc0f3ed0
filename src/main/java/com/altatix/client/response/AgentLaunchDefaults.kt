package com.altatix.client.response

/** An agent's built-in label, command and resume arguments. */
data class AgentLaunchDefaults(
    val label: String,
    val command: String,
    val resumeArgs: String,
)
