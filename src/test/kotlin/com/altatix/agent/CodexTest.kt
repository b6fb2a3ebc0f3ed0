/*
 * Runs the codex provider end to end through a Harness manager. Each test sends turns, follows
 * their events to the end, and checks the resulting items, replies, approvals, files on disk or
 * catalog data. Tests with several turns pass the first turn's session id, so later turns share
 * one session and any grants made in it. Catalog refresh and a turn becoming steerable or
 * stoppable happen after the triggering call returns, so those checks poll with eventually.
 */
package com.altatix.agent

import com.altatix.ai.AiFailure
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

/** Codex, through the manager, on the stand-in app-server. */
class CodexTest {
    /**
     * JUnit 5 makes a new instance for each test method by default, so every test gets its own
     * harness, manager and work folder.
     */
    private val h = Harness()

    /**
     * Closes the manager after each test, even one that failed.
     */
    @AfterEach
    fun close() = h.close()

    /**
     * single throws unless exactly one health entry has provider codex, so every health check also
     * asserts that.
     */
    private fun health() = runBlocking { h.manager.health() }.single { it.provider == "codex" }

    @Test
    fun `models and skills are learned from the CLI`() {
        // A skill folder holding a SKILL.md, which is expected to appear as the command "tidy"
        // after compact and review.
        Files.createDirectories(h.file(".codex/skills/tidy"))
        Files.writeString(h.file(".codex/skills/tidy/SKILL.md"), "# Tidy\nTidies the folder.\n")
        // The revision taken before the refresh must be strictly lower afterwards.
        val before = h.manager.catalogRevisions.value
        // A fresh listing may finish after this call returns, so the next line polls until
        // modelsSource reads "live".
        runBlocking { h.manager.providers(fresh = true) }
        eventually { runBlocking { h.manager.providers() }.single { it.id == "codex" }.modelsSource == "live" }
        assertTrue(h.manager.catalogRevisions.value > before)
        val codex = runBlocking { h.manager.providers() }.single { it.id == "codex" }
        assertEquals(listOf("default", "gpt-stub", "gpt-stub-max"), codex.models.map { it.id })
        assertEquals("live", codex.modelsSource)
        assertEquals(listOf("low", "medium", "high", "xhigh"), codex.efforts)
        assertEquals(listOf("compact", "review", "tidy"), codex.commands.map { it.name })
    }

    @Test
    fun `health says signed out until a login is there, then ready`() {
        // The login file is under the real HOME, not the harness folder; it is deleted first so
        // the signed-out case holds, and the finally removes it even when an assertion fails.
        val auth = Path.of(System.getenv("HOME"), ".codex", "auth.json")
        Files.deleteIfExists(auth)
        assertEquals("signed-out", health().status)
        Files.createDirectories(auth.parent)
        // The content is only "{}", yet health must report ready.
        Files.writeString(auth, "{}")
        try {
            val ready = health()
            assertEquals("ready", ready.status)
            assertEquals("0.50.0", ready.version)
        } finally {
            Files.delete(auth)
        }
    }

    @Test
    fun `a server in the folder's codex config is listed`() {
        Files.createDirectories(h.file(".codex"))
        // docs runs a local command; off has a URL and enabled = false, so it is expected as
        // disabled http.
        Files.writeString(h.file(".codex/config.toml"), "[mcp_servers.docs]\ncommand = \"/usr/bin/node\"\n\n[mcp_servers.off]\nurl = \"https://mcp.example.com/x\"\nenabled = false\n")
        // Filtering on project scope keeps servers from any other scope out of the comparison.
        val servers = runBlocking { h.manager.mcpServers() }.filter { it.provider == "codex" && it.scope == "project" }
        // The target is the command's last path segment ("/usr/bin/node" gives "node") or the
        // URL's host ("mcp.example.com").
        assertEquals(listOf("docs enabled stdio node", "off disabled http mcp.example.com"), servers.map { "${it.name} ${it.state} ${it.transport} ${it.target}" })
    }

