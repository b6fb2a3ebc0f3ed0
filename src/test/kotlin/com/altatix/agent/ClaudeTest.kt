/*
 * Drives the claude provider through the manager: its catalog learned from the CLI, health from a
 * credentials file under HOME, MCP servers from the folder's .mcp.json, turns with usage and cost,
 * steering, stopping, approvals, settings sent to a live process, a terminal handoff brought back
 * by sync, and reverting an edit, refused once the file changed again.
 */
package com.altatix.agent

import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Claude Code, through the manager, on the stand-in stream-json print mode. */
class ClaudeTest {
    private val h = Harness()

    @AfterEach
    fun close() = h.close()

    /**
     * Asks again at each call, so each assertion sees the catalog as it is then.
     */
    private fun claude() = runBlocking { h.manager.providers() }.single { it.id == "claude" }

    @Test
    fun `models and commands come from the CLI's initialize answer`() {
        // Before a fresh request the models come from the CLI; the refresh ends later, so the test
        // waits for the source to become live.
        assertEquals("cli", claude().modelsSource)
        runBlocking { h.manager.providers(fresh = true) }
        eventually { claude().modelsSource == "live" }
        assertEquals(listOf("default", "stub-opus", "stub-haiku"), claude().models.map { it.id })
        assertEquals(listOf("compact", "review"), claude().commands.map { it.name })
        assertEquals(listOf("Ask before edits", "Approve edits", "Plan", "Full access"), claude().modes.map { it.label })
    }

    @Test
    fun `health reads the sign-in the CLI reports`() {
        // With no credentials file the status is signed-out; any file, even "{}", makes it ready.
        val credentials = Path.of(System.getenv("HOME"), ".claude", ".credentials.json")
        Files.deleteIfExists(credentials)
        assertEquals("signed-out", runBlocking { h.manager.health() }.single { it.provider == "claude" }.status)
        Files.createDirectories(credentials.parent)
        Files.writeString(credentials, "{}")
        try {
            val ready = runBlocking { h.manager.health() }.single { it.provider == "claude" }
            assertEquals("ready" to "2.0.0", ready.status to ready.version)
        } finally {
            // Removed in finally, so the file never outlives the test, even when the check fails.
            Files.delete(credentials)
        }
    }

    @Test
    fun `servers in the folder's mcp json are listed, approved or not`() {
        Files.writeString(h.file(".mcp.json"), """{"mcpServers": {"docs": {"command": "docs-mcp"}, "web": {"type": "http", "url": "https://mcp.example.com"}}}""")
        Files.createDirectories(h.file(".claude"))
        Files.writeString(h.file(".claude/settings.local.json"), """{"enabledMcpjsonServers": ["docs"]}""")
        val servers = runBlocking { h.manager.mcpServers() }.filter { it.provider == "claude" && it.scope == "project" }
        // docs is listed in enabledMcpjsonServers and reads enabled; web is not, and needs
        // approval.
        assertEquals(listOf("docs enabled", "web needs-approval"), servers.map { "${it.name} ${it.state}" })
    }

    @Test
    fun `a turn streams its reply, usage and cost`() {
        val turn = h.turn("claude", "hello")
        assertEquals("Heard: hello", turn.reply)
        assertTrue(turn.events.any { it.type == "delta" })
        val usage = runBlocking { h.manager.session(turn.sessionId) }.session.usage!!
        // The stored usage is one token in and two out, with a cost above zero.
        assertEquals(1L to 2L, usage.inputTokens to usage.outputTokens)
        assertTrue(usage.costUsd!! > 0)
    }

