package com.altatix.agent.runtime

import com.altatix.ai.AiFailure
import com.altatix.ai.provider.StatusCodes
import com.altatix.ai.provider.cli.StdioProcess
import com.altatix.client.Json
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentQuestion
import com.altatix.client.response.AgentQuestionOption
import com.altatix.client.response.AgentTodo
import com.altatix.client.response.AgentUsageResponse
import com.altatix.jackson.mapElements

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

import tools.jackson.databind.JsonNode

class CodexRuntime(
    /** Path to the codex executable. */
    private val cliPath: String,
    private val root: Path,
    private val env: Map<String, String> = emptyMap(),
    /** CLI args placed before the `app-server` subcommand. */
    private val args: List<String> = emptyList(),
    /** The command the terminal uses to resume a Codex thread. */
    private val resume: List<String> = listOf("codex", "resume"),
    /** The skills currently available; a leading /name that matches one with a path is
     *  sent as a skill. */
    private val skills: () -> List<AgentCommand> = { emptyList() },
) : StdioAgentRuntime<CodexRuntime.Running>() {

    private val paths = Paths(root)

    // Read by steer and interrupt from other threads. Null until a thread starts, and again after
    // the process exits.
    @Volatile
    private var threadId: String? = null
    // Null until the first thread starts, so apply treats nothing as stale before then.
    private var sandbox: String? = null

    /** Skill roots the live process was started with. */
    private var skillRoots: List<Path> = emptyList()

    /** Trusted command prefixes for the running turn. */
    @Volatile
    private var trusted: List<String> = emptyList()
    // Ids are shared by calls, interrupts and notices, so no two pending calls share an id.
    private val ids = AtomicLong()
    // Pending calls by id, completed by onLine or failed by onExit.
    private val calls = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()

    /**
     * What Codex's reply knows about one turn. Fields are touched from the single reader
     * thread, except [codexTurn], which the steering call on the caller's thread checks
     * for null.
     */
    inner class Running(turnId: String, sink: AgentSink) : Turn(turnId, sink) {
        // Null until Codex names the turn, either in its reply or in turn/started.
        @Volatile
        var codexTurn: String? = null
        val items = HashMap<String, AgentItemResponse>()

        // File contents before an edit, by item id and absolute path, for the kept change.
        val before = HashMap<Pair<String, String>, String?>()
        var input = 0L
        var output = 0L
        var cached = 0L
        var failure: String? = null

        /** Stable id for the single to-do item shown while the plan lasts. */
        val todosId: String = "plan-$turnId"

        /** A manual compaction ends at the notification, not at turn/completed. */
        var compacting = false
    }

    override fun turn(
        turnId: String,
        text: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: AgentSink,
        cancelled: () -> Boolean,
    ) {
        val run = Running(turnId, sink)
        // The turn is set before the process starts, so notifications sent while starting up
        // already reach this turn.
        running = run
        trusted = settings.trusted
        try {
            ensure(settings, cliSessionId, sink, turnId)
            // An unknown mode falls back to "auto".
            val (approval, _) = MODES[settings.mode] ?: MODES.getValue(DEFAULT_MODE)
            val trimmed = text.trim()
            val started: JsonNode
            when {
                // Only the exact trimmed text "/compact" matches. Completion comes from
                // thread/compacted, not from turn/completed.
                trimmed == "/compact" -> {
                    run.compacting = true
                    sink.status("Compacting the conversation")
                    started = call("thread/compact/start", mapOf("threadId" to threadId))
                }
                // "/reviewer" does not match. A bare "/review" reviews the uncommitted changes.
                trimmed == "/review" || trimmed.startsWith("/review ") -> {
                    val focus = trimmed.removePrefix("/review").trim()
                    val target: Map<String, Any?> =
                        if (focus.isEmpty()) mapOf("type" to "uncommittedChanges")
                        else mapOf("type" to "custom", "instructions" to focus)
                    started = call("review/start", mapOf("threadId" to threadId, "target" to target))
                }
                else ->
                    started = call(
                        "turn/start",
                        buildMap<String, Any?> {
                            put("threadId", threadId)
                            put("input", input(text, images))
                            put("approvalPolicy", approval)
                            put("summary", "auto")
                            // A blank value or "default" is left out, so Codex uses its own
                            // choice.
                            settings.model?.takeIf { it.isNotBlank() && it != DEFAULT }?.let { put("model", it) }
                            settings.effort?.takeIf { it.isNotBlank() && it != DEFAULT }?.let { put("effort", it) }
                        },
                    )
            }
            // The reply's turn id, or the one turn/started already gave.
            run.codexTurn = started.path("turn").path("id").asString(null) ?: run.codexTurn
            await(run, cancelled)
        } finally {
            // Once cleared, further notifications are dropped and server requests are refused.
            running = null
        }
    }

    /**
     * Adds text to the running Codex turn. False when there is no turn, or Codex has not
     * named it yet.
     */
    override fun steer(text: String, images: List<AgentImage>): Boolean {
        val run = running ?: return false
        val codexTurn = run.codexTurn ?: return false
        call("turn/steer", mapOf(
            "threadId" to threadId, "input" to input(text, images), "expectedTurnId" to codexTurn,
        ))
        return true
    }

    override fun interrupt(run: Running) {
        // The interrupt is sent without waiting for a reply. No future is registered under its id,
        // so onLine drops the reply when it comes.
        val codexTurn = run.codexTurn ?: return
        process?.send(mapOf(
            "id" to ids.incrementAndGet(), "method" to "turn/interrupt",
            "params" to mapOf("threadId" to threadId, "turnId" to codexTurn),
        ))
    }

    override fun apply(settings: AgentSettings, restart: Boolean): Boolean {
        trusted = settings.trusted
        val (_, target) = MODES[settings.mode] ?: MODES.getValue(DEFAULT_MODE)
        // A live process keeps the sandbox it was started with; another one needs a restart.
        val stale = process?.alive == true && sandbox != null && target != sandbox
        if (stale && restart) close()
        return !stale
    }

    override fun terminalCommand(settings: AgentSettings, cliSessionId: String): String {
        val (approval, sbx) = MODES[settings.mode] ?: MODES.getValue(DEFAULT_MODE)
        val overrides = buildMap<String, String> {
            // Values are written as quoted strings for the -c key=value overrides. For example,
            // mode "auto" adds -c approval_policy="on-request" -c sandbox_mode="workspace-write".
            // Each word is then quoted by shellWord.
            settings.model?.takeIf { it.isNotBlank() && it != DEFAULT }?.let { put("model", "\"$it\"") }
            settings.effort?.takeIf { it.isNotBlank() && it != DEFAULT }?.let { put("model_reasoning_effort", "\"$it\"") }
            put("approval_policy", "\"$approval\"")
            put("sandbox_mode", "\"$sbx\"")
        }
        return (resume + cliSessionId + overrides.flatMap { (k, v) -> listOf("-c", "$k=$v") })
            .joinToString(" ") { shellWord(it) }
    }

    /** The number of turns the thread has so far; importSince skips that many. */
    override fun mark(settings: AgentSettings, cliSessionId: String) =
        turns(settings, cliSessionId).size.toString()

    override fun importSince(
        mark: String,
        settings: AgentSettings,
        cliSessionId: String,
        sinkFor: (String) -> AgentSink,
    ): Int {
        // A mark that is not a number imports every turn.
        val done = turns(settings, cliSessionId).drop(mark.toIntOrNull() ?: 0)
        for (turn in done) {
            // A turn without an id gets a random one, so importing it again creates new rows.
            val turnId = "cli-" + (turn.path("id").asString("").ifBlank { UUID.randomUUID().toString() })
            val run = Running(turnId, sinkFor(turnId))
            // The turn's start is given in seconds.
            val at = (turn.path("startedAt").asLong(0L).takeIf { it > 0 })
                ?.let { it * 1000 } ?: now()
            for (item in turn.path("items")) {
                when (item.path("type").asString("")) {
                    "userMessage" -> {
                        val asked = item.path("content")
                            .filter { it.path("type").asString("") == "text" }
                            .joinToString("\n") { it.path("text").asString("") }
                        if (asked.isNotBlank())
                            run.sink.item(AgentItemResponse(
                                "u-$turnId-" + item.path("id").asString(""), turnId, "user",
                                text = asked, startedAt = at, endedAt = at,
                            ))
                    }
                    else -> onItem(run, item, final = true)
                }
            }
        }
        return done.size
    }

    private fun turns(settings: AgentSettings, cliSessionId: String): List<JsonNode> {
        ensure(settings, cliSessionId, NoSink, "import")
        val out = ArrayList<JsonNode>()
        var cursor: String? = null
        do {
            val page = call("thread/turns/list", mapOf(
                "threadId" to threadId, "cursor" to cursor, "sortDirection" to "asc",
                "itemsView" to "full", "limit" to 100,
            ))
            out.addAll(page.path("data"))
            cursor = page.path("nextCursor").asString("").ifBlank { null }
        } while (cursor != null && out.size < 10_000)
        return out
    }

    private fun ensure(
        settings: AgentSettings,
        cliSessionId: String?,
        sink: AgentSink,
        turnId: String,
    ) {
        val (approval, sbx) = MODES[settings.mode] ?: MODES.getValue(DEFAULT_MODE)
        // A live process is reused unless its sandbox or skill roots changed.
        if (process?.alive == true && threadId != null) {
            // Skill roots are compared as lists, so a change in order alone also restarts the
            // process.
            if (sbx == sandbox && settings.skills == skillRoots) return
        }
        // Any other process, a live one whose thread never started among them, is closed first.
        close()
        process = StdioProcess(listOf(cliPath) + args + "app-server", root, env, ::onLine, ::onExit)
        call("initialize", mapOf(
            "clientInfo" to mapOf("name" to "wtfcode", "title" to "wtfcode", "version" to "1"),
            "capabilities" to null,
        ))
        // initialized has no id, so Codex sends no reply and nothing waits for one.
        process?.send(mapOf("method" to "initialized"))
        // Best-effort: skill roots that cannot be set do not stop the session.
        if (settings.skills.isNotEmpty()) {
            runCatching {
                // Each root contributes its "skills" subfolder.
                call("skills/extraRoots/set", mapOf("extraRoots" to settings.skills.map { it.resolve("skills").toString() }))
            }
        }
        // The roots are recorded even when setting them failed, so a failure does not restart the
        // process on every turn.
        skillRoots = settings.skills
        val params = buildMap<String, Any?> {
            put("cwd", root.toString())
            put("approvalPolicy", approval)
            put("sandbox", sbx)
            put("developerInstructions", LINKABLE_REFERENCES)
            settings.model?.takeIf { it.isNotBlank() && it != DEFAULT }?.let { put("model", it) }
        }
        // If the resume fails, the sink is given a notice and a new thread is started. A failing
        // thread/start still throws.
        val thread = cliSessionId
            // Resume the saved thread, or start a new one when it cannot be resumed.
            ?.let { resumed -> runCatching { call("thread/resume", params + ("threadId" to resumed)) }
                .getOrElse { sink.item(AgentItemResponse(
                    "n${ids.incrementAndGet()}-$turnId", turnId, "notice",
                    text = "The earlier Codex thread could not be resumed, so this continues in a new one. " +
                        "Codex does not see the messages above.",
                    startedAt = now(), endedAt = now(),
                )); call("thread/start", params) } }
            ?: call("thread/start", params)
        threadId = thread.path("thread").path("id").asString(null)
            ?: throw AiFailure("AGENT_EXITED", "Codex did not start a thread.")
        // The sandbox is recorded only once a thread exists, so a failed start leaves the old
        // value.
        sandbox = sbx
        sink.started(threadId, thread.path("model").asString(null))
    }

    private fun input(text: String, images: List<AgentImage>): List<Map<String, Any?>> {
        // Only a known skill with a path turns a leading /name into a skill input.
        val invoked = Regex("""^/([\w.:-]+)(?:\s+|$)""").find(text)
            ?.let { spoken -> skills().find { it.name == spoken.groupValues[1] && it.path != null }
                ?.let { it to text.substring(spoken.range.last + 1) } }
        val parts = mutableListOf<Map<String, Any?>>()
        invoked?.let { (command, _) ->
            parts.add(mapOf("type" to "skill", "name" to command.name, "path" to command.path))
        }
        images.forEach { parts.add(mapOf("type" to "image", "url" to "data:${it.mediaType};base64,${it.data}")) }
        // Text goes along when there are words, or when there is nothing else to send.
        val spoken = invoked?.second ?: text
        // When a skill is invoked with no words after it, only the skill part is sent. When text
        // is blank and there are no images, an empty text part still goes, so the input is never
        // empty.
        if (spoken.isNotBlank() || parts.isEmpty())
            parts.add(mapOf("type" to "text", "text" to spoken, "text_elements" to emptyList<Any>()))
        return parts
    }

    // Clearing threadId makes the next ensure start a new process. Every pending call and the
    // running turn fail with the reason read from stderr.
    internal fun onExit(code: Int, stderr: String) {
        process = null
        threadId = null
        val error = failure(lastWords(stderr, "exit $code"))
        calls.values.forEach { it.completeExceptionally(error) }
        running?.done?.completeExceptionally(error)
    }

    internal fun onLine(line: String) {
        val message = Json.mapper.readTree(line)
        val hasId = message.has("id") && !message.path("id").isNull
        when {
            // A message with an id but no method is a reply to one of our calls. One with both an
            // id and a method is a request from Codex. Anything else is a notification.
            message.path("method").asString("").isEmpty() && hasId -> {
                // Replies to ids with no pending call are ignored, such as the interrupt's reply
                // or a call that already timed out. A string id reads as -1 and matches nothing.
                val pending = calls[message.path("id").asLong(-1)] ?: return
                val error = message.path("error")
                if (error.isMissingNode || error.isNull) pending.complete(message.path("result"))
                else pending.completeExceptionally(failure(error.path("message").asString("Codex refused the request.")))
            }
            hasId -> onServerRequest(message.path("id"), message.path("method").asString(""), message.path("params"))
            else -> onNotification(message.path("method").asString(""), message.path("params"))
        }
    }

    private fun onNotification(method: String, params: JsonNode) {
        val run = running ?: return
        when (method) {
            "item/started", "item/completed" -> onItem(run, params.path("item"), final = method == "item/completed")

            "item/agentMessage/delta", "item/reasoning/summaryTextDelta",
            "item/plan/delta", "item/reasoning/textDelta" -> {
                val id = params.path("itemId").asString("")
                val text = params.path("delta").asString("")
                // Deltas are forwarded only for items already announced by item/started. Deltas
                // for unknown ids are dropped.
                if (id.isNotEmpty() && text.isNotEmpty() && id in run.items) run.sink.delta(id, "text", text)
                if (method == "item/agentMessage/delta") run.sink.status(null)
            }
            "turn/started" ->
                // The reply to the app's own request may already have set it.
                params.path("turn").path("id").asString("").ifBlank { null }?.let {
                    if (run.codexTurn == null) run.codexTurn = it
                }
            "turn/plan/updated" -> {
                val todos = params.path("plan").mapElements {
                    AgentTodo(it.path("step").asString(""), STEP[it.path("status").asString("")] ?: "pending")
                }
                val item = AgentItemResponse(
                    run.todosId, run.turnId, "tool", tool = "plan", category = "todo", title = "Update the plan",
                    target = params.path("explanation").asString("").ifBlank { null },
                    todos = todos, startedAt = run.items[run.todosId]?.startedAt ?: now(), endedAt = now(),
                )
                run.items[run.todosId] = item
                run.sink.item(item)
            }
            "thread/tokenUsage/updated" -> {
                val usage = params.path("tokenUsage")
                val last = usage.path("last")
                // Each update adds the "last" counts, so input, output and cached are totals for
                // this turn. For example, updates of 100 and 250 input tokens give 350. The
                // context size is the last total alone.
                run.input += last.path("inputTokens").asLong(0)
                run.output += last.path("outputTokens").asLong(0)
                run.cached += last.path("cachedInputTokens").asLong(0)
                run.sink.usage(AgentUsageResponse(
                    inputTokens = run.input, outputTokens = run.output, cachedTokens = run.cached,
                    contextTokens = last.path("totalTokens").asLong(0).takeIf { it > 0 },
                    contextWindow = usage.path("modelContextWindow").asLong(0).takeIf { it > 0 },
                ))
            }
            "item/commandExecution/outputDelta" -> {
                val id = params.path("itemId").asString("")
                val chunk = params.path("delta").asString("").takeIf { it.isNotEmpty() }
                if (id in run.items && chunk != null) run.sink.delta(id, "output", chunk)
            }
            "thread/compacted" -> {
                run.sink.item(AgentItemResponse(
                    "n${ids.incrementAndGet()}-${run.turnId}", run.turnId, "notice",
                    text = "The earlier conversation was compacted to make room.",
                    startedAt = now(), endedAt = now(),
                ))
                // A manual compaction starts no turn, so this is its only end.
                if (run.compacting) run.done.complete(Unit)
            }

            "model/rerouted" ->
                params.path("toModel").asString("").ifBlank { null }?.let { run.sink.started(null, it) }
            "error" -> {
                val reason = params.path("error").path("message").asString("Codex reported an error.")
                // A retried error is only shown as status, cut to 120 characters. A final one is
                // kept, so turn/completed can use it when the failure carries no message of its
                // own.
                if (params.path("willRetry").asBoolean(false)) run.sink.status("Retrying: ${reason.take(120)}")
                else run.failure = reason
            }

            "turn/completed" -> {
                val turn = params.path("turn")
                if (turn.path("status").asString("") == "failed") {
                    // An interrupted turn that Codex reports as failed still ends normally, so
                    // stopping is not shown as an error.
                    if (run.interrupted) run.done.complete(Unit)
                    else run.done.completeExceptionally(failure(
                        turn.path("error").path("message").asString("").ifBlank { run.failure ?: "The turn failed." },
                    ))
                } else run.done.complete(Unit)
            }
            else -> Unit
        }
    }

    /**
     * Turns a Codex item into a row for the sink, or into none for the item types that are
     * not shown.
     */
    private fun onItem(run: Running, item: JsonNode, final: Boolean) {
        // Items with no id cannot be tracked across updates and are skipped.
        val id = item.path("id").asString("").ifBlank { return }
        val previous = run.items[id]
        // The start time is kept from the first sighting, so later updates do not move it.
        val started = previous?.startedAt ?: now()
        val finished = if (final) now() else null
        val stat = itemStatus(item.path("status").asString(""), final)
        val base = AgentItemResponse(
            id, run.turnId, "tool",
            tool = item.path("type").asString(""), startedAt = started, endedAt = finished, status = stat,
        )
        val row: AgentItemResponse? = when (item.path("type").asString("")) {
            "enteredReviewMode", "exitedReviewMode", "hookPrompt" -> null
            "subAgentActivity" -> base.copy(
                category = "task", title = "Sub-agent ${item.path("agentPath").asString("")}",
                target = item.path("kind").asString("").ifBlank { null },
            )
            "userMessage" -> null

            "commandExecution" -> {
                val command = unwrap(item.path("command").asString(""))
                val actions = item.path("commandActions").toList()
                val kinds = actions.map { it.path("type").asString("") }.toSet()
                val found = base.copy(
                    command = command,
                    exitCode = if (item.path("exitCode").isNumber) item.path("exitCode").asInt() else null,
                    durationMs = if (item.path("durationMs").isNumber) item.path("durationMs").asLong() else null,
                    output = item.path("aggregatedOutput").asString(null).clip() ?: previous?.output,
                    // A non-zero exit code marks a finished command as failed.
                    status = if (final && stat == "done" && item.path("exitCode").isNumber && (item.path("exitCode").asInt() != 0)) "failed" else stat,
                )
                when {
                    // A kind applies only when every action is of that one type. A mix of types
                    // falls through to a plain command row.
                    kinds == setOf("read") -> found.copy(
                        category = "read",
                        title = "Read ${actions.joinToString(", ") { paths.show(it.path("path").asString("")).orEmpty().ifBlank { it.path("name").asString("") } }}",
                        path = paths.show(actions.first().path("path").asString("")),
                        // A read's output is only shown when it failed.
                        output = found.output.takeIf { stat == "failed" },
                    )
                    kinds == setOf("search") -> found.copy(
                        category = "search", title = "Search “${actions.first().path("query").asString("")}”",
                        target = paths.show(actions.first().path("path").asString("").ifBlank { null }),
                    )
                    kinds == setOf("listFiles") -> found.copy(
                        category = "list",
                        title = "List ${paths.show(actions.first().path("path").asString("").ifBlank { null }) ?: "files"}",
                    )
                    else -> found.copy(category = "command", title = command.lineSequence().firstOrNull()?.take(120) ?: "Run a command")
                }
            }
            // Each change is drawn from its diff; a finished, successful edit inside the
            // project is also kept with its before and after contents.
            "fileChange" -> {
                val changes = item.path("changes").mapElements { edit ->
                    val path = edit.path("path").asString("")
                    val absolute = paths.absolute(path)
                    val kind = edit.path("kind").path("type").asString("update")
                    val shown = paths.show(path) ?: path
                    val inside = paths.inside(absolute)
                    val diff = edit.path("diff").asString("")
                    val card = FileDiff.fromAgent(shown, kind, diff, inside)
                    // The before contents are taken on the item's first unfinished sighting of each
                    // path, while the file is still unedited by it. An added file records null. Later
                    // sightings keep the first value.
                    if (!final && (id to absolute.toString()) !in run.before) run.before[id to absolute.toString()] = if (kind == "add") null else FileDiff.read(absolute)
                    if (final && base.status == "done") keep(run, id, absolute, kind, card, diff)
                    else card
                }
                base.copy(
                    category = "edit",
                    title = if (changes.size == 1) when (changes[0].kind) {
                        "add" -> "Create ${changes[0].path}"
                        "delete" -> "Delete ${changes[0].path}"
                        else -> "Edit ${changes[0].path}"
                    } else "Edit ${changes.size} files",
                    path = changes.singleOrNull()?.path,
                    changes = changes,
                )
            }
            "contextCompaction" -> AgentItemResponse(
                id, run.turnId, "notice",
                text = "The earlier conversation was compacted to make room.",
                startedAt = started, endedAt = finished,
            )
            "mcpToolCall" -> base.copy(
                category = "mcp",
                title = item.path("server").asString("mcp") + " · " + item.path("tool").asString(""),
                spool = item.path("arguments").toString().clip(8000),
                output = (item.path("error").path("message").asString("").ifBlank { null }
                    ?: item.path("result").path("content")
                        .joinToString("\n") { it.path("text").asString("") }
                        .ifBlank { null }).clip(8000),
            )
            "webSearch" -> base.copy(
                category = "web",
                title = item.path("action").path("url").asString("").ifBlank { null }
                    ?.let { "Open $it" }
                    ?: ("Search the web: " + item.path("query").asString("").ifBlank { item.path("action").path("query").asString("") }),
            )
            "dynamicToolCall" -> base.copy(
                category = "other", title = item.path("tool").asString("tool"),
                spool = item.path("arguments").toString().clip(8000),
            )
            "imageView" -> base.copy(
                category = "read", title = "View " + (paths.show(item.path("path").asString("")) ?: "an image"),
                path = paths.show(item.path("path").asString("")),
            )
            // A delegation to a sub-agent.
            "collabAgentToolCall" -> base.copy(
                category = "task",
                title = item.path("prompt").asString("").lineSequence().firstOrNull()
                    ?.take(120)?.ifBlank { "A sub-agent" } ?: "A sub-agent",
                target = item.path("tool").asString("").ifBlank { null },
                text = item.path("prompt").asString("").ifBlank { null },
            )
            "plan" -> base.copy(
                category = "plan", title = "The plan", text = item.path("text").asString(""),
            )
            // Keeps the streamed text when the item itself carries none.
            "reasoning" -> AgentItemResponse(
                id, run.turnId, "thinking",
                text = (item.path("summary").mapElements { it.asString("") } + item.path("content").mapElements { it.asString("") })
                    .filter { it.isNotBlank() }.joinToString("\n\n").ifBlank { previous?.text.orEmpty() },
                startedAt = started, endedAt = finished, status = if (final) "done" else "running",
            )
            "agentMessage" -> AgentItemResponse(
                id, run.turnId, "message",
                text = item.path("text").asString(""), internal = item.path("phase").asString("") == "commentary",
                startedAt = started, endedAt = finished, status = if (final) "done" else "running",
            )
            else -> base.copy(category = "other", title = item.path("type").asString("step"))
        }
        if (row == null) return
        run.items[id] = row
        run.sink.item(row)
        if (row.status == "running") run.sink.status(null)
    }

    /**
     * Hands the sink the before and after contents of a finished change inside the project,
     * and marks the change as kept. A change that cannot be reconstructed is returned as is.
     */
    private fun keep(
        run: Running,
        itemId: String,
        absolute: Path,
        kind: String,
        card: AgentChangeResponse,
        diff: String,
    ): AgentChangeResponse {
        if (!card.inside) return card
        // If the file cannot be read after an add or update, nothing is kept and the card is
        // returned as is.
        val after = if (kind == "delete") null else (FileDiff.read(absolute) ?: return card)
        val before = when (kind) {
            "add" -> null
            "delete" -> diff.replace("\r\n", "\n")
            else -> run.before[itemId to absolute.toString()].takeIf { it != null && it != after }
                ?: after?.let { FileDiff.restore(it, card.diff) } ?: return card
        }
        if (before == null && after == null) return card
        run.sink.kept(itemId, KeptChange(absolute, before, after))
        return card.copy(revertible = true)
    }

    private fun onServerRequest(id: JsonNode, method: String, params: JsonNode) {
        // With no turn running, the request is refused at once, so Codex is not left waiting.
        val run = running ?: return reply(id, error = "Nobody is there to approve this.")
        // Commands the user trusts are accepted without asking.
        if (method == "item/commandExecution/requestApproval" && isTrusted(params)) {
            answer(id, method, params, Decision("allow"))
            return
        }
        val itemId = params.path("itemId").asString("").ifBlank { null }
        val item = itemId?.let { run.items[it] }
        // The item waits for the answer.
        itemId?.let { key ->
            run.items[key]?.let {
                // The item is marked waiting and re-sent, so its row shows that it is paused for
                // the answer.
                run.items[key] = it.copy(status = "waiting")
                run.sink.item(run.items.getValue(key))
            }
        }
        val approval = when (method) {
            "item/commandExecution/requestApproval" -> AgentApprovalResponse(
                id = "codex-" + id.asString(id.toString()), sessionId = "", turnId = run.turnId,
                itemId = itemId, kind = "command", title = "Run a command",
                source = "commandExecution", command = unwrap(params.path("command").asString("")).ifBlank { item?.command },
                cwd = paths.show(params.path("cwd").asString("").ifBlank { null }),
                reason = params.path("reason").asString("").ifBlank { null },
                // A session-wide grant is offered only where Codex accepts one.
                sessionAvailable = params.path("availableDecisions").isArray.not() ||
                    params.path("availableDecisions").any { it.asString("") == "acceptForSession" },
            )
            "item/fileChange/requestApproval" -> AgentApprovalResponse(
                id = "codex-" + id.asString(id.toString()), sessionId = "", turnId = run.turnId,
                itemId = itemId, kind = "edit", title = item?.title ?: "Change files",
                source = "fileChange", path = item?.path, changes = item?.changes ?: emptyList(),
                reason = params.path("reason").asString("").ifBlank { null },
            )
            "item/tool/requestUserInput" -> AgentApprovalResponse(
                id = "codex-" + id.asString(id.toString()), sessionId = "", turnId = run.turnId,
                itemId = itemId, kind = "question", title = "Codex has a question",
                source = "requestUserInput",
                questions = params.path("questions").mapElements { question ->
                    AgentQuestion(
                        question.path("question").asString(""),
                        question.path("header").asString("").ifBlank { null },
                        question.path("options").mapElements {
                            AgentQuestionOption(it.path("label").asString(""), it.path("description").asString("").ifBlank { null })
                        },
                    )
                },
                sessionAvailable = false,
            )
            else -> return reply(id, error = "$method is not supported by this app.")
        }
        // The answer is sent whenever the user decides, on the thread that resolves the approval.
        run.sink.approval(PendingApproval(approval) { answer(id, method, params, it) })
    }

    /**
     * Whether a command approval can be accepted from the user's trusted prefixes without
     * asking.
     */
    private fun isTrusted(params: JsonNode): Boolean {
        if (trusted.isEmpty()) return false
        // Only plain commands, without network access.
        if (params.path("kind").asString("command") != "command") return false
        // Any network approval context, even an empty object, rules out acceptance without asking.
        if (!params.path("networkApprovalContext").isMissingNode &&
            !params.path("networkApprovalContext").isNull) return false
        // When decisions are listed, a plain accept must be among them.
        if (params.path("availableDecisions").isArray &&
            params.path("availableDecisions").none { it.asString("") == "accept" }) return false
        val command = params.path("command")
        val line = when {
            // A command may come as one string or as a list of string arguments. A list with any
            // other element is never trusted.
            command.isString -> CodexCommand.line(command.asString(""))
            command.isArray ->
                if (command.all { it.isString }) CodexCommand.line(command.mapElements { it.asString("") })
                else return false
            else -> return false
        }
        return TrustedCommand.allows(line, trusted)
    }

    private fun answer(id: JsonNode, method: String, params: JsonNode, decision: Decision) {
        if (method == "item/tool/requestUserInput") {
            // Answers arrive keyed by question text and go back under the question ids.
            val byText = params.path("questions").associate {
                it.path("question").asString("") to it.path("id").asString("")
            }
            val answers = if (decision.allowed) decision.answers.mapNotNull { (question, answer) ->
                byText[question]?.let {
                    // The user's answer is split on ", ", so "a, b" is sent as ["a", "b"]. Blank
                    // parts are removed.
                    it to mapOf("answers" to answer.split(", ").filter { part -> part.isNotBlank() })
                }
            }.toMap() else emptyMap()
            reply(id, result = mapOf("answers" to answers))
        } else {
            reply(id, result = mapOf("decision" to when (decision.kind) {
                "allow" -> "accept"; "allow_session" -> "acceptForSession"; else -> "decline"
            }))
        }
    }

    private fun reply(id: JsonNode, result: Any? = null, error: String? = null) {
        // The reply carries the id in the same JSON type as the request, numeric or string.
        val rid: Any = if (id.isNumber) id.asLong() else id.asString("")
        process?.send(
            if (error != null) mapOf("id" to rid, "error" to mapOf("code" to -32601, "message" to error))
            else mapOf("id" to rid, "result" to result),
        )
    }

    // The call blocks the caller for up to 60 seconds. The future is removed in every case, so a
    // late reply finds nothing.
    private fun call(method: String, params: Any?): JsonNode {
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JsonNode>()
        calls[id] = future
        try {
            (process ?: throw AiFailure("AGENT_EXITED", "Codex is not running."))
                .send(mapOf("id" to id, "method" to method, "params" to params))
            return try {
                future.get(60, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                throw AiFailure("AI_TIMEOUT", "Codex did not answer $method within a minute.", retryable = true)
            } catch (thrown: ExecutionException) {
                // The failure set by onLine or onExit is rethrown as itself, not wrapped.
                throw thrown.cause ?: thrown
            }
        } finally {
            calls.remove(id)
        }
    }

    // Unknown or missing statuses follow whether the item has completed.
    private fun itemStatus(status: String, completed: Boolean): String = when (status) {
        "completed" -> "done"
        "failed" -> "failed"
        "declined" -> "denied"
        else -> if (completed) "done" else "running"
    }

    private fun now() = System.currentTimeMillis()

    companion object {

        // The value "default" means Codex should choose, so it is never sent.
        const val DEFAULT = "default"

        const val DEFAULT_MODE = "auto"

        /** Mode name to Codex's approval policy and sandbox. */
        val MODES = mapOf(
            "read-only" to ("on-request" to "read-only"),
            "ask" to ("untrusted" to "workspace-write"),
            "auto" to ("on-request" to "workspace-write"),
            "full-access" to ("never" to "danger-full-access"),
        )

        /** Codex's plan step statuses to the app's to-do statuses. */
        private val STEP = mapOf(
            "pending" to "pending", "inProgress" to "in_progress", "completed" to "completed",
        )

        /** Slash commands Codex handles itself. */
        val COMMANDS = listOf(
            AgentCommand("compact", "Summarize the conversation to free up context"),
            AgentCommand("review", "Review the uncommitted changes, or what you name after it", "[what to focus on]"),
        )

        /** Strips the `sh -lc '...'` wrapper Codex reports commands in, undoing its quoting;
         *  any other command is returned as is. */
        fun unwrap(command: String): String =
            Regex("""^(?:/usr)?/bin/(?:ba|z)?sh -l?c (['"])(.*)\1$""", RegexOption.DOT_MATCHES_ALL)
                .find(command.trim())
                ?.let { match ->
                    val body = match.groupValues[2]
                    // In single quotes, each '\'' becomes one quote, so /bin/bash -lc 'echo
                    // '\''hi'\''' becomes echo 'hi'. In double quotes, the escaped quote, dollar
                    // sign and backslash are undone.
                    if (match.groupValues[1] == "'") body.replace("'\\''", "'")
                    else body.replace("\\\"", "\"").replace("\\$", "$").replace("\\\\", "\\")
                }
                ?: command

        /** Maps a Codex error text to the failure shown to the user. */
        fun failure(text: String): AiFailure {
            // Each mapped failure is also logged to stderr with its full text.
            val lower = text.lowercase(Locale.ROOT)
            System.err.println("Agent: Codex failed: $text")
            return when {
                "login" in lower || "unauthorized" in lower || StatusCodes.mentions(lower, 401) ->
                    AiFailure("AI_PROVIDER_AUTH", "Codex is not signed in. Run `codex login` in a terminal once.")
                "usage limit" in lower || "rate limit" in lower || StatusCodes.mentions(lower, 429) ->
                    AiFailure("AI_RATE_LIMITED", "Codex reached its usage limit. Wait for it to reset, or pick another agent.")
                else -> AiFailure("AGENT_EXITED", "Codex stopped before it finished. Try again.")
            }
        }

        /** Lists the models and enabled skills of a Codex install, or null when it cannot be asked. */
        fun catalog(cliPath: String, env: Map<String, String>, workDir: Path): CodexCatalog? {
            // Request ids 1, 2 and 3 are fixed. Only the replies to 2 and 3 are read, and the
            // reply to initialize is not awaited.
            Files.createDirectories(workDir)
            val models = CompletableFuture<JsonNode?>()
            // Skills are optional: a failed or slow skills/list leaves the list empty.
            val skills = CompletableFuture<JsonNode?>()
            val process = runCatching {
                StdioProcess(
                    listOf(cliPath, "app-server"), workDir, env,
                    { line ->
                        val msg = Json.mapper.readTree(line)
                        when (msg.path("id").asLong(-1)) {
                            2L -> models.complete(msg.path("result"))
                            3L -> skills.complete(msg.path("result"))
                        }
                    },
                    // An exit ends both waits.
                    { _, _ -> models.complete(null); skills.complete(null) },
                )
            }.getOrNull() ?: return null
            return try {
                process.send(mapOf("id" to 1, "method" to "initialize", "params" to mapOf(
                    "clientInfo" to mapOf("name" to "wtfcode", "title" to "wtfcode", "version" to "1"),
                    "capabilities" to null,
                )))
                process.send(mapOf("method" to "initialized"))
                process.send(mapOf("id" to 2, "method" to "model/list", "params" to emptyMap<String, Any>()))
                process.send(mapOf("id" to 3, "method" to "skills/list", "params" to mapOf("cwds" to listOf(workDir.toString()))))
                // Without a model list within 15 seconds, there is no catalog. The process is
                // closed in every case.
                val result = models.get(15, TimeUnit.SECONDS) ?: return null
                val skillList = runCatching { skills.get(10, TimeUnit.SECONDS) }.getOrNull()
                    ?.path("data")
                    ?.flatMap { it.path("skills").filter { skill -> skill.path("enabled").asBoolean(true) } }
                    ?.map { AgentCommand(
                        name = it.path("name").asString(""),
                        description = it.path("shortDescription").asString("").ifBlank { it.path("description").asString("") }.ifBlank { null }?.take(200),
                        path = it.path("path").asString("").ifBlank { null },
                    ) }
                    ?.filter { it.name.isNotBlank() }?.distinctBy { it.name }
                    ?: emptyList()
                CodexCatalog(result.path("data").asSequence()
                    .filter { !it.path("hidden").asBoolean(false) }
                    // The default model comes first.
                    .map { model ->
                        AgentModelOption(
                            id = model.path("id").asString(""), name = model.path("displayName").asString("").ifBlank { model.path("id").asString("") },
                            description = model.path("description").asString("").ifBlank { null },
                            efforts = model.path("supportedReasoningEfforts").mapElements { it.path("reasoningEffort").asString("") }.filter { it.isNotBlank() },
                            defaultEffort = model.path("defaultReasoningEffort").asString("").ifBlank { null },
                        ) to model.path("isDefault").asBoolean(false)
                    }
                    .sortedByDescending { it.second }
                    .map { it.first }
                    .filter { it.id.isNotBlank() }
                    .toList(),
                    skillList)
            } catch (e: Exception) {
                null
            } finally {
                process.close()
            }
        }
    }
}
