package com.altatix.client.response

/** A session with its transcript and waiting approvals. */
data class AgentSessionDetailResponse(
    val session: AgentSessionResponse,
    val transcript: List<AgentItemResponse>,
    val pendingApprovals: List<AgentApprovalResponse> = emptyList(),
)
