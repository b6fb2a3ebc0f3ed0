/*
 * Drives the gemini provider through the manager, with each test checking a different part of a
 * turn: replies and streamed events, the stored transcript, the learned catalog, approvals and the
 * files they guard, refused steering, stopping, settings, restarts, a terminal handoff brought
 * back by sync, and reverting an edit. The last test calls AcpSteps directly, with a sink that
 * records only kept changes, to check how two edits of one file in one turn are split.
 */
package com.altatix.agent

import com.altatix.agent.runtime.AgentSink
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.NoSink
import com.altatix.agent.runtime.Paths
import com.altatix.agent.runtime.acp.AcpSteps
import com.altatix.ai.AiFailure
import com.altatix.client.Json
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The ACP agents, through the manager, on the stand-in installed as `gemini`. */
class AcpAgentTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own h, closed after it in
     * close.
     */
    private val h = Harness()

    @AfterEach
    fun close() = h.close()

    @Test
    fun `a turn is answered, streamed and stored`() {
        val turn = h.turn("gemini", "hello there")
        // The reply is the prompt after "Heard: ", so the text reached the agent unchanged.
        assertEquals("Heard: hello there", turn.reply)
        assertTrue(turn.events.any { it.type == "delta" })
        assertEquals("done", turn.events.last().type)
        val stored = runBlocking { h.manager.session(turn.sessionId) }
        // Exactly two items are stored, the person's text and then the agent's message.
        assertEquals(listOf("user", "message"), stored.transcript.map { it.kind })
        assertTrue(h.recorded.single().startsWith("gemini-cli/"))
    }

    @Test
    fun `the modes and models the agent reports are learned after a turn`() {
        // Read before the turn so the wait below only passes on a revision made after it.
        val before = h.manager.catalogRevisions.value
        h.turn("gemini", "hi")
        // The catalog is learned after the turn, not within it, so the test waits for the revision
        // to rise instead of checking at once.
        eventually { h.manager.catalogRevisions.value > before }
        val gemini = runBlocking { h.manager.providers() }.single { it.id == "gemini" }
        assertEquals(listOf("default", "accept-edits", "plan", "yolo"), gemini.modes.map { it.id })
        assertEquals(listOf("default", "stub-fast", "stub-smart"), gemini.models.map { it.id })
        assertEquals("live", gemini.modelsSource)
        assertEquals(listOf("init", "review"), gemini.commands.map { it.name })
    }

    @Test
    fun `allow writes the file, deny leaves it alone`() {
        h.turn("gemini", "write a.txt: yes")
        assertEquals("yes", Files.readString(h.file("a.txt")))
        // Allowing for the session covers the next command in that session too, so it is never
        // asked about: its deny answer goes unused and the file holds the second line.
        val always = h.turn("gemini", "run echo first > s.txt") { "allow_session" }
        val unasked = h.turn("gemini", "run echo second > s.txt", sessionId = always.sessionId) { "deny" }
        assertTrue(unasked.approvals.isEmpty())
        assertEquals("second\n", Files.readString(h.file("s.txt")))
        // A denied write leaves no file, its approval reads denied and the tool item fails.
        val denied = h.turn("gemini", "write b.txt: no") { "deny" }
        assertFalse(Files.exists(h.file("b.txt")))
        assertEquals("denied", denied.approvals.last().status)
        assertEquals("failed", denied.items.single { it.kind == "tool" }.status)
    }

    @Test
    fun `an ACP agent refuses to be steered`() {
        val first = h.turn("gemini", "hi")
        // "wait 2" keeps the turn running so the steer arrives while it is under way.
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "wait 2", sessionId = first.sessionId)) }
        val refused = assertThrows<AiFailure> { runBlocking { h.manager.steer(AgentSteerRequest(session, "more")) } }
        assertEquals("AGENT_NO_STEER", refused.code)
        // The refused steer does not end the turn; it still finishes with its own reply.
        assertEquals("Waited 2 seconds.", Turn(session, turnId, h.follow(session, turnId)).reply)
    }

    @Test
    fun `stop cancels the turn and denies what waits`() {
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "write c.txt: never", provider = "gemini")) }
        // Stop comes only once an approval waits, so stopping must deny it as well as end the
        // turn.
        eventually { runBlocking { h.manager.session(session).pendingApprovals }.isNotEmpty() }
        runBlocking { h.manager.stop(session) }
        val turn = Turn(session, turnId, h.follow(session, turnId) { null })
        assertEquals("denied", turn.approvals.last().status)
        assertFalse(Files.exists(h.file("c.txt")))
        // After stopping, the session is idle again and a Stopping status was streamed.
        assertEquals("idle", runBlocking { h.manager.session(session) }.session.state)
        assertTrue(turn.events.any { it.type == "status" && it.text == "Stopping" })
    }

    @Test
    fun `settings take a mode the agent has and refuse one it lacks`() {
        val first = h.turn("gemini", "hi")
        // "nope" is not among the modes the agent reported, so it is refused with AGENT_BAD_MODE.
        val bad = assertThrows<AiFailure> { runBlocking { h.manager.settings(AgentSettingsRequest(first.sessionId, mode = "nope")) } }
        assertEquals("AGENT_BAD_MODE", bad.code)
        // Model and mode are set in one request; in plan mode the next write neither happens nor
        // asks for approval.
        val set = runBlocking { h.manager.settings(AgentSettingsRequest(first.sessionId, model = "stub-smart", mode = "plan")) }
        assertEquals("plan", set.mode)
        val planned = h.turn("gemini", "write d.txt: x", sessionId = first.sessionId)
        assertFalse(Files.exists(h.file("d.txt")))
        assertTrue(planned.approvals.isEmpty())
        assertEquals("stub-smart", runBlocking { h.manager.session(first.sessionId) }.session.actualModel)
    }

    @Test
    fun `a restarted agent gets a new process at its next turn`() {
        val first = h.turn("gemini", "hi")
        // running counts gemini's live processes: one after a turn, none after a restart that
        // reports the one session it touched, and one again at that session's next turn.
        assertEquals(1, runBlocking { h.manager.health() }.single { it.provider == "gemini" }.running)
        assertEquals(1, runBlocking { h.manager.restart("gemini") }.sessions)
        assertEquals(0, runBlocking { h.manager.health() }.single { it.provider == "gemini" }.running)
        val again = h.turn("gemini", "again", sessionId = first.sessionId)
        assertEquals("Heard: again", again.reply)
        assertEquals(1, runBlocking { h.manager.health() }.single { it.provider == "gemini" }.running)
    }

    @Test
    fun `a turn taken in the terminal after the handoff is imported by sync`() {
        val first = h.turn("gemini", "hi")
        val handoff = runBlocking { h.manager.handoff(first.sessionId) }
        assertTrue(handoff.command.startsWith("gemini --resume "))
        // The handoff command is run with these input lines, and the written file shows a turn was
        // taken outside the manager.
        assertTrue(h.inTerminal(handoff.command, "write e.txt: from the terminal\ny\n"))
        assertEquals("from the terminal", Files.readString(h.file("e.txt")))
        // Sync brings in the terminal's prompt and its Write tool and clears handedOff.
        val synced = runBlocking { h.manager.sync(first.sessionId) }
        val texts = synced.transcript.map { it.text }
        assertTrue("write e.txt: from the terminal" in texts)
        assertTrue(synced.transcript.any { it.kind == "tool" && it.title == "Write e.txt" })
        assertFalse(synced.session.handedOff)
    }

    @Test
    fun `a file the agent wrote is put back`() {
        // The file exists before the turn, so the edit has earlier text to be put back.
        Files.writeString(h.file("f.txt"), "before")
        val turn = h.turn("gemini", "write f.txt: after")
        val edit = turn.items.single { it.kind == "tool" }
        assertTrue(edit.changes.single().revertible)
        val reverted = runBlocking { h.manager.revert(AgentRevertRequest(turn.sessionId, edit.id)) }
        assertEquals("before", Files.readString(h.file("f.txt")))
        assertTrue(reverted.changes.single().reverted)
        // The reverted item differs from the edit as it was first stored.
        assertNotEquals(edit, reverted)
    }

    @Test
    fun `a second edit of a file in one turn keeps only its own change`() {
        val kept = ArrayList<KeptChange>()
        // Every sink call but kept goes to NoSink, so only kept changes are recorded.
        val steps = AcpSteps("t1", object : AgentSink by NoSink {
            override fun kept(itemId: String, change: KeptChange) { kept.add(change) }
        }, Paths(h.folder))
        val file = h.file("h.txt")
        Files.writeString(file, "one")
        // Each tool call carries a diff from the file's text at that moment, the file is written,
        // then the call completes: "one" to "two" with c1, "two" to "three" with c2.
        for ((call, text) in listOf("c1" to "two", "c2" to "three")) {
            val diff = mapOf("type" to "diff", "path" to file.toString(), "oldText" to Files.readString(file), "newText" to text)
            steps.update(Json.mapper.valueToTree(mapOf("sessionUpdate" to "tool_call", "toolCallId" to call, "kind" to "edit", "status" to "pending", "content" to listOf(diff))))
            Files.writeString(file, text)
            steps.update(Json.mapper.valueToTree(mapOf("sessionUpdate" to "tool_call_update", "toolCallId" to call, "status" to "completed")))
        }
        // The second change starts at "two", not at "one", so it holds only its own edit.
        assertEquals(listOf("one" to "two", "two" to "three"), kept.map { it.before to it.after })
    }
}
