/*
 * Turns one ACP turn's session/update notifications into transcript rows and pushes each change to
 * the sink. Tool call fragments are merged per toolCallId in calls, and the merged JSON is redrawn
 * into a row stored in items. Text chunks grow one open message or thinking row, which is closed
 * by the next tool call, a switch of kind, or finish. For edit kinds, the file content read on the
 * first running update is kept in before, so a completed edit can be compared against it. Calls
 * are expected in this order: update and asking during the turn, used once the prompt response
 * arrives, and finish last.
 */
package com.altatix.agent.runtime.acp

import com.altatix.agent.runtime.AgentSink
import com.altatix.agent.runtime.FileDiff
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.Paths
import com.altatix.agent.runtime.clip
import com.altatix.client.Json
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentTodo
import com.altatix.client.response.AgentUsageResponse
import com.altatix.jackson.mapElements
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * One ACP turn's translation state, from protocol to domain rows.
 *
 * Tool calls build up across session/update notifications (tool_call then
 * tool_call_update messages sharing a toolCallId), so a step is remembered by id
 * and redrawn on every update rather than written once. The same id link joins a
 * tool call to the permission request that names it. Streamed text is a running
 * buffer re-emitted as one growing message or thinking item, broken by a tool
 * call so the transcript keeps narration and work in sequence.
 */
