package com.altatix.client.response

/** A request the agent waits on: a command, an edit, a plan or a question. */
data class AgentApprovalResponse(
    val id: String,
    val sessionId: String,
    val turnId: String,
    val kind: String,
    val title: String,
    val itemId: String? = null,
    val toolCallId: String? = null,
    val source: String? = null,
    val tool: String? = null,
    val command: String? = null,
    val cwd: String? = null,
    val path: String? = null,
    val input: String? = null,
    val reason: String? = null,
    val quotedText: String? = null,
    val changes: List<AgentChangeResponse> = emptyList(),
    val questions: List<AgentQuestion> = emptyList(),
    /** Whether it can be allowed for the rest of the session. */
    val sessionAvailable: Boolean = true,
    val status: String = "pending",
)
