package com.altatix.agent

import com.altatix.agent.runtime.AgentRuntime
import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.AgentSink
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.PendingApproval
import com.altatix.ai.AiFailure
import com.altatix.ai.usage.UsageRecorder
import com.altatix.client.request.AgentImage
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentSessionResponse
import com.altatix.client.response.AgentUsageResponse
import com.altatix.client.response.ErrorResponse
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One agent session: its state lives in the store, a running process is only a cache. */
class AgentSession(
    stored: StoredSession,
    private val store: AgentStore,
    private val events: AgentEvents,
    private val newRuntime: (provider: String, root: Path) -> AgentRuntime,
    private val agent: AgentProvider,
    private val usage: UsageRecorder?,
    private val notifier: Notifier = Notifier.NONE,
    /** Where turns run: tied to the server, never to a request, so a dropped connection does not stop the work. */
    private val turns: CoroutineScope,
) {
    /**
     * Replaced as a whole with copies, never changed in place.
     */
    @Volatile
    var stored: StoredSession = stored

    @Volatile
    var runtime: AgentRuntime? = null

    /** The turn in flight: set means the agent is working. */
    @Volatile
    var turnId: String? = null

    /** Last time a turn started or finished. */
    @Volatile
    var lastUsed: Long = System.currentTimeMillis()

    @Volatile
    private var stopping: Boolean = false

    /** Set by restart(): the process is closed at the next turn start or turn end. */
    private val restarting = AtomicBoolean(false)

    private val lock = Any()

    /**
     * Insertion order keeps approvals() in the order requests arrived.
     */
    private val pending = LinkedHashMap<String, PendingApproval>()

    /** Decided requests stay answerable until the next turn starts, so a retry gets the same answer. */
    private val decided = ArrayList<AgentApprovalResponse>()

    /** Changes the agent kept, per tool item. */
    internal val kept = HashMap<String, MutableList<KeptChange>>()

    /** Sequence number of each item, so reloads keep items in order. */
    private val seqs = HashMap<String, Long>()

    /**
     * Read and advanced only under the lock, through place().
     */
    private var nextSeq = 0L

    /** Skill paths passed to the runtime with the settings. */
    @Volatile
    var skills: List<Path> = emptyList()

    /** Trusted origins passed to the runtime with the settings. */
    @Volatile
    var trusted: List<String> = emptyList()

    /**
     * Set only while run() drives a turn.
     */
    @Volatile
    private var live: AgentSink? = null

    /** Counts steering messages, so each one gets its own item id. */
    private var steered = 0

    /** Next seq starts past whatever a previous run on this store left behind, so records from two runs never collide. */
    init {
        // If maxSeq returns 41, the first new item gets 42.
        nextSeq = store.maxSeq(stored.id) + 1
    }

    /** True while a live process is held and no restart is pending. */
    val holdsProcess: Boolean get() = runtime?.alive == true && !restarting.get()

    val id: String get() = stored.id

    val root: Path get() = Path.of(stored.workspace)

    /**
     * The model "default" is passed as null.
     */
    val settings: AgentSettings
        get() = AgentSettings(stored.model.takeIf { it != "default" }, stored.effort, stored.mode, skills, trusted)

    fun response(): AgentSessionResponse = synchronized(lock) {
        AgentSessionResponse(
            id = stored.id,
            provider = stored.provider,
            title = stored.title,
            model = stored.model,
            effort = stored.effort,
            mode = stored.mode,
            state = when {
                // Idle wins over pending approvals; "waiting" needs both a turn and a pending
                // request.
                turnId == null -> "idle"
                pending.isNotEmpty() -> "waiting"
                else -> "running"
            },
            createdAt = stored.createdAt,
            updatedAt = stored.updatedAt,
            actualModel = stored.actualModel,
            usage = stored.usage,
            turnId = turnId,
            handedOff = stored.handoff != null,
        )
    }

    /** Approval requests still waiting for an answer. */
    fun approvals(): List<AgentApprovalResponse> =
        synchronized(lock) { pending.values.map { it.approval } }

    fun hasKept(itemId: String): Boolean = synchronized(lock) { itemId in kept }

    /** Every change under one tool card, in the order the agent made it. */
    fun kept(itemId: String): List<KeptChange> = synchronized(lock) { kept[itemId]?.toList().orEmpty() }

    /** Starts a turn and returns at once: the agent works on [turns], not on the request. */
    fun start(
        turnId: String,
        text: String,
        images: List<AgentImage> = emptyList(),
        attachments: List<MediaAttachment> = emptyList(),
        runtimeText: String = text,
    ) {
        synchronized(lock) {
            // The busy check and the claim share one lock, so two concurrent starts cannot both
            // pass.
            if (this.turnId != null) throw AiFailure("AGENT_BUSY", "The agent is still working. Stop it or wait for it to finish.")
            this.turnId = turnId
            stopping = false
            decided.clear()
        }
        // Opened before launch, because the coroutine may publish as soon as it is launched.
        events.open(turnId)
        lastUsed = System.currentTimeMillis()
        turns.launch(CoroutineName("agent-turn-$turnId")) {
            run(turnId, text, images, attachments, runtimeText)
        }
    }

    private fun publish(turnId: String, event: AgentEvent) = events.publish(turnId, event)

    /** Adds the user's words to the turn in flight; throws when the agent cannot take them. */
    fun steer(text: String, images: List<AgentImage>, attachments: List<MediaAttachment> = emptyList(), runtimeText: String = text) {
        // The turn and the runtime are read without the lock, so either can change right after
        // these checks.
        val turn = turnId ?: throw AiFailure("AGENT_IDLE", "The agent is not working: send it as a new message.")
        val runtime = this.runtime ?: throw AiFailure("AGENT_IDLE", "The agent is not working: send it as a new message.")
        if (!runtime.steers) throw AiFailure("AGENT_NO_STEER", "${agent.label} takes new words once this turn ends: send them then, or stop it first.")
        if (!runtime.steer(runtimeText, images)) throw AiFailure("AGENT_IDLE", "The agent is between steps: send it again in a moment.")
        val now = System.currentTimeMillis()
        // Shown as its own user item in the live turn.
        val n = synchronized(lock) { ++steered }
        // Live is null once the turn has ended, and then the steered words are not shown.
        live?.item(
            AgentItemResponse(
                id = "u-$turn-$n",
                turnId = turn,
                kind = "user",
                phase = pictures(images.size),
                text = text,
                startedAt = now,
                endedAt = now,
                attachments = attachments,
            ),
        )
    }

    /**
     * Zero pictures gives no phase text.
     */
    private fun pictures(count: Int): String? = when (count) {
        0 -> null
        1 -> "1 picture"
        else -> "$count pictures"
    }

    /** Drives the turn to the end whatever happens, because nobody is waiting for the return value. */
    private fun run(
        turnId: String,
        text: String,
        images: List<AgentImage>,
        attachments: List<MediaAttachment>,
        runtimeText: String,
    ) {
        val startedAt = System.currentTimeMillis()
        val running = notifier.begin(
            Work("agent-turn", agent.label, stored.workspace, Link.agent(stored.id)),
        )
        var ok = true
        var failure: String? = null
        var turnUsage: AgentUsageResponse? = null
        // Taken once at turn start. Each usage report replaces turnUsage instead of adding to it,
        // so a report is the turn total so far, shown on top of this base.
        val base = stored.usage
        val sink = object : AgentSink {
            private var lastStatus: String? = null
            override fun item(item: AgentItemResponse) {
                // A failed save is ignored; the item is still published.
                runCatching { store.save(stored.id, place(item.id), item) }
                publish(turnId, AgentEvent(type = "item", sessionId = stored.id, turnId = turnId, item = item))
            }

            override fun delta(itemId: String, field: String, text: String) {
                publish(
                    turnId,
                    AgentEvent(type = "delta", sessionId = stored.id, turnId = turnId, itemId = itemId, field = field, text = text),
                )
            }

            override fun approval(pending: PendingApproval) {
                val approval = pending.approval.copy(sessionId = stored.id)
                synchronized(lock) { this@AgentSession.pending[approval.id] = PendingApproval(approval, pending.respond) }
                publish(turnId, AgentEvent(type = "approval", sessionId = stored.id, turnId = turnId, approval = approval))
                publish(turnId, AgentEvent(type = "session", sessionId = stored.id, turnId = turnId, session = response()))
                // A stop may come before this request arrives; the request is then denied at once
                // rather than left waiting.
                if (stopping) decide(approval.id, Decision("deny", "the user stopped the agent"))
            }

            override fun usage(usage: AgentUsageResponse) {
                turnUsage = usage
                publish(
                    turnId,
                    AgentEvent(type = "usage", sessionId = stored.id, turnId = turnId, usage = add(base, usage)),
                )
            }

            override fun status(text: String?) {
                // Repeats of the same status text are dropped.
                if (text == lastStatus) return
                lastStatus = text
                publish(turnId, AgentEvent(type = "status", sessionId = stored.id, turnId = turnId, text = text))
            }

            override fun kept(itemId: String, change: KeptChange) {
                synchronized(lock) { kept.getOrPut(itemId) { mutableListOf() }.add(change) }
            }

            override fun started(cliSessionId: String?, model: String?) {
                // Null values keep what is already stored; the store is written only on a real
                // change.
                val next = stored.copy(cliSessionId = cliSessionId ?: stored.cliSessionId, actualModel = model ?: stored.actualModel)
                if (next != stored) {
                    stored = next
                    runCatching { store.update(stored) }
                }
            }

            override fun modeChanged(mode: String) {
                stored = stored.copy(mode = mode)
                runCatching { store.update(stored) }
                publish(turnId, AgentEvent(type = "session", sessionId = stored.id, turnId = turnId, session = response()))
            }
        }
        live = sink
        publish(turnId, AgentEvent(type = "session", sessionId = stored.id, turnId = turnId, session = response()))
        sink.item(
            AgentItemResponse(
                id = "u-$turnId",
                turnId = turnId,
                kind = "user",
                phase = pictures(images.size),
                text = text,
                startedAt = startedAt,
                endedAt = startedAt,
                attachments = attachments,
            ),
        )
        try {
            // A restart asked for while idle is applied here, before the process is reused.
            if (restarting.getAndSet(false)) close()
            // Warm processes are silent; a cold start shows a status first.
            if (runtime?.alive != true) sink.status("Starting ${agent.label}")
            val process = runtime ?: newRuntime(stored.provider, root).also { runtime = it }
            // The stop check is a lambda, so the runtime reads the current flag every time it
            // asks.
            process.turn(turnId, runtimeText, images, settings, stored.cliSessionId, sink) { stopping }
        } catch (e: AiFailure) {
            ok = false
            failure = e.message
            fail(turnId, sink, e.code, e.message)
        } catch (e: Exception) {
            ok = false
            // Falls back to the exception's class name, then to a fixed message.
            failure = e.message ?: e::class.simpleName ?: "The agent failed."
            fail(turnId, sink, "AGENT_FAILED", failure)
        } finally {
            // Deny whatever is still waiting.
            val drained = synchronized(lock) {
                // Copied and cleared under the lock, but answered outside it, so a respond
                // callback never runs while the lock is held.
                pending.values.toList().also { pending.clear() }
            }
            drained.forEach { runCatching { it.respond(Decision("deny", "the turn ended")) } }
            // A restart requested during the turn closes the process now.
            if (restarting.getAndSet(false)) close()
            // Persist even on failure: spend that produced no answer is still spend.
            val used = turnUsage
            // When no usage was reported, the stored total stays at base.
            stored = stored.copy(usage = used?.let { add(base, it) } ?: base, updatedAt = System.currentTimeMillis())
            runCatching { store.update(stored) }
            // Usage is recorded only when the runtime reported some.
            if (used != null) {
                usage?.record(
                    provider = "agent",
                    model = "${agent.usagePrefix}/${stored.actualModel ?: stored.model}",
                    inputTokens = used.inputTokens,
                    outputTokens = used.outputTokens,
                    latencyMs = System.currentTimeMillis() - startedAt,
                    ok = ok,
                    turnId = turnId,
                )
            }
            // Free the lane and take the stop flag in one step.
            val stopped = synchronized(lock) {
                this.turnId = null
                this.live = null
                // Returns the stop flag as it was and clears it in the same step, so a stop that
                // lands just before the lane frees is still reported as cancelled.
                stopping.also { stopping = false }
            }
            when {
                // A stop takes precedence over a failure it caused.
                stopped -> running.cancelled()
                failure != null -> running.failed(failure)
                else -> running.done(stored.title)
            }
            lastUsed = System.currentTimeMillis()
            // Clear the status, then report the idle session and the end of the turn.
            publish(turnId, AgentEvent(type = "status", sessionId = stored.id, turnId = turnId, text = null))
            publish(turnId, AgentEvent(type = "session", sessionId = stored.id, turnId = turnId, session = response()))
            // Done goes last, after the idle session state.
            publish(turnId, AgentEvent(type = "done", sessionId = stored.id, turnId = turnId))
        }
    }

    private fun fail(turnId: String, sink: AgentSink, code: String, message: String?) {
        sink.item(
            AgentItemResponse(
                id = "e-$turnId",
                turnId = turnId,
                kind = "error",
                text = message,
                startedAt = System.currentTimeMillis(),
                endedAt = System.currentTimeMillis(),
            ),
        )
        publish(
            turnId,
            AgentEvent(
                type = "error",
                sessionId = stored.id,
                turnId = turnId,
                error = ErrorResponse(error = code, message = message),
            ),
        )
    }

    fun stop() {
        val ids = synchronized(lock) {
            // This return leaves stop() itself, so with no turn nothing is published.
            if (turnId == null) return
            stopping = true
            pending.keys.toList()
        }
        // Deny every request that is still waiting. One that the turn's end or its own answer took
        // meanwhile is passed over.
        ids.forEach {
            try {
                decide(it, Decision("deny", "the user stopped the agent"))
            } catch (_: AiFailure) {
            }
        }
        // TurnId is read again; if the turn has just ended, no "Stopping" status is sent.
        turnId?.let {
            publish(it, AgentEvent(type = "status", sessionId = stored.id, turnId = it, text = "Stopping"))
        }
    }

    fun decide(approvalId: String, decision: Decision): AgentApprovalResponse {
        // A retry for an approval already decided gets the cached answer. That cache is cleared
        // only at the next start, so an answer from the last turn stays readable while the session
        // is idle.
        val (entry, turnId) = synchronized(lock) {
            val entry = pending.remove(approvalId)
                ?: return decided.firstOrNull { it.id == approvalId }
                ?: throw AiFailure("AGENT_APPROVAL_GONE", "That request is no longer waiting: the turn ended or it was already answered.")
            entry to turnId
        }
        // Answered outside the lock; the entry is already gone from pending, so a second decide
        // for the same id cannot reach it.
        entry.respond(decision)
        val response = entry.approval.copy(status = if (decision.allowed) "allowed" else "denied")
        synchronized(lock) { decided.add(response) }
        // The turn can end while the answer is being delivered; then no events are published.
        turnId?.let {
            publish(it, AgentEvent(type = "approval", sessionId = stored.id, turnId = it, approval = response))
            publish(it, AgentEvent(type = "session", sessionId = stored.id, turnId = it, session = this.response()))
        }
        return response
    }

    fun configure(model: String?, effort: String?, mode: String?) {
        stored = stored.copy(
            model = model?.takeIf(String::isNotBlank) ?: stored.model,
            effort = if (effort == null) stored.effort else effort.takeIf(String::isNotBlank).takeIf { it != "default" },
            mode = mode?.takeIf { it.isNotBlank() } ?: stored.mode,
            updatedAt = System.currentTimeMillis(),
        )
        runCatching { store.update(stored) }
        // A live process takes the new settings right away.
        runtime?.takeIf { it.alive }?.apply(settings, restart = turnId == null)
    }

    /** Closes the process; the session and its workspace stay. */
    fun close() {
        runtime?.close()
        runtime = null
    }

    /** Marks the process to be closed at the next turn start or turn end. */
    fun restart() {
        // No close happens here; holdsProcess turns false at once.
        restarting.set(true)
    }

    /**
     * Leaves a mark in the agent's own records, closes the process and returns the command
     * that continues this session in a terminal.
     */
    fun handoff(): String {
        if (turnId != null) throw AiFailure("AGENT_BUSY", "The agent is still working here. Stop it or wait for it, then open it in the terminal.")
        val cli = stored.cliSessionId
            ?: throw AiFailure("AGENT_NO_SESSION", "Send a first message here: there is no agent session to continue yet.")
        val process = runtime ?: newRuntime(stored.provider, root)
        // A mark left by an earlier handoff is reused, so a repeated handoff writes no second one.
        val mark = stored.handoff ?: process.mark(settings, cli)
        process.close()
        // The closed process stays referenced as runtime; holdsProcess goes by alive, not by null.
        runtime = process
        stored = stored.copy(handoff = mark, updatedAt = System.currentTimeMillis())
        runCatching { store.update(stored) }
        return process.terminalCommand(settings, cli)
    }

    /** Catch-up import: what the terminal wrote since the mark joins the stored history. */
    fun sync(): Int {
        // Returns 0 with no handoff, no cli session, or while a turn runs.
        val mark = stored.handoff ?: return 0
        val cli = stored.cliSessionId ?: return 0
        if (turnId != null) return 0
        val process = runtime ?: newRuntime(stored.provider, root).also { runtime = it }
        val imported = process.importSince(mark, settings, cli) { turn ->
            object : AgentSink {
                override fun item(item: AgentItemResponse) {
                    // Each imported item is given the turn id the importer passes in.
                    runCatching { store.save(stored.id, place(item.id), item.copy(turnId = turn)) }
                }

                override fun delta(itemId: String, field: String, text: String) = Unit
                // Turns made in the terminal cannot be answered here, so their approvals are
                // denied.
                override fun approval(pending: PendingApproval) = pending.respond(Decision("deny", "this turn happened in a terminal"))
                override fun status(text: String?) = Unit
                override fun usage(usage: AgentUsageResponse) = Unit
                override fun started(cliSessionId: String?, model: String?) = Unit
                override fun kept(itemId: String, change: KeptChange) {
                    synchronized(lock) { kept.getOrPut(itemId) { mutableListOf() }.add(change) }
                }
            }
        }
        // The mark is cleared after the import, so later syncs return 0 until the next handoff.
        stored = stored.copy(handoff = null, updatedAt = System.currentTimeMillis())
        runCatching { store.update(stored) }
        return imported
    }

    /** Hands a not-yet-persisted item its place; called before its write, so the reload order is already right. */
    internal fun place(itemId: String): Long = synchronized(lock) { seqs.getOrPut(itemId) { nextSeq++ } }

    /** Persists the given items and moves updatedAt to the latest of them. */
    fun absorb(items: List<AgentItemResponse>) {
        items.forEach { runCatching { store.save(stored.id, place(it.id), it) } }
        // Uses endedAt when set, otherwise startedAt; an empty list leaves updatedAt as it is.
        items.maxOfOrNull { it.endedAt ?: it.startedAt }
            ?.let {
                // MaxOf never moves updatedAt back.
                stored = stored.copy(updatedAt = maxOf(stored.updatedAt, it))
                runCatching { store.update(stored) }
            }
    }

    companion object {
        /**
         * Token counts add up: base 100 input plus turn 20 gives 120. The context figures take the
         * turn's value and fall back to the base.
         */
        fun add(base: AgentUsageResponse?, turn: AgentUsageResponse): AgentUsageResponse = AgentUsageResponse(
            inputTokens = (base?.inputTokens ?: 0) + turn.inputTokens,
            outputTokens = (base?.outputTokens ?: 0) + turn.outputTokens,
            cachedTokens = (base?.cachedTokens ?: 0) + turn.cachedTokens,
            costUsd = when {
                // Cost is null only when both sides are null. With base 0.5 and turn null, the
                // result is 0.5.
                base?.costUsd == null && turn.costUsd == null -> null
                else -> (base?.costUsd ?: 0.0) + (turn.costUsd ?: 0.0)
            },
            contextTokens = turn.contextTokens ?: base?.contextTokens,
            contextWindow = turn.contextWindow ?: base?.contextWindow,
        )
    }
}