class AcpSteps(
    private val turnId: String,
    private val sink: AgentSink,
    private val paths: Paths,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Merging only replaces top-level keys, so a later content or locations array replaces the
    // earlier one rather than adding to it.
    private val calls = HashMap<String, ObjectNode>() // accumulated tool calls
    private val items = HashMap<String, AgentItemResponse>() // settled rows, id-indexed
    private val before = HashMap<Pair<String, String>, String?>() // (call, file) -> content before the call's edit
    // At most one text row is open at a time, and it is the only row that receives deltas.
    private var open: Growing? = null
    // Message and thinking ids share this counter, so a turn numbers them m1, t2, m3 in the order
    // they open.
    private var count = 0
    // The cumulative usage is copied and re-sent after each change, so fields the latest payload
    // leaves out keep their earlier values.
    private var usage = AgentUsageResponse()
    private val todosId = "plan-$turnId" // the running plan replaces itself in place

    /** The latest row drawn for a tool call. */
    fun item(toolCallId: String): AgentItemResponse? = items[toolCallId]

    // An unknown or missing sessionUpdate value falls through the when and is ignored.
    fun update(update: JsonNode) {
        when (update.path("sessionUpdate").asString("")) {
            "tool_call" -> call(update)
            "tool_call_update" -> call(update)
            "plan" -> plan(update.path("entries"))
            "agent_message_chunk" -> words("message", update.path("content"))
            "agent_thought_chunk" -> words("thinking", update.path("content"))
            "usage_update" -> {
                // used is the live context fill (not spend); cost counts only in USD.
                val used = update.path("used")
                val size = update.path("size")
                // A cost with no currency field counts as USD. A cost in any other currency
                // becomes null here, so costUsd keeps its previous value.
                val cost = update.path("cost").takeIf { it.path("currency").asString("USD") == "USD" }
                // A size of zero or less leaves the window unchanged. For example, used=12000 with
                // size=0 updates only contextTokens.
                usage = usage.copy(
                    contextTokens = if (used.isNumber) used.asLong() else usage.contextTokens,
                    contextWindow = if (size.isNumber && size.asLong() > 0) size.asLong() else usage.contextWindow,
                    costUsd = cost?.path("amount")?.takeIf { it.isNumber }?.asDouble() ?: usage.costUsd,
                )
                sink.usage(usage)
            }
        }
    }

    /**
     * Rolls a paused tool call onto its running row. This keeps file/command rows
     * as one tool identity while surfacing that the work is blocked on approval.
     */
    fun asking(toolCall: JsonNode): AgentItemResponse? {
        // Returns null without drawing anything when the request names no tool call.
        val id = toolCall.path("toolCallId").asString("")
        if (id.isBlank()) return null
        call(toolCall)
        val current = items[id] ?: return null
        // The row stays waiting until a later update for the same id redraws it with a mapped
        // status, or until finish seals it.
        val waiting = current.copy(status = "waiting")
        items[id] = waiting
        sink.item(waiting)
        return waiting
    }

    /**
     * Token usage from the prompt response, when present; missing fields keep
     * their current values.
     */
    fun used(result: JsonNode) {
        // Each field is read with asLong(default), so a missing or non-numeric count keeps the
        // current value.
        val said = result.path("usage")
        if (!said.isObject) return
        usage = usage.copy(
            inputTokens = said.path("inputTokens").asLong(usage.inputTokens),
            outputTokens = said.path("outputTokens").asLong(usage.outputTokens),
            cachedTokens = said.path("cachedReadTokens").asLong(usage.cachedTokens),
        )
        sink.usage(usage)
    }

    /** Seals whatever was still running when the turn ended, in whatever order the agent left it. */
    fun finish(stopped: Boolean) {
        // Closing first ends any open text row as done before the tool rows are sealed.
        close()
        // Iterates over a copy, so writing sealed rows back into items does not touch the map
        // being walked.
        for ((id, item) in items.toMap()) {
            // Rows that are already done or failed keep their status and end time.
            if (item.status != "running" && item.status != "waiting") continue
            val ended = item.copy(status = if (stopped) "failed" else "done", endedAt = now())
            items[id] = ended
            sink.item(ended)
        }
    }

    private fun words(kind: String, content: JsonNode) {
        // Content without a type is treated as text, and any other type is dropped.
        if (content.path("type").asString("text") != "text") return
        val text = content.path("text").asString("")
        if (text.isEmpty()) return
        // The open row is reused only for the same kind. Switching from thinking to message closes
        // the thinking row and starts a new one.
        val growing = open?.takeIf { it.kind == kind } ?: run {
            close()
            // With count at 0, a message gets the id "m1-" followed by the turnId, and a thinking
            // row opened next gets "t2-" followed by the turnId.
            val made = Growing(kind = kind, id = "${if (kind == "message") "m" else "t"}${++count}-$turnId", startedAt = now())
            open = made
            // An empty running row is sent first so the deltas that follow have a row to append
            // to.
            sink.item(
                AgentItemResponse(
                    id = made.id,
                    turnId = turnId,
                    kind = kind,
                    text = "",
                    status = "running",
                    startedAt = made.startedAt,
                ),
            )
            made
        }
        growing.text.append(text)
        // The delta carries only the new chunk. The full accumulated text is sent once, by close.
        sink.delta(growing.id, "text", text)
        // Clear the status once assistant text shows.
        if (kind == "message") sink.status(null)
    }

    private fun close() {
        val growing = open ?: return
        open = null
        sink.item(
            AgentItemResponse(
                id = growing.id,
                turnId = turnId,
                kind = growing.kind,
                text = growing.text.toString(),
                status = "done",
                startedAt = growing.startedAt,
                endedAt = now(),
            ),
        )
    }

    private fun call(update: JsonNode) {
        val id = update.path("toolCallId").asString("")
        if (id.isBlank()) return
        // Closing here seals the narration that came before the tool call, so any text after it
        // opens a new row and the transcript keeps its order.
        close()
        val whole = calls.getOrPut(id) { Json.mapper.createObjectNode() }
        // A null value is skipped, so a later update cannot erase a field set earlier.
        update.properties().forEach { (key, value) ->
            if (key != "sessionUpdate" && !value.isNull) whole.set(key, value)
        }
        // An absent, pending or in-progress status all map to running.
        val status = status(whole.path("status").asString(""))
        // The snapshot must be taken before drawing, because a completed edit's row reads the
        // stored pre-image through kept.
        snapshot(id, whole, status)
        val item = draw(id, whole, status)
        items[id] = item
        sink.item(item)
        if (status == "running") sink.status(null)
    }

    // The pre-image must come from the first running update or a completed call looks unchanged.
    private fun snapshot(id: String, call: JsonNode, status: String) {
        // Only edit, delete and move calls are snapshotted. Other kinds never touch before.
        if (status != "running" || call.path("kind").asString("") !in EDITS) return
        // computeIfAbsent keeps the call's earliest pre-image across its repeated running updates;
        // another call on the same file takes its own. If read yields null, no mapping is stored,
        // so the next running update reads the file again.
        files(call).forEach { file -> before.computeIfAbsent(id to file.toString()) { FileDiff.read(file) } }
    }

    // Collects the paths from diff blocks and locations. Blank paths and repeated path strings are
    // dropped before each path is made absolute.
    private fun files(call: JsonNode): List<Path> = buildList {
        call.path("content").filter { it.path("type").asString("") == "diff" }
            .forEach { add(it.path("path").asString("")) }
        call.path("locations").forEach { add(it.path("path").asString("")) }
    }
        .filter { it.isNotBlank() }
        .distinct()
        .map(paths::absolute)

    private fun draw(id: String, call: JsonNode, status: String): AgentItemResponse {
        val kind = call.path("kind").asString("other")
        val title = call.path("title").asString("").takeIf { it.isNotBlank() }
        // Only the first location supplies the row's path and line.
        val location = call.path("locations").firstOrNull()?.path("path")?.asString("")
            ?.takeIf { it.isNotBlank() }
        val input = call.path("rawInput").takeIf { it.isObject || it.isArray }
        // Keeps the start time from the first drawing, so redrawing the row on each update does
        // not move it.
        val started = items[id]?.startedAt ?: now()
        // Input is kept only when rawInput is an object or an array, and is clipped to 8,000
        // characters.
        val base = AgentItemResponse(
            id = id,
            turnId = turnId,
            kind = "tool",
            tool = kind,
            category = CATEGORY[kind] ?: "other",
            title = title,
            path = paths.show(location),
            line = call.path("locations").firstOrNull()?.path("line")?.takeIf { it.isNumber }?.asInt(),
            output = clip(output(call)),
            input = input?.let { clip(it.toString(), 8_000) },
            status = status,
            startedAt = started,
            endedAt = if (status == "running") null else now(),
        )
        return when {
            kind == "execute" -> {
                // The command comes from rawInput.command. If there is none, the title is used
                // instead.
                val cmd = command(input) ?: title
                val raw = call.path("rawOutput")
                // Reads both exitCode and exit_code, and only when the value is numeric.
                val exit = (raw.path("exitCode").takeIf { it.isNumber }
                    ?: raw.path("exit_code").takeIf { it.isNumber })?.asInt()
                // Without a title, the first line of the command, cut to 120 characters, becomes
                // the title. A done call with exit 2 is shown as failed, while an exit of 0 or a
                // missing exit keeps done.
                base.copy(
                    title = title ?: cmd?.lineSequence()?.firstOrNull()?.take(120) ?: "Run a command",
                    command = cmd,
                    exitCode = exit,
                    status = if (status == "done" && exit != null && exit != 0) "failed" else status,
                )
            }
            kind in EDITS -> {
                val changes = changes(id, call, status)
                // A single change supplies the row's path. With several changes or none, the first
                // location is kept.
                base.copy(title = title ?: edited(changes), path = changes.singleOrNull()?.path ?: base.path, changes = changes)
            }
            else -> base.copy(title = title ?: kind.replaceFirstChar { it.uppercase() })
        }
    }

    // Text content blocks are joined with newlines. If that gives only blanks, a string rawOutput
    // is used, or else the first non-blank string field among output, stdout, formatted_output and
    // content.
    private fun output(call: JsonNode): String? {
        val text = call.path("content").asSequence()
            .filter { it.path("type").asString("") == "content" }
            .map { it.path("content") }
            .filter { it.path("type").asString("") == "text" }
            .joinToString("\n") { it.path("text").asString("") }
        if (text.isNotBlank()) return text
        val raw = call.path("rawOutput")
        return when {
            raw.isString -> raw.asString("")
            raw.isObject -> listOf("output", "stdout", "formatted_output", "content")
                .firstNotNullOfOrNull { raw.path(it).takeIf(JsonNode::isString)?.asString("")?.ifBlank { null } }
            else -> null
        }?.ifBlank { null }
    }

    // An array command is joined with spaces, so ["git","status"] becomes "git status".
    private fun command(input: JsonNode?): String? {
        val command = input?.path("command") ?: return null
        return when {
            command.isString -> command.asString("").ifBlank { null }
            command.isArray -> command.mapElements { it.asString("") }.joinToString(" ").ifBlank { null }
            else -> null
        }
    }

    private fun changes(id: String, call: JsonNode, status: String): List<AgentChangeResponse> =
        call.path("content").filter { it.path("type").asString("") == "diff" }.map { diff ->
            val file = paths.absolute(diff.path("path").asString(""))
            // When show yields null, the absolute path string is displayed instead.
            val shown = paths.show(diff.path("path").asString("")) ?: file.toString()
            val inside = paths.inside(file)
            val oldText = diff.path("oldText").takeIf(JsonNode::isString)?.asString("")
            val newText = diff.path("newText").asString("")
            // Only completed edits inside the workspace try to rebuild the real change. Anything
            // else shows the agent's own old and new text.
            if (status == "done" && inside) {
                kept(id, file, shown, oldText, newText) ?: FileDiff.change(shown, oldText, newText, inside, false)
            } else {
                FileDiff.change(shown, oldText, newText, inside, false)
            }
        }

    // Works out the file's content before the edit and compares it with the content on disk now.
    // Returns null when neither can be pinned down, so the caller falls back to the agent's diff.
    private fun kept(id: String, file: Path, shown: String, oldText: String?, newText: String): AgentChangeResponse? {
        val after = FileDiff.read(file)
        val earlier = before[id to file.toString()]
        val beforeText = when {
            (id to file.toString()) in before && earlier != after -> earlier
            // If the whole file now equals newText, oldText was the whole file before the edit.
            after == newText -> oldText
            oldText == null || after == null || newText.isEmpty() || after.contains(newText).not() -> return null
            // When newText occurs more than once, the edited spot is ambiguous. With one
            // occurrence, the edit is reversed, so after "a X b" with newText "X" and oldText "Y"
            // gives "a Y b".
            after.indexOf(newText) != after.lastIndexOf(newText) -> return null
            else -> after.replaceFirst(newText, oldText)
        }
        if (beforeText == null && after == null) return null
        // The sink receives the kept change before the row's change is returned with both flags
        // set to true.
        sink.kept(id, KeptChange(file, beforeText, after))
        return FileDiff.change(shown, beforeText, after, true, true)
    }

    // Three changes give the title "Edit 3 files". A single added file gives "Create" followed by
    // its path.
    private fun edited(changes: List<AgentChangeResponse>): String = when {
        changes.isEmpty() -> "Edit files"
        changes.size > 1 -> "Edit ${changes.size} files"
        changes[0].kind == "add" -> "Create ${changes[0].path}"
        changes[0].kind == "delete" -> "Delete ${changes[0].path}"
        else -> "Edit ${changes[0].path}"
    }

    private fun plan(entries: JsonNode) {
        // Any status outside the three in STEP, including a missing one, becomes pending.
        val todos = entries.mapElements { AgentTodo(content = it.path("content").asString(""), status = STEP[it.path("status").asString("")] ?: "pending") }
        val item = AgentItemResponse(
            id = todosId,
            turnId = turnId,
            kind = "tool",
            tool = "plan",
            category = "todo",
            title = "Update the plan",
            todos = todos,
            startedAt = items[todosId]?.startedAt ?: now(),
            endedAt = now(),
        )
        items[todosId] = item
        sink.item(item)
    }

    // Maps ACP call statuses onto the row statuses used here.
    private fun status(status: String): String = when (status) {
        "completed" -> "done"
        "failed" -> "failed"
        else -> "running"
    }

    // Holds the state of the open text row. Its text buffer is what close sends as the final text.
    private class Growing(val kind: String, val id: String, val startedAt: Long, val text: StringBuilder = StringBuilder())

    private companion object {
        /**
         * Kinds treated as file edits, for both snapshotting and drawing the change list.
         */
        val EDITS = setOf("edit", "delete", "move")

        /**
         * Any kind not in this map falls into the "other" category in draw.
         */
        val CATEGORY = mapOf(
            "read" to "read",
            "edit" to "edit",
            "delete" to "edit",
            "move" to "edit",
            "search" to "search",
            "execute" to "command",
            "fetch" to "web",
            "think" to "task",
            "switch_mode" to "plan",
            "other" to "other",
        )

        val STEP = mapOf("pending" to "pending", "in_progress" to "in_progress", "completed" to "completed")
    }
}
