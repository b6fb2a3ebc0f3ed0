/*
 * Stores agent sessions and their transcript items in SQLite through Exposed, with every write
 * inside db.write and every read inside db.read. A session is one row keyed by id, and its usage
 * is kept as a JSON string: Json.write encodes it on create and update, and Json.mapper decodes it
 * in session(). Items belong to a session through sessionId and are ordered by a seq the caller
 * passes in. Callers can use maxSeq to pick the next seq before calling save. Deleting a session
 * also removes its items in the same write.
 */
package com.altatix.agent

import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentUsageResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

class AgentStore(private val db: SqliteDatabase) {

    fun create(session: StoredSession) = db.write {
        AgentSessionsTable.insert {
            it[id] = session.id
            it[workspace] = session.workspace
            it[provider] = session.provider
            it[title] = session.title
            it[model] = session.model
            it[effort] = session.effort
            it[mode] = session.mode
            it[cliSessionId] = session.cliSessionId
            it[actualModel] = session.actualModel
            it[usage] = session.usage?.let(Json::write)
            it[handoff] = session.handoff
            it[origin] = session.origin
            it[createdAt] = session.createdAt
            it[updatedAt] = session.updatedAt
        }
    }

    /**
     * Rewrites only the mutable columns, so workspace, provider, origin and createdAt keep the
     * values given to create. Returns the number of matched rows, where 0 means no session has
     * that id.
     */
    fun update(session: StoredSession): Int = db.write {
        AgentSessionsTable.update({ AgentSessionsTable.id eq session.id }) {
            it[title] = session.title
            it[model] = session.model
            it[effort] = session.effort
            it[mode] = session.mode
            it[cliSessionId] = session.cliSessionId
            it[actualModel] = session.actualModel
            it[usage] = session.usage?.let(Json::write)
            it[handoff] = session.handoff
            it[updatedAt] = session.updatedAt
        }
    }

    fun byId(id: String): StoredSession? = db.read {
        AgentSessionsTable.selectAll()
            .where { AgentSessionsTable.id eq id }
            .firstOrNull()
            ?.session()
    }

    /**
     * Returns the most recently updated sessions first, at most limit of them (100 by default).
     */
    fun list(workspace: String, limit: Int = 100): List<StoredSession> = db.read {
        AgentSessionsTable.selectAll()
            .where { AgentSessionsTable.workspace eq workspace }
            .orderBy(AgentSessionsTable.updatedAt, SortOrder.DESC)
            .limit(limit)
            .map { it.session() }
    }

    /**
     * All three columns must match, and firstOrNull takes one row without a defined order if
     * several rows match.
     */
    fun byCliSession(workspace: String, provider: String, cliSessionId: String): StoredSession? = db.read {
        AgentSessionsTable.selectAll()
            .where {
                AgentSessionsTable.workspace eq workspace and
                    (AgentSessionsTable.provider eq provider) and
                    (AgentSessionsTable.cliSessionId eq cliSessionId)
            }
            .firstOrNull()
            ?.session()
    }

    /**
     * Items are removed before the session row in the same write. The returned count comes only
     * from the session delete, so it is 0 when no session row had that id.
     */
    fun delete(id: String): Int = db.write {
        AgentItemsTable.deleteWhere { AgentItemsTable.sessionId eq id }
        AgentSessionsTable.deleteWhere { AgentSessionsTable.id eq id }
    }

    // Updates the item's JSON if it already exists (keeping its seq), otherwise inserts it.
    fun save(sessionId: String, seq: Long, item: AgentItemResponse) = db.write {
        val json = Json.write(item)
        val changed = AgentItemsTable.update({
            AgentItemsTable.sessionId eq sessionId and (AgentItemsTable.id eq item.id)
        }) { it[AgentItemsTable.item] = json }
        // The update matched no row, so the item is new and is inserted with the given seq and
        // turnId. For an existing item, seq and turnId stay unchanged: saving it with seq 7 when
        // it is stored at seq 3 leaves it at 3.
        if (changed == 0) {
            AgentItemsTable.insert {
                it[AgentItemsTable.sessionId] = sessionId
                it[AgentItemsTable.id] = item.id
                it[AgentItemsTable.turnId] = item.turnId
                it[AgentItemsTable.seq] = seq
                it[AgentItemsTable.item] = json
            }
        }
    }

    /**
     * Items are decoded from their stored JSON in ascending seq order, so an item that is saved
     * again keeps its first position.
     */
    fun items(sessionId: String): List<AgentItemResponse> = db.read {
        AgentItemsTable.selectAll()
            .where { AgentItemsTable.sessionId eq sessionId }
            .orderBy(AgentItemsTable.seq)
            .map { Json.mapper.readValue(it[AgentItemsTable.item], AgentItemResponse::class.java) }
    }

    /**
     * Returns the highest stored seq, or 0 when the session has no items. For stored seqs 1, 2 and
     * 5 it returns 5.
     */
    fun maxSeq(sessionId: String): Long = db.read {
        AgentItemsTable.selectAll()
            .where { AgentItemsTable.sessionId eq sessionId }
            .orderBy(AgentItemsTable.seq, SortOrder.DESC)
            .limit(1)
            .firstOrNull()
            ?.get(AgentItemsTable.seq)
            ?: 0L
    }

    /**
     * Builds a StoredSession from a row. A null usage column stays null, and otherwise the JSON is
     * parsed back into AgentUsageResponse.
     */
    private fun ResultRow.session() = StoredSession(
        id = get(AgentSessionsTable.id),
        workspace = get(AgentSessionsTable.workspace),
        provider = get(AgentSessionsTable.provider),
        title = get(AgentSessionsTable.title),
        model = get(AgentSessionsTable.model),
        effort = get(AgentSessionsTable.effort),
        mode = get(AgentSessionsTable.mode),
        cliSessionId = get(AgentSessionsTable.cliSessionId),
        actualModel = get(AgentSessionsTable.actualModel),
        usage = get(AgentSessionsTable.usage)?.let { Json.mapper.readValue(it, AgentUsageResponse::class.java) },
        createdAt = get(AgentSessionsTable.createdAt),
        updatedAt = get(AgentSessionsTable.updatedAt),
        handoff = get(AgentSessionsTable.handoff),
        origin = get(AgentSessionsTable.origin),
    )

    companion object {
        /**
         * Schema v1: agent **sessions** plus their ordered transcript **items**.
         * `item` stores that item's full [AgentItemResponse] as JSON.
         */
        val schema = SqliteDatabase.Schema(
            version = 1,
            tables = listOf(AgentSessionsTable, AgentItemsTable),
            label = "agent",
        )

        // Opens the database file with the schema above and wraps it in a store.
        fun open(file: Path): AgentStore = AgentStore(SqliteDatabase.open(file, schema))
    }
}
