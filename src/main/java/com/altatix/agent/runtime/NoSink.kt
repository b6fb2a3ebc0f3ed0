package com.altatix.agent.runtime

import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentUsageResponse

/**
 * A sink that drops everything and denies approvals, for callers that have nobody to
 * answer them.
 */
object NoSink : AgentSink {
    override fun item(item: AgentItemResponse) = Unit

    override fun delta(itemId: String, field: String, text: String) = Unit

    /**
     * A request is answered at once with a denial, so it never stays waiting on a user who is not
     * there.
     */
    override fun approval(pending: PendingApproval) =
        pending.respond(Decision("deny", "nobody is there to answer"))

    override fun status(text: String?) = Unit

    override fun usage(usage: AgentUsageResponse) = Unit

    override fun started(cliSessionId: String?, model: String?) = Unit

    override fun kept(itemId: String, change: KeptChange) = Unit
}
