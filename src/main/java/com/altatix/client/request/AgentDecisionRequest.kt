package com.altatix.client.request

/** An answer to an approval: allow, allow_session or deny, with answers to any questions. */
data class AgentDecisionRequest(
    val sessionId: String,
    val approvalId: String,
    val decision: String,
    val message: String? = null,
    val answers: Map<String, String> = emptyMap(),
    val mode: String? = null,
)
