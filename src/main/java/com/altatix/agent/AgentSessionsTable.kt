/*
 * Defines the Exposed mapping for stored agent sessions, keyed by a string id, with an index on
 * workspace.
 */
package com.altatix.agent

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Persisted agent-session metadata.
 */
object AgentSessionsTable : Table("agent_sessions") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024).index()
    val provider = varchar("provider", 20)
    val title = varchar("title", 200)
    val model = varchar("model", 120)
    val effort = varchar("effort", 20).nullable()
    val mode = varchar("mode", 40)
    val cliSessionId = varchar("cli_session_id", 80).nullable()
    val actualModel = varchar("actual_model", 120).nullable()
    val handoff = varchar("handoff", 40).nullable()
    /**
     * Usage is unbounded text, unlike the length-capped varchar columns.
     */
    val usage = text("usage").nullable()
    val origin = varchar("origin", 40).nullable()
    /**
     * Timestamps are plain long values, and the table does not fix their unit.
     */
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")

    override val primaryKey = PrimaryKey(id)
}
