package com.altatix.client.response

/** One file a step changed, with its diff lines. */
data class AgentChangeResponse(
    val path: String,
    val kind: String,
    val added: Int = 0,
    val removed: Int = 0,
    val diff: List<String> = emptyList(),
    val revertible: Boolean = false,
    val inside: Boolean = true,
    val reverted: Boolean = false,
)
