package com.altatix.agent.runtime.acp

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.AgentSink
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.LINKABLE_REFERENCES
import com.altatix.agent.runtime.NoSink
import com.altatix.agent.runtime.Paths
import com.altatix.agent.runtime.PendingApproval
import com.altatix.agent.runtime.StdioAgentRuntime
import com.altatix.agent.runtime.shellWord
import com.altatix.ai.AiFailure
import com.altatix.ai.provider.StatusCodes
import com.altatix.ai.provider.acp.JsonRpcError
import com.altatix.ai.provider.acp.JsonRpcHandler
import com.altatix.ai.provider.acp.JsonRpcPeer
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentItemResponse
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException

/**
 * An agent runtime that drives any agent speaking the Agent Client Protocol
 * over stdio. One CLI process stays open across turns.
 *
 * Provider specifics arrive through [agent] and the constructor; everything here
 * is ACP.
 */
class AcpRuntime(
    private val agent: AcpAgent,
    private val cliPath: String,
    private val root: Path,
    private val args: List<String> = listOf(),
    private val resume: List<String> = listOf(),
    private val env: Map<String, String> = mapOf(),
    private val learned: (AcpCatalog) -> Unit = {},
) : StdioAgentRuntime<AcpRuntime.Running>() {
    /**
     * The paths agents name in their replies resolve against [root], the project
     * itself.
     */
    private val paths = Paths(root)

    @Volatile private var peer: JsonRpcPeer? = null
    @Volatile private var sessionId: String? = null
    private var canLoad = false
    private var canResume = false
    private var takesImages = false
    private var signIns: List<String> = listOf()

    // What the running process is currently set to. The agent reports it when a
    // session opens.
    @Volatile private var options = AcpOptions()
    private var catalog = AcpCatalog()

    // A session just created, whose first prompt still carries the preamble.
    private var fresh = false

    // Collects the past turns while a loaded session is replayed, so an imported
    // chat carries what the agent did and not only what was said.
    @Volatile private var replay: AcpReplay? = null

    // The chat's permission rules, taken from its settings.
    @Volatile private var trusted: List<String> = listOf()

    // The panels asked about and not yet answered, by request id.
    private val asking = ConcurrentHashMap<String, JsonNode>()

    override fun turn(
        turnId: String,
        text: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: AgentSink,
        cancelled: () -> Boolean,
    ) {
        val run = Running(turnId, sink, AcpSteps(turnId, sink, paths))
        trusted = settings.trusted
        // Published before the session opens, so mode and model reports arriving while it opens
        // already reach this turn's sink.
        running = run
        try {
            open(settings, cliSessionId, sink, turnId)
            set(settings)

            val session = sessionId ?: throw AiFailure("AGENT_EXITED", "${agent.label} did not open a session.", false)
            val peer = peer ?: throw AiFailure("AGENT_EXITED", "${agent.label} is not running.", false)
            val request = peer.request(
                method = "session/prompt",
                params = mapOf(
                    "sessionId" to session,
                    "prompt" to prompt(text, images),
                ),
            ) ?: throw AiFailure("AGENT_EXITED", "${agent.label} is not running.", false)
            // The opening prompt has been said; the preamble rides only there.
            fresh = false

            request.whenComplete { result, error ->
                if (error != null) {
                    // Any step left open is closed as interrupted, whether the user stopped the
                    // turn or the call failed.
                    run.steps.finish(stopped = true)
                    // A turn stopped at the user's request is not a failure.
                    if (run.interrupted) run.done.complete(Unit)
                    else run.done.completeExceptionally(failure(error))
                    return@whenComplete
                }
                // A reply without a stop reason counts as a normal end of turn.
                val reason = result.path("stopReason").asString("end_turn")
                run.steps.used(result)
                run.steps.finish(stopped = reason == "cancelled")
                when (reason) {
                    // These end the turn, not the session. Tell the user rather
                    // than leaving a half-finished answer looking complete.
                    "max_turn_requests", "max_tokens" -> {
                        sink.item(notice(turnId, "${agent.label} stopped at its limit for one turn. Send “go on” to continue."))
                        run.done.complete(Unit)
                    }
                    "refusal" -> run.done.completeExceptionally(
                        AiFailure("AGENT_REFUSED", "${agent.label} declined to go on with this.", false),
                    )
                    else -> run.done.complete(Unit)
                }
            }
            // Blocks until the completion above settles [done] or [cancelled] turns true.
            await(run, cancelled)
        } finally {
            // With no turn running, later permission requests are answered as cancelled and later
            // updates are dropped.
            running = null
        }
    }

    /** Steering a turn that is already running is not supported. */
    override val steers = false
    override fun steer(text: String, images: List<AgentImage>) = false

    /**
     * Settings are pushed to the live process at the next turn, so none of
     * them needs a restart.
     */
    override fun apply(settings: AgentSettings, restart: Boolean): Boolean {
        trusted = settings.trusted
        return true
    }

    // The resume arguments come first and the session id last, each quoted for a shell.
    override fun terminalCommand(settings: AgentSettings, cliSessionId: String): String =
        (resume + cliSessionId).joinToString(" ") { shellWord(it) }

    // --- Everything said and done, replayed by the agent ---------------------

    /** How many turns the agent already has, so a later sync finds only the new ones. */
    override fun mark(settings: AgentSettings, cliSessionId: String) =
        history(settings, cliSessionId).size.toString()

    /**
     * Replays the conversation from [mark] and hands each turn to the imported
     * chat, its user message and tool steps included.
     */
    override fun importSince(
        mark: String,
        settings: AgentSettings,
        cliSessionId: String,
        sinkFor: (String) -> AgentSink,
    ): Int {
        // A mark that is not a number imports every turn. For example, mark "3" and a history of 5
        // turns imports the last 2.
        val turns = history(settings, cliSessionId).drop(mark.toIntOrNull() ?: 0)
        for (turn in turns) {
            // Each imported turn gets its own id, so no two share a sink.
            val turnId = "cli-" + UUID.randomUUID()
            val sink = sinkFor(turnId)
            val at = System.currentTimeMillis()
            if (turn.said.isNotBlank()) {
                sink.item(AgentItemResponse(id = "u-" + turnId, turnId = turnId, kind = "user", text = turn.said, startedAt = at, endedAt = at))
            }
            val steps = AcpSteps(turnId, sink, paths)
            for (update in turn.updates) steps.update(update)
            steps.finish(stopped = false)
        }
        return turns.size
    }

    /** The whole conversation, read by loading the session into a process nobody sent a prompt to. */
    private fun history(settings: AgentSettings, cliSessionId: String): List<AcpReplay.Turn> {
        // Starts over in a fresh process, closing any session that was open.
        close()
        // The live process and its open session are closed. The next turn finds no peer and opens
        // the session again.
        start()
        // An agent that cannot load sessions has no history to give, so its mark is "0".
        if (!canLoad) return listOf()
        val collected = AcpReplay()
        // Set before the load call, so every update it replays is collected by [told] instead of
        // shown.
        replay = collected
        try {
            val loaded = call(
                method = "session/load",
                params = mapOf("sessionId" to cliSessionId, "cwd" to root.toString(), "mcpServers" to listOf<Any>()),
            )
            // The replay is collected, not shown, so the opening goes to no sink.
            opened(cliSessionId, loaded, NoSink)
        } finally {
            replay = null
        }
        // Restores the rules of this chat, which the call into [history] may have been made for.
        trusted = settings.trusted
        return collected.turns
    }

    /** Continue the open session, the saved one in this process, or load it, else start a new one. */
    private fun open(settings: AgentSettings, cliSessionId: String?, sink: AgentSink, turnId: String) {
        // The session is already open in this process, so there is nothing to resume.
        if (peer?.alive == true && sessionId != null) return
        start()
        if (cliSessionId != null) {
            // Resume the saved session where the agent supports it, else load it.
            val reopened = runCatching { continueSession(cliSessionId) }.getOrNull()
            if (reopened != null) {
                opened(cliSessionId, reopened, sink)
                return
            }
            // The saved session could not be continued; say so before opening a new one.
            sink.item(notice(turnId, "The earlier ${agent.label} session could not be continued, so this goes on in a new one. ${agent.label} does not see the messages above."))
        }
        val created = signedIn { call("session/new", mapOf("cwd" to root.toString(), "mcpServers" to listOf<Any>())) }
        // A reply without an id is treated as no session at all.
        val id = created.path("sessionId").asString("")
        if (id.isBlank()) throw AiFailure("AGENT_EXITED", "${agent.label} did not open a session.", false)
        // Only a new session gets the preamble; a resumed or loaded one already had it.
        fresh = true
        opened(id, created, sink)
    }

    private fun continueSession(id: String): JsonNode? {
        val params = mapOf("sessionId" to id, "cwd" to root.toString(), "mcpServers" to listOf<Any>())
        // Resume is preferred, since it continues without replaying the old turns.
        if (canResume) return signedIn { call("session/resume", params) }
        if (!canLoad) return null
        // Loading is a replay. The turn is already on screen, so the old ones
        // being replayed must not be shown a second time.
        replay = AcpReplay()
        return try {
            signedIn { call("session/load", params) }
        } finally {
            replay = null
        }
    }

    private fun opened(id: String, result: JsonNode, sink: AgentSink) {
        sessionId = id
        options = AcpOptions.of(result)
        // The commands learned so far are kept; only the options are replaced.
        catalog = catalog.copy(options)
        learned(catalog)
        // Reports the session id and its current model to the sink.
        sink.started(cliSessionId = id, model = options.currentModel)
    }

    private fun start() {
        // Dropping the old peer first makes its listener stop counting as current, so the old
        // process can no longer reach this runtime.
        close()
        // Built before the peer, fed after it exists, so that frames arriving any
        // time after the process starts still find somebody to answer them.
        val listener = Listener()
        // The exit code and the last of stderr become the failure for a process that quits.
        val started = JsonRpcPeer(listOf(cliPath) + args + agent.acpArgs, root, env, listener) { code, stderr ->
            failure(lastWords(stderr, "exit $code"))
        }
        // Until [peer] is assigned below, the listener is not current, so early requests are
        // refused and early notifications dropped.
        listener.of = started
        peer = started

        // Must follow the peer assignment, since [call] goes through [peer].
        val hello = call(
            "initialize",
            mapOf(
                "protocolVersion" to PROTOCOL_VERSION,
                // Neither file access nor a terminal is offered to the agent.
                "clientCapabilities" to mapOf(
                    "fs" to mapOf("readTextFile" to false, "writeTextFile" to false),
                    "terminal" to false,
                ),
                "clientInfo" to mapOf("name" to "wtfcode", "title" to "wtfcode", "version" to "1"),
            ),
        )

        val can = hello.path("agentCapabilities")
        val sessions = can.path("sessionCapabilities")
        // Either the older flag or the session capability counts as able to load.
        canLoad = can.path("loadSession").asBoolean(false) || !sessions.path("load").isMissingNode()
        canResume = !sessions.path("resume").isMissingNode()
        takesImages = can.path("promptCapabilities").path("image").asBoolean(false)
        // Methods without an id cannot be named to the agent, so they are dropped.
        signIns = mapElements(hello.path("authMethods")) { it.path("id").asString("") }.filter { it.isNotBlank() }
    }

    /** Run [ask], and if it is refused for need of a sign-in, complete the agent's own sign-in once and run it again. */
    private fun signedIn(ask: () -> JsonNode): JsonNode = try {
        ask()
    } catch (e: JsonRpcError) {
        // Only a sign-in error is retried, and only once, with the method the agent picks from
        // those it offered.
        val method = if (e.needsSignIn) agent.quietSignIn(signIns) else null
        if (method == null) throw failure(e)
        call("authenticate", mapOf("methodId" to method))
        ask()
    }

    /**
     * Push the chat's choices at the live process, where they differ from what
     * it reports.
     */
    private fun set(settings: AgentSettings) {
        val session = sessionId ?: return
        // Compared against what the agent reported before this call; each successful step updates
        // [options] as it goes.
        val now = options

        // Permission mode.
        settings.mode.takeIf { it != now.currentMode && now.modes.any { m -> m.id == it } }?.let { mode ->
            // Through the agent's config option where it has one, else the mode
            // call. The option answers with the config it now has, which is read
            // back in setOption.
            now.modeOption?.let { setOption(session, it, mode) }
                ?: call("session/set_mode", mapOf("sessionId" to session, "modeId" to mode))
            // Recorded by hand, since [session/set_mode] does not hand back new options.
            options = options.copy(currentMode = mode)
        }

        // Model, set only when the agent offers it.
        settings.model?.takeIf { it != DEFAULT && it != now.currentModel }?.let { model ->
            val accepted = now.modelOption
                ?.takeIf { now.models.any { m -> m.id == model } }
                ?.let { setOption(session, it, model) }
                ?: when {
                    // The model call is tried when the model is among the listed model ids,
                    // whatever options exist.
                    model in now.modelIds -> call("session/set_model", mapOf("sessionId" to session, "modelId" to model))
                    // An agent with a model option that does not list this model
                    // is not asked by the older call.
                    now.modelOption != null -> null
                    now.models.any { it.id == model } -> call("session/set_model", mapOf("sessionId" to session, "modelId" to model))
                    else -> null
                }
            // A model that was not accepted is neither recorded nor reported.
            if (accepted != null) {
                options = options.copy(currentModel = model)
                // No session id is passed, so only the model changes in the sink.
                running?.sink?.started(null, model)
            }
        }

        // Effort, only where the agent has an effort option.
        settings.effort?.takeIf { it != DEFAULT && it != now.currentEffort && it in now.efforts }
            ?.let { effort -> now.effortOption?.let { setOption(session, it, effort); options = options.copy(currentEffort = effort) } }
    }

    /**
     * Sets one config option and takes back the whole set that comes in reply,
     * when there is one.
     */
    private fun setOption(session: String, option: String, value: String): JsonNode {
        val result = call("session/set_config_option", mapOf("sessionId" to session, "configId" to option, "value" to value))
        // Merged into the current options instead of replacing them, in case the reply carries
        // only part of them.
        if (result.has("configOptions")) options = options.with(AcpOptions.of(result))
        return result
    }

    /**
     * The preamble goes only into a session's first prompt, and images only to
     * an agent that takes them.
     */
    private fun prompt(text: String, images: List<AgentImage>): List<Map<String, Any>> = buildList {
        // The preamble is its own text block, ahead of the user's text.
        if (fresh) add(mapOf("type" to "text", "text" to PREAMBLE))
        add(mapOf("type" to "text", "text" to text))
        // Images sent to an agent that does not take them are left out without notice.
        if (takesImages) for (image in images) add(mapOf("type" to "image", "mimeType" to image.mediaType, "data" to image.data))
    }

    private fun call(method: String, params: Any): JsonNode {
        val peer = peer ?: throw AiFailure("AGENT_EXITED", "${agent.label} is not running.", false)
        try {
            return peer.call(method, params)
        } catch (e: TimeoutException) {
            // A timeout is the one failure here marked as worth retrying.
            throw AiFailure("AI_TIMEOUT", "${agent.label} did not answer within a minute.", true)
        }
    }

    override fun interrupt(run: Running) {
        val session = sessionId ?: return
        // Pending permission questions are answered as cancelled before the
        // session itself is told to cancel.
        for (key in asking.keys.toList()) {
            val id = asking.remove(key) ?: continue
            // A reply that fails does not keep the cancel from being sent.
            runCatching { peer?.reply(id, AcpPermissions.CANCELLED) }
        }
        // A notification, so no answer is waited for.
        peer?.notify("session/cancel", mapOf("sessionId" to session))
    }

    override fun close() {
        val p = peer
        // Cleared before closing, so the listener no longer counts as current and an exit from
        // this process is not treated as a crash.
        peer = null
        sessionId = null
        p?.close()
    }

    override val alive: Boolean get() = peer?.alive ?: false

    // --- Messages from the agent ----------------------------------------------

    /**
     * Answers a request the agent made of us. Only permission requests are
     * taken; anything else is refused.
     */
    private fun asked(id: JsonNode, method: String, params: JsonNode) {
        val run = running

        // Only permission requests are answered.
        if (method != "session/request_permission") {
            peer?.refuse(id, "$method is not something this app offers.")
            return
        }

        // A stray question for a turn that has ended is refused, not trusted.
        if (run == null) {
            peer?.reply(id, AcpPermissions.CANCELLED)
            return
        }

        // A question the chat's rules already answer is allowed without asking.
        val item = run.steps.asking(params.path("toolCall"))
        if (AcpPermissions.trusted(params, item, trusted)) {
            peer?.reply(id, AcpPermissions.answer(params, Decision("allow")))
            return
        }

        // The key is the id's JSON text, so a numeric id and a string id with the same digits are
        // different keys.
        val key = id.toString()
        // Recorded before the approval is shown, so an interrupt that comes meanwhile can still
        // answer it as cancelled.
        asking[key] = id
        val approval = AcpPermissions.approval(
            id = "acp-" + UUID.randomUUID(),
            turnId = run.turnId,
            label = agent.label,
            params = params,
            item = item,
        )
        run.sink.approval(PendingApproval(approval) { decision ->
            // A decision arriving twice, or after the turn was cancelled, must
            // not answer the agent again.
            if (asking.remove(key) != null) {
                peer?.reply(id, AcpPermissions.answer(params, decision))
            }
        })
    }

    /**
     * Carries an update from the agent out to the conversation.
     */
    private fun told(method: String, params: JsonNode) {
        // Notifications other than session updates are ignored.
        if (method != "session/update") return
        val update = params.path("update")

        // A session being replayed is collected, not shown.
        replay?.let { replay ->
            replay.add(update)
            return
        }

        when (update.path("sessionUpdate").asString("")) {
            "config_option_update" -> {
                // The agent reports its config options back whole.
                options = options.with(AcpOptions.of(update))
                return
            }
            "available_commands_update" -> {
                val commands = mapElements(update.path("availableCommands")) { c ->
                    AgentCommand(
                        name = c.path("name").asString(""),
                        description = c.path("description").asString("").ifBlank { null },
                        argumentHint = c.path("input").path("hint").asString("").ifBlank { null },
                    )
                }.filter { it.name.isNotBlank() }
                catalog = catalog.copy(commands = commands)
                learned(catalog)
                return
            }
            "current_mode_update" -> {
                // A blank mode id leaves everything unchanged and reaches no step.
                val mode = update.path("currentModeId").asString("").ifBlank { return }
                options = options.copy(currentMode = mode)
                running?.sink?.modeChanged(mode)
                return
            }
        }
        // Updates coming while no turn runs are dropped.
        running?.steps?.update(update)
    }

    /**
     * The CLI quit on its own. The turn in flight fails with what it last said.
     */
    private fun ended(code: Int, stderr: String) {
        peer = null
        sessionId = null
        // The process is gone, so pending questions are forgotten without a reply.
        asking.clear()
        running?.done?.completeExceptionally(failure(lastWords(stderr, "exit $code")))
    }

    private fun notice(turnId: String, text: String): AgentItemResponse {
        val at = System.currentTimeMillis()
        return AgentItemResponse(id = "n-" + UUID.randomUUID(), turnId = turnId, kind = "notice", text = text, startedAt = at, endedAt = at)
    }

    // --- Failures ---------------------------------------------------------------

    /**
     * Turns an error into a failure the user can act on: a sign-in, a usage
     * limit, or an agent that stopped.
     */
    private fun failure(error: Throwable): Exception = when (error) {
        is AiFailure -> error
        is JsonRpcError -> if (error.needsSignIn) signedOut() else failure(error.message)
        else -> failure(error.message ?: error::class.simpleName ?: "unknown")
    }

    private fun failure(text: String): AiFailure {
        // The full words go to the console; the user gets a message by kind.
        System.err.println("Agent: ${agent.label} failed: $text")
        val lower = text.lowercase()
        return when {
            // Sign-in words are checked before usage-limit words, so text that mentions both is
            // reported as a sign-in problem.
            lower.contains("auth") || lower.contains("login") || lower.contains("log in") ||
                lower.contains("sign in") || lower.contains("unauthorized") || StatusCodes.mentions(lower, 401) -> signedOut()
            lower.contains("quota") || lower.contains("rate limit") || lower.contains("usage limit") ||
                StatusCodes.mentions(lower, 429) ->
                AiFailure("AI_RATE_LIMITED", "${agent.label} reached its usage limit. Wait for it to reset, or pick another agent.", retryable = false)
            else -> AiFailure("AGENT_EXITED", "${agent.label} stopped before it finished. Try again.", retryable = false)
        }
    }

    private fun signedOut() = AiFailure(
        "AI_PROVIDER_AUTH",
        "${agent.label} is not signed in. Run `${agent.signInCommand}` in a terminal once.",
        retryable = false,
    )

    class Running(turnId: String, sink: AgentSink, val steps: AcpSteps) : StdioAgentRuntime.Turn(turnId, sink)

    companion object {
        /** The protocol version this app speaks. */
        const val PROTOCOL_VERSION = 1

        /**
         * The setting value meaning the agent's own default. Where a setting is
         * this, nothing is pushed at the agent.
         */
        const val DEFAULT = "default"

        /**
         * Sent once, ahead of the first message, so references in replies can
         * be linked.
         */
        private const val PREAMBLE = LINKABLE_REFERENCES
    }

    /** The listener and the peer depend on each other, so one is plugged into the other. */
    private inner class Listener : JsonRpcHandler {
        /**
         * Set from the starting thread and read on the peer's threads.
         */
        @Volatile var of: JsonRpcPeer? = null

        /** True while its peer is still the runtime's current one. */
        private val current: Boolean get() = of != null && of === peer

        override fun request(id: JsonNode, method: String, params: JsonNode) {
            // Requests from a process that is no longer current still get a refusal, so the agent
            // does not wait for an answer.
            if (current) asked(id, method, params) else of?.refuse(id, "This session has ended.")
        }

        override fun notification(method: String, params: JsonNode) {
            if (current) told(method, params)
        }

        override fun exited(code: Int, stderr: String) {
            if (current) ended(code, stderr)
        }
    }
}
