package com.altatix.agent

import com.altatix.ai.usage.UsageRecorder
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import com.altatix.codewriter.CodeWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A manager on a fresh data folder and work folder, as the app makes one, with the stand-ins on PATH. */
class Harness(val data: Path = Files.createTempDirectory("agent-data")) : AutoCloseable {
    val folder: Path = Files.createTempDirectory("agent-folder").toRealPath()
    val recorded = CopyOnWriteArrayList<String>()

    /** The answers sent with every decision, by question. */
    var answers: Map<String, String> = emptyMap()
    val manager: DefaultAgentManager = open()

    fun open(): DefaultAgentManager = DefaultAgentManager.create(data, { folder }, CodeWriter(folder), object : UsageRecorder {
        override fun record(provider: String, model: String, inputTokens: Long, outputTokens: Long, latencyMs: Long, ok: Boolean, turnId: String?) {
            recorded.add("$model $inputTokens $outputTokens $ok")
        }
    })

    /** Sends [text] and follows the turn to its end, answering each approval with [decide] (null leaves it waiting). */
    fun turn(
        provider: String,
        text: String,
        sessionId: String? = null,
        mode: String? = null,
        decide: (AgentApprovalResponse) -> String? = { "allow" },
    ): Turn = runBlocking {
        val (session, turnId) = manager.send(AgentSendRequest(text = text, provider = provider, sessionId = sessionId, mode = mode))
        Turn(session, turnId, follow(session, turnId, decide))
    }

    fun follow(sessionId: String, turnId: String, decide: (AgentApprovalResponse) -> String? = { "allow" }): List<AgentEvent> =
        runBlocking {
            withTimeout(60_000) {
                val events = ArrayList<AgentEvent>()
                manager.follow(turnId, null).collect { (_, event) ->
                    events.add(event)
                    val approval = event.approval
                    if (event.type == "approval" && approval?.status == "pending") {
                        decide(approval)?.let { manager.decide(AgentDecisionRequest(sessionId, approval.id, it, answers = answers)) }
                    }
                }
                events
            }
        }

    /** Runs [command] in a shell in the folder, as a terminal would, typing [typed]; true when it ended in time. */
    fun inTerminal(command: String, typed: String): Boolean {
        val shell = ProcessBuilder("sh", "-c", command).directory(folder.toFile()).start()
        shell.outputStream.bufferedWriter().use { it.write(typed) }
        return shell.waitFor(20, TimeUnit.SECONDS)
    }

    fun holding(provider: String): Int = manager.holding(provider)

    fun file(name: String): Path = folder.resolve(name)

    override fun close() = manager.close()
}

/** One followed turn: its session, its id and its events. */
class Turn(val sessionId: String, val turnId: String, val events: List<AgentEvent>) {
    /** The last state of each item, in the order they first came. */
    val items: List<AgentItemResponse>
        get() = events.mapNotNull { it.item }.associateBy { it.id }.values.toList()

    val reply: String get() = items.filter { it.kind == "message" }.joinToString("\n") { it.text.orEmpty() }

    val approvals: List<AgentApprovalResponse> get() = events.mapNotNull { it.approval }

    val error: String? get() = events.firstOrNull { it.type == "error" }?.error?.error
}

/** Runs [block] until it holds or [millis] pass. */
fun eventually(millis: Long = 20_000, block: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!block()) {
        check(System.currentTimeMillis() < end) { "did not happen in time" }
        Thread.sleep(50)
    }
}
