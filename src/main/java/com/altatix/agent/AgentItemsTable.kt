/*
 * Maps the agent_items table through Exposed, one row per item holding its text, turn and seq.
 */
package com.altatix.agent

import org.jetbrains.exposed.v1.core.Table

object AgentItemsTable : Table("agent_items") {
    val sessionId = varchar("session_id", 40).index()
    val id = varchar("id", 200)
    val turnId = varchar("turn_id", 40)
    val seq = long("seq")
    val item = text("item")

    /**
     * The composite key makes an item id unique only within its session.
     */
    override val primaryKey = PrimaryKey(sessionId, id)
}
