package com.altatix.agent

import com.altatix.client.response.AgentUsageResponse

/**
 * A persisted agent session.
 *
 * Holds our own [id], the provider, the [cliSessionId] the CLI reported, and
 * the latest [usage].
 */
data class StoredSession(
    val id: String,
    val workspace: String,
    val provider: String,
    val title: String,
    val model: String,
    val effort: String?,
    val mode: String,
    val cliSessionId: String?,
    val actualModel: String?,
    val usage: AgentUsageResponse?,
    val createdAt: Long,
    val updatedAt: Long,
    /** Handoff summary carried by the session, if any. */
    val handoff: String? = null,
    /** Where this session was started from, if known. */
    val origin: String? = null,
)
