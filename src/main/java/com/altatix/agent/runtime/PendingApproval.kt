package com.altatix.agent.runtime

import com.altatix.client.response.AgentApprovalResponse

/**
 * A request waiting on the user: what it wants to do, and the way to answer it.
 */
class PendingApproval(
  val approval: AgentApprovalResponse,
  val respond: (Decision) -> Unit,
)
