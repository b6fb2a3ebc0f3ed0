package com.altatix.client.response

/** One step of an agent's plan: pending, in_progress or completed. */
data class AgentTodo(
    val content: String,
    val status: String,
)
