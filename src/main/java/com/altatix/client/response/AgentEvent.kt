package com.altatix.client.response

/** One event of a turn, of [type] item, delta, approval, usage, status, session, error or done. */
data class AgentEvent(
    val type: String,
    val sessionId: String,
    val turnId: String,
    val item: AgentItemResponse? = null,
    val itemId: String? = null,
    val field: String? = null,
    val text: String? = null,
    val approval: AgentApprovalResponse? = null,
    val session: AgentSessionResponse? = null,
    val usage: AgentUsageResponse? = null,
    val error: ErrorResponse? = null,
)