    @Test
    fun `a turn runs a command, streams and counts its tokens`() {
        val turn = h.turn("codex", "run echo hello")
        val command = turn.items.single { it.category == "command" }
        assertEquals("done", command.status)
        assertEquals("hello\n", command.output)
        assertEquals("`echo hello` exited with 0.", turn.reply)
        // The !! throws if a usage event carries no usage, failing the test.
        assertTrue(turn.events.any { it.type == "usage" && it.usage!!.inputTokens == 3L })
    }

    @Test
    fun `an edit Codex made is put back`() {
        // The first line begins with "--", so its removal line below reads "--- one" and must
        // still count as a removed line.
        Files.writeString(h.file("g.txt"), "-- one\ntwo")
        val turn = h.turn("codex", "write g.txt: three")
        val edit = turn.items.single { it.category == "edit" }
        assertTrue(edit.changes.single().revertible)
        // The hunk header "-1,2 +1" matches two old lines replaced by one new line, and removed is
        // 2.
        assertEquals(listOf("@@ -1,2 +1 @@", "--- one", "-two", "+three"), edit.changes.single().diff)
        assertEquals(2, edit.changes.single().removed)
        // The revert is addressed by session id and the edit item's id, and must restore the exact
        // original text.
        runBlocking { h.manager.revert(com.altatix.client.request.AgentRevertRequest(turn.sessionId, edit.id)) }
        assertEquals("-- one\ntwo", Files.readString(h.file("g.txt")))
    }

