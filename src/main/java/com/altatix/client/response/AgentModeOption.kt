package com.altatix.client.response

/** A permission mode an agent offers. */
data class AgentModeOption(
    val id: String,
    val label: String,
    val description: String? = null,
    val dangerous: Boolean = false,
)
