package com.altatix.agent.runtime

import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentUsageResponse

/**
 * Receives a runtime's output: the completed item, each streamed text delta, approvals, the status
 * line, usage, the started conversation, kept changes and mode changes.
 */
interface AgentSink {
    /**
     * modeChanged is the only member with a default, which does nothing. Every other callback must
     * be implemented by each sink.
     */
    fun item(item: AgentItemResponse)

    /** Streamed text as it arrives, so a consumer sees a reply grow instead of landing whole. */
    fun delta(itemId: String, field: String, text: String)

    /**
     * Hands over a change that waits for approval.
     */
    fun approval(pending: PendingApproval)

    fun status(text: String?)

    fun usage(usage: AgentUsageResponse)

    /** Reports the conversation and the model it started with. */
    fun started(cliSessionId: String?, model: String?)

    /**
     * Reports a change kept against [itemId].
     */
    fun kept(itemId: String, change: KeptChange)

    /** Announces a mode the agent switched to. */
    fun modeChanged(mode: String) {}
}