    @Test
    fun `steered words reach the running turn`() {
        val first = h.turn("claude", "hi")
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "wait 2", sessionId = first.sessionId)) }
        // Steering is retried until the running turn takes it; the steered words follow the wait's
        // own text in the reply.
        eventually { runCatching { runBlocking { h.manager.steer(AgentSteerRequest(session, "and this")) } }.isSuccess }
        assertEquals("Waited 2 seconds. Heard: and this", Turn(session, turnId, h.follow(session, turnId)).reply)
    }

    @Test
    fun `stop interrupts the turn`() {
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "wait 30", provider = "claude")) }
        // Waits until one claude process is held, then half a second more, so the turn is under
        // way when stopped.
        eventually { h.holding("claude") == 1 }
        Thread.sleep(500)
        runBlocking { h.manager.stop(session) }
        val turn = Turn(session, turnId, h.follow(session, turnId))
        // A stopped turn ends with no error and an empty reply.
        assertEquals(null, turn.error)
        assertEquals("", turn.reply)
    }

    @Test
    fun `approvals allow, allow for the session and deny`() {
        val first = h.turn("claude", "run echo one > one.txt")
        assertEquals("command", first.approvals.first().kind)
        assertEquals("one\n", Files.readString(h.file("one.txt")))
        // Allowing for the session covers the later write, which is not asked and lands, but not
        // the later command, which is asked and denied.
        h.turn("claude", "write a.txt: x", sessionId = first.sessionId) { "allow_session" }
        assertTrue(h.turn("claude", "write b.txt: y", sessionId = first.sessionId) { "deny" }.approvals.isEmpty())
        assertEquals("y", Files.readString(h.file("b.txt")))
        val denied = h.turn("claude", "run touch no.txt", sessionId = first.sessionId) { "deny" }
        assertFalse(Files.exists(h.file("no.txt")))
        // The denied command leaves no file and its item fails.
        assertEquals("failed", denied.items.single { it.category == "command" }.status)
    }

    @Test
    fun `model and mode go to the live process`() {
        val first = h.turn("claude", "hi")
        runBlocking { h.manager.settings(AgentSettingsRequest(first.sessionId, model = "stub-opus", mode = "acceptEdits")) }
        // Still one process held, so the settings reached the running process rather than starting
        // another.
        assertEquals(1, h.holding("claude"))
        val edit = h.turn("claude", "write m.txt: quiet", sessionId = first.sessionId) { "deny" }
        // In acceptEdits the write lands without an approval, so the deny answer is never used.
        assertTrue(edit.approvals.isEmpty())
        assertEquals("quiet", Files.readString(h.file("m.txt")))
    }

    @Test
    fun `a turn taken in the terminal after the handoff is imported by sync`() {
        val first = h.turn("claude", "hi")
        val handoff = runBlocking { h.manager.handoff(first.sessionId) }
        assertTrue(handoff.command.startsWith("claude --resume "))
        assertTrue(h.inTerminal(handoff.command, "write t.txt: typed\ny\n"))
        val synced = runBlocking { h.manager.sync(first.sessionId) }
        // The first two items are the earlier turn; sync adds the terminal's prompt, a tool and a
        // message.
        assertEquals(listOf("user", "tool", "message"), synced.transcript.drop(2).map { it.kind })
        assertEquals("write t.txt: typed", synced.transcript[2].text)
    }

    @Test
    fun `an edit is put back, and refused once the file changed again`() {
        Files.writeString(h.file("f.txt"), "old")
        val turn = h.turn("claude", "write f.txt: new")
        val edit = turn.items.single { it.category == "edit" }
        runBlocking { h.manager.revert(AgentRevertRequest(turn.sessionId, edit.id)) }
        assertEquals("old", Files.readString(h.file("f.txt")))
        val again = h.turn("claude", "write f.txt: newer", sessionId = turn.sessionId)
        // The file is changed after the second edit, so reverting that edit would lose this text.
        Files.writeString(h.file("f.txt"), "by hand")
        val stale = runCatching { runBlocking { h.manager.revert(AgentRevertRequest(turn.sessionId, again.items.single { it.category == "edit" }.id)) } }
        // The revert is refused with AGENT_REVERT_STALE and the hand-written text stays.
        assertEquals("AGENT_REVERT_STALE", (stale.exceptionOrNull() as com.altatix.ai.AiFailure).code)
        assertEquals("by hand", Files.readString(h.file("f.txt")))
    }
}