    @Test
    fun `steered words reach the agent in the running turn`() {
        val first = h.turn("codex", "hi")
        // send returns once the turn starts; the turn keeps running for the steer below.
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "wait 3", sessionId = first.sessionId)) }
        // steer can throw before the turn is under way, so runCatching swallows those failures
        // until a call succeeds.
        eventually { runCatching { runBlocking { h.manager.steer(AgentSteerRequest(session, "also this")) } }.isSuccess }
        val turn = Turn(session, turnId, h.follow(session, turnId))
        assertEquals("Waited 3 seconds. Heard: also this", turn.reply)
        assertTrue(turn.items.any { it.kind == "user" && it.text == "also this" })
    }

    @Test
    fun `stop interrupts a turn`() {
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "wait 30", provider = "codex")) }
        // Waits until the session is running and codex holds one process before stopping.
        eventually { runBlocking { h.manager.session(session) }.session.state == "running" && h.holding("codex") == 1 }
        Thread.sleep(500)
        runBlocking { h.manager.stop(session) }
        val turn = Turn(session, turnId, h.follow(session, turnId))
        // A stopped turn raises no error event, and the reply lacks "Waited" because the wait
        // never finished.
        assertEquals(null, turn.error)
        assertFalse("Waited" in turn.reply)
    }

    @Test
    fun `approvals allow, allow for the session, deny, and questions get answers`() {
        // In ask mode the default decision allows, so the file is written and the first approval
        // is an edit.
        val first = h.turn("codex", "write a.txt: one", mode = "ask")
        assertEquals("one", Files.readString(h.file("a.txt")))
        assertEquals("edit", first.approvals.first().kind)
        h.turn("codex", "write b.txt: two", sessionId = first.sessionId) { "allow_session" }
        // After allow_session no edit approval is asked, so deny is never used and c.txt is
        // written.
        val trusted = h.turn("codex", "write c.txt: three", sessionId = first.sessionId) { "deny" }
        assertTrue(trusted.approvals.isEmpty())
        assertEquals("three", Files.readString(h.file("c.txt")))
        // A command is not covered by the grant on edits: it is asked, denied, and never runs.
        val denied = h.turn("codex", "run touch d.txt", sessionId = first.sessionId) { "deny" }
        assertFalse(Files.exists(h.file("d.txt")))
        assertEquals("denied", denied.items.single { it.category == "command" }.status)
        // The answers are sent with each following decision, keyed by the question text.
        h.answers = mapOf("Go on?" to "Yes")
        val asked = h.turn("codex", "ask Go on?", sessionId = first.sessionId)
        assertEquals("question", asked.approvals.first().kind)
        assertEquals("You answered: Yes", asked.reply)
    }

    @Test
    fun `a mode that needs another sandbox restarts the process`() {
        val first = h.turn("codex", "hi")
        assertEquals(1, h.holding("codex"))
        // Switching to read-only drops the held codex process, from 1 to 0.
        runBlocking { h.manager.settings(AgentSettingsRequest(first.sessionId, mode = "read-only")) }
        assertEquals(0, h.holding("codex"))
        val asked = h.turn("codex", "write r.txt: x", sessionId = first.sessionId) { "deny" }
        // Approval events can repeat one approval as its status changes, so distinct ids must
        // number one.
        assertEquals(1, asked.approvals.map { it.id }.distinct().size)
        assertFalse(Files.exists(h.file("r.txt")))
    }

    @Test
    fun `a turn taken in the terminal after the handoff is imported by sync`() {
        val first = h.turn("codex", "hi")
        val handoff = runBlocking { h.manager.handoff(first.sessionId) }
        assertTrue(handoff.command.startsWith("codex resume "))
        // Two lines are typed on the resumed command's input; it must end within 20 seconds.
        assertTrue(h.inTerminal(handoff.command, "write e.txt: typed\ny\n"))
        assertEquals("typed", Files.readString(h.file("e.txt")))
        val synced = runBlocking { h.manager.sync(first.sessionId) }
        // The synced transcript holds the terminal turn after the first one; the null entry is an
        // item with no text.
        assertEquals(listOf("hi", "Heard: hi", "write e.txt: typed", null, "Wrote e.txt."), synced.transcript.map { it.text })
    }

    @Test
    fun `compact, review and a leading skill are Codex's own commands`() {
        Files.createDirectories(h.file(".codex/skills/tidy"))
        Files.writeString(h.file(".codex/skills/tidy/SKILL.md"), "Tidies.\n")
        runBlocking { h.manager.providers(fresh = true) }
        // Waits until tidy is listed before sending /tidy.
        eventually { runBlocking { h.manager.providers() }.single { it.id == "codex" }.commands.any { it.name == "tidy" } }
        val first = h.turn("codex", "/compact")
        assertTrue(first.items.any { it.kind == "notice" && "compacted" in it.text.orEmpty() })
        val review = h.turn("codex", "/review naming", sessionId = first.sessionId)
        // The text after /review is carried into the reply as the focus.
        assertEquals("Reviewed 0 changed files with a focus on naming.", review.reply)
        val skill = h.turn("codex", "/tidy now", sessionId = first.sessionId)
        assertEquals("Used skill tidy. Heard: now", skill.reply)
    }

    @Test
    fun `an unknown provider, a missing agent and an empty message are refused`() {
        // If send succeeds, exceptionOrNull is null and the cast to AiFailure throws, failing the
        // test.
        fun refused(request: AgentSendRequest) = runCatching { runBlocking { h.manager.send(request) } }.exceptionOrNull() as AiFailure
        assertEquals("AGENT_BAD_PROVIDER", refused(AgentSendRequest(text = "hi", provider = "nobody")).code)
        // Text of only spaces counts as empty.
        assertEquals("AGENT_EMPTY", refused(AgentSendRequest(text = "  ", provider = "codex")).code)
        // Pointing codex at a command that cannot be found comes last, because every codex send
        // after it is refused with AI_OFF.
        runBlocking { h.manager.saveLaunch(com.altatix.client.request.AgentLaunchRequest("codex", command = "no-such-codex")) }
        assertEquals("AI_OFF", refused(AgentSendRequest(text = "hi", provider = "codex")).code)
    }
}
