/*
 * Runs turns against one long-lived claude process in stream-json print mode and turns its output
 * into rows, usage and approvals for an AgentSink. turn starts or reuses the process through
 * ensure, aligns mode and model through apply, and writes the user message to stdin. It then
 * awaits the run, whose done future onResult completes or onExit fails. Output lines come through
 * onLine, which routes control responses to the futures that call waits on, permission prompts to
 * onPermission, and the other message kinds to the running turn. importSince replays a saved
 * transcript through the same assistant and tool result handlers, one Running per user message.
 */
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

/**
 * Drives Claude Code in its stream-json print mode: one `claude` process across turns, user
 * messages in on stdin, its messages out on stdout, and its permission prompts asked over the same
 * stdio as control requests.
 */
class ClaudeRuntime(
    /** Path to the claude executable. */
    private val cliPath: String,
    private val root: Path,
    /** Claude's own folder, where it keeps each session's transcript. */
    private val claudeDir: Path,
    private val env: Map<String, String> = emptyMap(),
    /** CLI args placed before the print-mode flags. */
    private val args: List<String> = emptyList(),
    /** The command the terminal uses to resume a Claude session. */
    private val resume: List<String> = listOf("claude", "--resume"),
) : StdioAgentRuntime<ClaudeRuntime.Running>() {

    /**
     * Makes tool paths absolute, forms the path shown on a row, and tells whether a file lies
     * inside the folder.
     */
    private val paths = Paths(root)

    // The session the live process holds, once Claude names it.
    @Volatile
    private var sessionId: String? = null

    // The mode and model the live process runs with, so apply only sends what changed.
    @Volatile
    private var mode: String? = null
    /**
     * Holds DEFAULT rather than null, so a null model and the value default compare equal in
     * apply.
     */
    @Volatile
    private var model: String? = null

    /**
     * The trusted commands from the latest settings. onPermission reads this copy because prompts
     * arrive through onLine, not through turn.
     */
    @Volatile
    private var trusted: List<String> = emptyList()

    /**
     * One counter behind control request ids and notice row ids, so each is unique within this
     * runtime.
     */
    private val ids = AtomicLong()

    // Control requests sent to Claude, by request id, completed by its control_response.
    private val calls = ConcurrentHashMap<String, CompletableFuture<JsonNode>>()

    /** What one turn has seen of Claude's messages. */
    class Running(turnId: String, sink: AgentSink) : Turn(turnId, sink) {
        // The latest version of each row emitted this turn, by item id. Tool results, permission
        // prompts and onResult copy rows from here.
        val items = HashMap<String, AgentItemResponse>()

        // Tool inputs by tool use id, read again when the result comes.
        val inputs = HashMap<String, JsonNode>()

        // File contents before an edit, by tool use id.
        val before = HashMap<String, String?>()

        // Streamed text and thinking rows of the message in flight, by content block index, and
        // the ids in the order they opened, so the whole message finds the rows it streamed.
        val streaming = HashMap<Int, String>()
        val streamed = ArrayDeque<String>()
        // Counter behind textId, shared by message and thinking rows, so no two of them get the
        // same number.
        var texts = 0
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
        // A fresh Running per turn, so its counters and row maps start empty.
        val run = Running(turnId, sink)
        // Set before the process starts, so what Claude says while starting reaches this turn.
        running = run
        // Copied before ensure, so a prompt raised while the process starts already sees this
        // turn's trusted commands.
        trusted = settings.trusted
        try {
            // On a fresh start, ensure records the mode and model it launched with, so the apply
            // after it sends nothing.
            ensure(settings, cliSessionId, sink, turnId)
            apply(settings, restart = false)
            send(text, images)
            await(run, cancelled)
        } finally {
            // Cleared even when await throws, so later lines are not charged to a finished turn
            // and steer returns false.
            running = null
        }
    }

    /** Claude takes another user message mid-turn and reads it at its next step. */
    override fun steer(text: String, images: List<AgentImage>): Boolean {
        // With no running turn or no live process, the message is refused rather than queued.
        if (running == null || process?.alive != true) return false
        send(text, images)
        return true
    }

    override fun interrupt(run: Running) {
        // Sent with send rather than call, so nothing waits for the answer.
        process?.send(control("interrupt"))
    }

    /** The mode and model go to the live process as they are; neither needs a restart. */
    override fun apply(settings: AgentSettings, restart: Boolean): Boolean {
        trusted = settings.trusted
        // With no live process the settings wait for ensure, which launches with them.
        if (process?.alive != true) return true
        if (settings.mode != mode) {
            call(control("set_permission_mode", "mode" to settings.mode))
            mode = settings.mode
        }
        // Example: live model opus and settings.model null give wanted default, so set_model goes
        // out with a null model, leaving the choice to the CLI, and model becomes default.
        val wanted = settings.model ?: DEFAULT
        if (wanted != (model ?: DEFAULT)) {
            call(control("set_model", "model" to wanted.takeIf { it != DEFAULT }))
            model = wanted
        }
        return true
    }

    /**
     * Example: resume claude --resume, id abc, mode plan and no model give claude --resume abc
     * --permission-mode plan, each word passed through shellWord before joining.
     */
    override fun terminalCommand(settings: AgentSettings, cliSessionId: String): String =
        (resume + cliSessionId + listOf("--permission-mode", settings.mode) +
            (settings.model?.takeIf { it != DEFAULT }?.let { listOf("--model", it) } ?: emptyList()))
            .joinToString(" ") { shellWord(it) }

    /** How many lines the session's transcript holds; importSince reads what comes after them. */
    override fun mark(settings: AgentSettings, cliSessionId: String): String =
        transcript(cliSessionId).size.toString()

    /**
     * Each user entry with text opens a run whose sink comes from sinkFor, and later assistant
     * entries and tool results feed that run. Entries before the first such user entry, and lines
     * that are not JSON, are skipped. Returns how many turns were opened.
     */
    override fun importSince(
        mark: String,
        settings: AgentSettings,
        cliSessionId: String,
        sinkFor: (String) -> AgentSink,
    ): Int {
        // A mark that is not a number imports the whole transcript.
        val lines = transcript(cliSessionId).drop(mark.toIntOrNull() ?: 0)
        var run: Running? = null
        var turns = 0
        for (line in lines) {
            val entry = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: continue
            val message = entry.path("message")
            // A missing or unparseable timestamp falls back to now; only the user row uses it.
            val at = runCatching { java.time.Instant.parse(entry.path("timestamp").asString("")).toEpochMilli() }
                .getOrDefault(now())
            when (entry.path("type").asString("")) {
                "user" -> {
                    val said = said(message.path("content"))
                    if (said != null) {
                        // A user's own words open a turn; tool results belong to the one open.
                        val turnId = "cli-" + entry.path("uuid").asString("").ifBlank { UUID.randomUUID().toString() }
                        run = Running(turnId, sinkFor(turnId))
                        turns++
                        run.sink.item(AgentItemResponse("u-$turnId", turnId, "user", text = said, startedAt = at, endedAt = at))
                    } else {
                        run?.let { onToolResults(it, message.path("content")) }
                    }
                }
                "assistant" -> run?.let { onAssistant(it, message) }
            }
        }
        return turns
    }

    /** Starts Claude for [settings] unless a live process is there to reuse. */
    private fun ensure(settings: AgentSettings, cliSessionId: String?, sink: AgentSink, turnId: String) {
        // A live process keeps its own session, so cliSessionId is only looked at when starting
        // one.
        if (process?.alive == true) return
        // A saved session whose transcript is gone cannot be resumed: say so and start anew.
        val resumed = cliSessionId?.takeIf { Files.isRegularFile(transcriptFile(it)) }
        if (cliSessionId != null && resumed == null) {
            sink.item(AgentItemResponse(
                "n${ids.incrementAndGet()}-$turnId", turnId, "notice",
                text = "The earlier Claude Code session could not be resumed, so this continues in a new one. " +
                    "Claude does not see the messages above.",
                startedAt = now(), endedAt = now(),
            ))
        }
        // Example for mode plan, no model, no extra args and a resumable id abc: claude -p
        // --input-format stream-json --output-format stream-json --verbose
        // --include-partial-messages --permission-prompt-tool stdio --append-system-prompt, the
        // LINKABLE_REFERENCES text, --permission-mode plan --resume abc.
        val command = buildList {
            add(cliPath)
            addAll(args)
            addAll(listOf("-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose"))
            addAll(listOf("--include-partial-messages", "--permission-prompt-tool", "stdio"))
            addAll(listOf("--append-system-prompt", LINKABLE_REFERENCES, "--permission-mode", settings.mode))
            settings.model?.takeIf { it != DEFAULT }?.let { addAll(listOf("--model", it)) }
            resumed?.let { addAll(listOf("--resume", it)) }
        }
        // onLine and onExit are the process's callbacks. The settings are recorded after launch,
        // so apply compares against what the process started with.
        process = StdioProcess(command, root, env, ::onLine, ::onExit)
        mode = settings.mode
        model = settings.model ?: DEFAULT
        // A resumed id is kept until the init message or a result names the session; a new session
        // is null until then.
        sessionId = resumed
        // Blocks until the process answers initialize; an exit before then fails it through
        // onExit.
        call(control("initialize"))
    }

    private fun send(text: String, images: List<AgentImage>) {
        // Images go before the text in one content array, each as base64 with its media type.
        val content = buildList<Map<String, Any?>> {
            images.forEach {
                add(mapOf("type" to "image", "source" to mapOf("type" to "base64", "media_type" to it.mediaType, "data" to it.data)))
            }
            add(mapOf("type" to "text", "text" to text))
        }
        (process ?: throw AiFailure("AGENT_EXITED", "Claude Code is not running.")).send(mapOf(
            "type" to "user",
            "message" to mapOf("role" to "user", "content" to content),
            "parent_tool_use_id" to null,
            "session_id" to (sessionId ?: ""),
        ))
    }

    /**
     * Example: control with set_model and model opus gives a control_request with request_id req_7
     * and request holding subtype set_model and model opus. The extra fields land inside request
     * because + binds tighter than to.
     */
    private fun control(subtype: String, vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf(
        "type" to "control_request",
        "request_id" to "req_${ids.incrementAndGet()}",
        "request" to mapOf("subtype" to subtype) + fields,
    )

    /** Sends a control request and waits up to a minute for Claude's answer. */
    private fun call(request: Map<String, Any?>): JsonNode {
        val id = request.getValue("request_id") as String
        // Registered before sending, so an answer that comes back at once still finds its future.
        val future = CompletableFuture<JsonNode>()
        calls[id] = future
        try {
            (process ?: throw AiFailure("AGENT_EXITED", "Claude Code is not running.")).send(request)
            return try {
                future.get(60, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                throw AiFailure("AI_TIMEOUT", "Claude Code did not answer within a minute.", retryable = true)
            } catch (thrown: ExecutionException) {
                // Unwraps the failure that onLine or onExit completed the future with, so callers
                // get the AiFailure itself.
                throw thrown.cause ?: thrown
            }
        } finally {
            // Removed on every path, so a late answer to a timed-out request finds no entry and
            // onLine drops it.
            calls.remove(id)
        }
    }

    // Every pending call and the running turn fail with the reason read from stderr.
    internal fun onExit(code: Int, stderr: String) {
        // Cleared first, so the next turn's ensure starts a new process and steer refuses.
        process = null
        val error = failure(lastWords(stderr, "exit $code"))
        calls.values.forEach { it.completeExceptionally(error) }
        running?.done?.completeExceptionally(error)
    }

    internal fun onLine(line: String) {
        // Control traffic is handled at any time and the init session id is always kept. Stream,
        // assistant, user and result messages are dropped when no turn is running.
        val message = Json.mapper.readTree(line)
        when (message.path("type").asString("")) {
            "control_response" -> {
                val response = message.path("response")
                // An answer to no pending call, such as one that already timed out, is ignored.
                val pending = calls[response.path("request_id").asString("")] ?: return
                if (response.path("subtype").asString("") == "error") {
                    pending.completeExceptionally(failure(response.path("error").asString("Claude Code refused the request.")))
                } else {
                    pending.complete(response.path("response"))
                }
            }
            "control_request" -> onPermission(message.path("request_id").asString(""), message.path("request"))
            "system" -> if (message.path("subtype").asString("") == "init") {
                // A blank session id keeps the one already held.
                sessionId = message.path("session_id").asString("").ifBlank { null } ?: sessionId
                running?.sink?.started(sessionId, message.path("model").asString(null))
            }
            "stream_event" -> running?.let { onStream(it, message.path("event")) }
            "assistant" -> running?.let { onAssistant(it, message.path("message")) }
            "user" -> running?.let { onToolResults(it, message.path("message").path("content")) }
            "result" -> running?.let { onResult(it, message) }
        }
    }

    /** Partial text and thinking, streamed into rows that the whole message later settles. */
    private fun onStream(run: Running, event: JsonNode) {
        // The content block's index within the current message, or -1 when absent.
        val index = event.path("index").asInt(-1)
        // message_start clears the index map because indexes restart with each message. The
        // streamed queue is left for onAssistant to drain.
        when (event.path("type").asString("")) {
            "message_start" -> run.streaming.clear()
            "content_block_start" -> {
                // Only text and thinking blocks stream into rows; tool_use blocks wait for the
                // whole assistant message.
                val kind = when (event.path("content_block").path("type").asString("")) {
                    "text" -> "message"
                    "thinking" -> "thinking"
                    else -> return
                }
                val id = textId(run, kind)
                run.streaming[index] = id
                run.streamed.addLast(id)
                emit(run, AgentItemResponse(id, run.turnId, kind, text = "", status = "running", startedAt = now()))
                // A text block starting clears the sink's status.
                if (kind == "message") run.sink.status(null)
            }
            "content_block_delta" -> {
                val id = run.streaming[index] ?: return
                val delta = event.path("delta")
                // A text delta carries text and a thinking delta carries thinking; whichever is
                // non-empty is appended.
                val text = delta.path("text").asString("").ifEmpty { delta.path("thinking").asString("") }
                if (text.isNotEmpty()) run.sink.delta(id, "text", text)
            }
        }
    }

    private fun onAssistant(run: Running, message: JsonNode) {
        for (block in message.path("content")) {
            when (val type = block.path("type").asString("")) {
                "text", "thinking" -> {
                    val kind = if (type == "text") "message" else "thinking"
                    val text = block.path(type).asString("")
                    if (text.isBlank()) continue
                    // Takes the oldest streamed row, so the first complete block settles the first
                    // row opened. With nothing streamed, a fresh id is made.
                    val id = run.streamed.removeFirstOrNull() ?: textId(run, kind)
                    // Keeps the start time of the streamed row it settles.
                    val started = run.items[id]?.startedAt ?: now()
                    emit(run, AgentItemResponse(id, run.turnId, kind, text = text, status = "done", startedAt = started, endedAt = now()))
                }
                "tool_use" -> onToolUse(run, block)
            }
        }
        // Context is all the input read this step. Example: input 1200, cache read 30000 and cache
        // creation 500 give 31700. Zero sends nothing.
        message.path("usage").takeIf { it.isObject }?.let { usage ->
            val context = usage.path("input_tokens").asLong(0) + usage.path("cache_read_input_tokens").asLong(0) +
                usage.path("cache_creation_input_tokens").asLong(0)
            if (context > 0) run.sink.usage(AgentUsageResponse(contextTokens = context))
        }
    }

    /**
     * Example: the third text or thinking row of turn t9 gets m3-t9 as a message, or t3-t9 as
     * thinking.
     */
    private fun textId(run: Running, kind: String): String = "${if (kind == "message") "m" else "t"}${++run.texts}-${run.turnId}"

    /** A tool call, drawn as a running row; an edit's file is read first, for its kept change. */
    private fun onToolUse(run: Running, block: JsonNode) {
        // A tool use without an id gets no row, because results find their rows by that id.
        val id = block.path("id").asString("").ifBlank { return }
        val name = block.path("name").asString("tool")
        val input = block.path("input")
        run.inputs[id] = input
        val file = input.path("file_path").asString("").ifBlank { input.path("notebook_path").asString("") }.ifBlank { null }
        // The file is read once per tool use id, before the tool runs, so the kept change has
        // something to compare against. A null read still counts as recorded.
        if (name in EDITS && file != null && id !in run.before) run.before[id] = FileDiff.read(paths.absolute(file))
        val command = input.path("command").asString("").ifBlank { null }
        // Names not in CATEGORY become mcp when they start with mcp__, else other.
        val category = CATEGORY[name] ?: if (name.startsWith("mcp__")) "mcp" else "other"
        val shown = paths.show(file ?: input.path("path").asString("").ifBlank { null })
        // Example titles: mcp__files__read becomes files · read, a command shows its first line
        // cut to 120 characters, and a Write whose earlier read gave null is titled Create.
        emit(run, AgentItemResponse(
            id, run.turnId, "tool",
            category = category, tool = name,
            title = when (category) {
                "command" -> command?.lineSequence()?.firstOrNull()?.take(120) ?: "Run a command"
                "read" -> "Read ${shown ?: "a file"}"
                "edit" -> (if (name == "Write" && run.before[id] == null) "Create " else "Edit ") + (shown ?: "a file")
                "search" -> "Search “${input.path("pattern").asString("")}”"
                "todo" -> "Update the plan"
                "plan" -> "The plan"
                "web" -> input.path("url").asString("").ifBlank { null }?.let { "Open $it" }
                    ?: "Search the web: ${input.path("query").asString("")}"
                "task" -> input.path("description").asString("").ifBlank { "A sub-agent" }
                else -> name.removePrefix("mcp__").replace("__", " · ")
            },
            path = shown,
            command = command,
            input = clip(input.toString(), 8_000),
            text = input.path("plan").asString("").ifBlank { null },
            todos = todos(input),
            changes = if (category == "edit") proposed(name, input, run.before[id]) else emptyList(),
            status = "running",
            startedAt = now(),
        ))
        run.sink.status(null)
    }

    /** Tool results settle their rows; a finished edit inside the folder is kept. */
    private fun onToolResults(run: Running, content: JsonNode) {
        // Only tool_result blocks with a known row are settled; other blocks in the content are
        // skipped.
        for (result in content) {
            if (result.path("type").asString("") != "tool_result") continue
            val id = result.path("tool_use_id").asString("")
            val row = run.items[id] ?: continue
            val failed = result.path("is_error").asBoolean(false)
            // Content may be a string or an array of blocks, whose text blocks are joined.
            val output = result.path("content").let { if (it.isString) it.asString("") else said(it).orEmpty() }
            var changes = row.changes
            if (!failed && row.category == "edit") {
                val input = run.inputs[id]
                val file = input?.path("file_path")?.asString("")?.ifBlank { null }?.let(paths::absolute)
                // A kept change needs a file_path inside the folder and a before read from
                // onToolUse. A notebook edit carries notebook_path, so it is not re-read here.
                if (file != null && id in run.before && paths.inside(file)) {
                    val before = run.before[id]
                    val after = FileDiff.read(file)
                    // An edit that left the file as it was records nothing and keeps its proposed
                    // changes.
                    if (before != after) {
                        run.sink.kept(id, KeptChange(file, before, after))
                        changes = listOf(FileDiff.change(paths.show(file.toString()) ?: file.toString(), before, after, true, true))
                    }
                }
            }
            // Read rows show output only when they failed; other rows keep their output, with
            // blank output becoming null.
            emit(run, row.copy(
                status = if (failed) "failed" else "done",
                output = clip(output.ifBlank { null }).takeIf { row.category != "read" || failed },
                changes = changes,
                endedAt = now(),
            ))
        }
    }

    /** The end of a turn: its usage and cost, and whether it failed. */
    private fun onResult(run: Running, result: JsonNode) {
        // A result may name the session when init did not.
        sessionId = result.path("session_id").asString("").ifBlank { null } ?: sessionId
        val usage = result.path("usage")
        // Input counts fresh and cache-written tokens, and cache reads go to cachedTokens.
        // Example: input 40, cache creation 500, output 300 and cache read 9000 give 540 in, 300
        // out and 9000 cached.
        run.sink.usage(AgentUsageResponse(
            inputTokens = usage.path("input_tokens").asLong(0) + usage.path("cache_creation_input_tokens").asLong(0),
            outputTokens = usage.path("output_tokens").asLong(0),
            cachedTokens = usage.path("cache_read_input_tokens").asLong(0),
            costUsd = result.path("total_cost_usd").takeIf { it.isNumber }?.asDouble(),
        ))
        // Rows the turn left running end with it.
        for (item in run.items.values.toList()) {
            // Rows left waiting on an approval close too.
            if (item.status != "running" && item.status != "waiting") continue
            emit(run, item.copy(status = if (run.interrupted) "failed" else "done", endedAt = now()))
        }
        // An interrupted turn ends normally even when the result is an error. Otherwise the
        // failure is named by the result text or, failing that, the joined errors.
        if (result.path("is_error").asBoolean(false) && !run.interrupted) {
            run.done.completeExceptionally(failure(result.path("result").asString("").ifBlank {
                result.path("errors").mapElements { it.asString("") }.joinToString(" ").ifBlank { "The turn failed." }
            }))
        } else {
            run.done.complete(Unit)
        }
    }

    /** A permission prompt: allowed at once for a trusted command, else asked of the user. */
    private fun onPermission(requestId: String, request: JsonNode) {
        // Only can_use_tool is answered in kind; any other subtype gets an error reply, so the
        // request still gets an answer.
        if (request.path("subtype").asString("") != "can_use_tool") {
            return answer(requestId, error = "${request.path("subtype").asString("")} is not supported by this app.")
        }
        val input = request.path("input")
        val name = request.path("tool_name").asString("")
        // Prompts outside a turn are denied at once.
        val run = running ?: return answer(requestId, mapOf("behavior" to "deny", "message" to "Nobody is there to approve this."))
        val command = input.path("command").asString("").ifBlank { null }
        // A Bash command that TrustedCommand accepts against the trusted list is allowed with its
        // input unchanged, and no row or approval is shown.
        if (name == "Bash" && command != null && trusted.isNotEmpty() && TrustedCommand.allows(command, trusted)) {
            return answer(requestId, mapOf("behavior" to "allow", "updatedInput" to input))
        }
        val itemId = request.path("tool_use_id").asString("").ifBlank { null }
        // The tool's row, if one was drawn, turns to waiting while the user decides.
        val item = itemId?.let { run.items[it] }?.let { it.copy(status = "waiting") }?.also { emit(run, it) }
        val category = item?.category ?: CATEGORY[name]
        // The kind follows the row's category, else the tool name's category. The approval id
        // prefixes claude- to the request id.
        val approval = AgentApprovalResponse(
            id = "claude-$requestId", sessionId = "", turnId = run.turnId,
            kind = when (category) {
                "command" -> "command"
                "edit" -> "edit"
                "plan" -> "plan"
                else -> "tool"
            },
            title = item?.title ?: "Use $name",
            itemId = itemId, toolCallId = itemId, source = "can_use_tool", tool = name,
            command = command, path = item?.path, input = clip(input.toString(), 8_000),
            reason = request.path("decision_reason").asString("").ifBlank { null },
            quotedText = input.path("plan").asString("").ifBlank { null },
            changes = item?.changes ?: emptyList(),
        )
        // The callback answers the same request id. allow_session also sends a session-scoped
        // allow rule naming only the tool, with no command or path.
        run.sink.approval(PendingApproval(approval) { decision ->
            when {
                !decision.allowed ->
                    answer(requestId, mapOf("behavior" to "deny", "message" to (decision.message ?: "The user declined this.")))
                decision.kind == Decision.ALLOW_SESSION -> answer(requestId, mapOf(
                    "behavior" to "allow", "updatedInput" to input,
                    "updatedPermissions" to listOf(mapOf(
                        "type" to "addRules", "rules" to listOf(mapOf("toolName" to name)),
                        "behavior" to "allow", "destination" to "session",
                    )),
                ))
                else -> answer(requestId, mapOf("behavior" to "allow", "updatedInput" to input))
            }
            // A plan that is allowed may leave plan mode for the mode the user picked.
            decision.mode?.takeIf { decision.allowed && it != mode }?.let { next ->
                process?.send(control("set_permission_mode", "mode" to next))
                // Sent without waiting, and the new mode is recorded so apply does not send it
                // again.
                mode = next
                run.sink.modeChanged(next)
            }
        })
    }

    private fun answer(requestId: String, response: Any? = null, error: String? = null) {
        // With no process, the answer is dropped.
        process?.send(mapOf(
            "type" to "control_response",
            "response" to if (error != null) mapOf("subtype" to "error", "request_id" to requestId, "error" to error)
            else mapOf("subtype" to "success", "request_id" to requestId, "response" to response),
        ))
    }

    private fun emit(run: Running, item: AgentItemResponse) {
        // Stored before it goes to the sink, so later copies start from the latest version.
        run.items[item.id] = item
        run.sink.item(item)
    }

    /** The diff an edit proposes, read from its input before it runs. */
    private fun proposed(name: String, input: JsonNode, before: String?): List<AgentChangeResponse> {
        // Only file_path is read, so a notebook edit shows no proposed diff.
        val file = input.path("file_path").asString("").ifBlank { return emptyList() }
        val shown = paths.show(file) ?: file
        val inside = paths.inside(paths.absolute(file))
        // Write proposes its content. Edit replaces the first literal match of old_string in the
        // earlier text: a=1 b=2 with old b=2 and new b=3 gives a=1 b=3. Other edit tools show the
        // file unchanged.
        val after = when (name) {
            "Write" -> input.path("content").asString("")
            "Edit" -> before?.replaceFirst(input.path("old_string").asString(""), input.path("new_string").asString(""))
                ?: input.path("new_string").asString("")
            else -> return listOf(FileDiff.change(shown, before, before, inside, false))
        }
        // An Edit with no earlier text shows old_string against new_string instead.
        return listOf(FileDiff.change(shown, if (name == "Edit" && before == null) input.path("old_string").asString("") else before, after, inside, false))
    }

    private fun todos(input: JsonNode): List<AgentTodo> = input.path("todos").mapElements {
        AgentTodo(it.path("content").asString(""), it.path("status").asString("pending"))
    }

    /** The words of a user message's text blocks, or null when it has none, as with tool results. */
    private fun said(content: JsonNode): String? = when {
        // Tool results come as tool_result blocks with no text blocks, so they give null and
        // importSince never opens a turn for them.
        content.isString -> content.asString("")
        else -> content.filter { it.path("type").asString("") == "text" }
            .joinToString("\n") { it.path("text").asString("") }
            .ifBlank { null }
    }

    /**
     * Example: claudeDir /c, root /work/my_app and id abc give /c/projects/-work-my-app/abc.jsonl.
     */
    private fun transcriptFile(cliSessionId: String): Path =
        claudeDir.resolve("projects").resolve(project(root)).resolve("$cliSessionId.jsonl")

    /**
     * Blank lines are dropped here, and mark counts lines through this too, so the mark matches
     * the lines importSince skips. A missing file gives an empty list.
     */
    private fun transcript(cliSessionId: String): List<String> =
        transcriptFile(cliSessionId).takeIf(Files::isRegularFile)?.let(Files::readAllLines)?.filter { it.isNotBlank() }
            ?: emptyList()

    private fun now() = System.currentTimeMillis()

    companion object {
        /** The model value that leaves the choice to Claude Code. */
        const val DEFAULT = "default"

        // Tools whose file is read before they run, so a kept change can be drawn.
        private val EDITS = setOf("Write", "Edit", "MultiEdit", "NotebookEdit")

        // Maps a tool name to its row category and to the kind of approval it raises.
        private val CATEGORY = mapOf(
            "Read" to "read", "Write" to "edit", "Edit" to "edit", "MultiEdit" to "edit", "NotebookEdit" to "edit",
            "Bash" to "command", "Grep" to "search", "Glob" to "search", "LS" to "list",
            "WebFetch" to "web", "WebSearch" to "web", "TodoWrite" to "todo", "Task" to "task",
            "ExitPlanMode" to "plan",
        )

        /** The folder name Claude keeps a project's transcripts under: its path, each other character a dash. */
        fun project(root: Path): String = root.toAbsolutePath().normalize().toString().replace(Regex("[^A-Za-z0-9]"), "-")

        /** Maps a Claude Code error text to the failure shown to the user. */
        fun failure(text: String): AiFailure {
            // Checked in order, so a text naming both a login and a rate limit maps to the sign-in
            // failure. Example: Rate limit reached maps to AI_RATE_LIMITED.
            val lower = text.lowercase(Locale.ROOT)
            System.err.println("Agent: Claude Code failed: $text")
            return when {
                "login" in lower || "log in" in lower || "unauthorized" in lower || StatusCodes.mentions(lower, 401) ->
                    AiFailure("AI_PROVIDER_AUTH", "Claude Code is not signed in. Run `claude` in a terminal once.")
                "usage limit" in lower || "rate limit" in lower || StatusCodes.mentions(lower, 429) ->
                    AiFailure("AI_RATE_LIMITED", "Claude Code reached its usage limit. Wait for it to reset, or pick another agent.")
                else -> AiFailure("AGENT_EXITED", "Claude Code stopped before it finished. Try again.")
            }
        }

        /** The models and commands a Claude Code install offers, from its initialize answer; null when it cannot be asked. */
        fun catalog(cliPath: String, env: Map<String, String>, workDir: Path): ClaudeCatalog? {
            // A separate short-lived process in workDir, with no session or permission flags, used
            // only to ask initialize.
            Files.createDirectories(workDir)
            val answer = CompletableFuture<JsonNode?>()
            val process = runCatching {
                StdioProcess(
                    listOf(cliPath, "-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose"),
                    workDir, env,
                    { line ->
                        val message = Json.mapper.readTree(line)
                        // Any control_response completes the answer, whichever request it replies
                        // to. An exit completes it with null, so the wait ends early.
                        if (message.path("type").asString("") == "control_response") answer.complete(message.path("response").path("response"))
                    },
                    { _, _ -> answer.complete(null) },
                )
            }.getOrNull() ?: return null
            return try {
                process.send(mapOf("type" to "control_request", "request_id" to "catalog", "request" to mapOf("subtype" to "initialize")))
                // Waits up to 15 seconds; a timeout throws and, like any other error here, gives
                // null.
                val result = answer.get(15, TimeUnit.SECONDS) ?: return null
                ClaudeCatalog(
                    result.path("models").mapElements { model ->
                        val id = model.path("value").asString("")
                        // Each model is paired with whether its id is the default value, and
                        // CatalogOrder sorts these pairs. Blank ids are dropped before sorting.
                        AgentModelOption(
                            id, model.path("displayName").asString("").ifBlank { id },
                            model.path("description").asString("").ifBlank { null },
                        ) to (id == DEFAULT)
                    }.filter { it.first.id.isNotBlank() }.sortedWith(CatalogOrder()).map { it.first },
                    result.path("commands").mapElements {
                        AgentCommand(
                            it.path("name").asString(""),
                            it.path("description").asString("").ifBlank { null },
                            it.path("argumentHint").asString("").ifBlank { null },
                        )
                    }.filter { it.name.isNotBlank() },
                )
            } catch (e: Exception) {
                null
            } finally {
                // Closed on every path, including a failed send.
                process.close()
            }
        }
    }
}
