/*
 * Checks what the manager keeps and refuses whatever the agent: sessions that read back the same
 * after reopening, deletion with the attachment folder, saving files and pictures and naming them
 * in the prompt, the new-project brief, input limits, replaying a followed turn, saved launch
 * commands, health states, and sessions connected from a CLI elsewhere. Refusals are compared by
 * the AiFailure code that refused returns.
 */
package com.altatix.agent

import com.altatix.ai.AiFailure
import com.altatix.client.request.AgentImage
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentItemResponse
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the manager keeps and checks, whatever the agent. */
class AgentManagerTest {
    private val h = Harness()

    @AfterEach
    fun close() = h.close()

    /**
     * Returns the code of the AiFailure the block threw; a block that returns or throws something
     * else fails the cast, and so the test.
     */
    private fun refused(block: suspend () -> Unit): String =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as AiFailure).code

    @Test
    fun `a session reads back whole after the manager is opened again`() {
        val turn = h.turn("gemini", "keep this")
        val before = runBlocking { h.manager.session(turn.sessionId) }
        val listed = runBlocking { h.manager.sessions() }
        // The first manager is closed before reopening, so the second reads only what was stored.
        h.manager.close()
        h.open().use { again ->
            assertEquals(before, runBlocking { again.session(turn.sessionId) })
            assertEquals(listed, runBlocking { again.sessions() })
        }
        assertEquals(2L, before.session.usage!!.inputTokens)
    }

    @Test
    fun `delete removes the session, its items and its attachments`() {
        // Four bytes sent as a picture, so that something is saved under the session's attachment
        // folder.
        val png = Base64.getEncoder().encodeToString(byteArrayOf(-119, 80, 78, 71))
        val turn = runBlocking { h.manager.send(AgentSendRequest(text = "look", provider = "gemini", images = listOf(AgentImage("image/png", png)))) }
        // Following to the end lets the turn finish before the folder is checked.
        h.follow(turn.first, turn.second)
        val attachments = h.data.resolve("attachments").resolve(turn.first)
        assertTrue(Files.isDirectory(attachments))
        runBlocking { h.manager.delete(turn.first) }
        assertFalse(Files.exists(attachments))
        assertTrue(runBlocking { h.manager.sessions() }.isEmpty())
        // Reading the deleted session is refused with AGENT_NOT_FOUND.
        assertEquals("AGENT_NOT_FOUND", refused { h.manager.session(turn.first) })
    }

    @Test
    fun `files and pictures are saved for the agent and named in its prompt`() {
        val text = MediaAttachment("notes.txt", "text/plain", Base64.getEncoder().encodeToString("remember".toByteArray()))
        val png = AgentImage("image/png", Base64.getEncoder().encodeToString(byteArrayOf(-119, 80, 78, 71)))
        val (session, turnId) = runBlocking {
            h.manager.send(AgentSendRequest(text = "see these", provider = "gemini", images = listOf(png), attachments = listOf(text)))
        }
        val turn = Turn(session, turnId, h.follow(session, turnId))
        val saved = h.data.resolve("attachments").resolve(session)
        // Names count from 1 in the order saved, the file first and the picture second: index 0
        // gives "1-notes.txt", and the picture, named "Picture 1", at index 1 gets ".png" from
        // image/png, as its name lacks it, giving "2-Picture 1.png".
        assertEquals("remember", Files.readString(saved.resolve("1-notes.txt")))
        assertTrue(Files.exists(saved.resolve("2-Picture 1.png")))
        // The reply repeats the prompt, and the prompt lists each saved path, so both paths must
        // appear in the reply.
        assertTrue(saved.resolve("1-notes.txt").toString() in turn.reply)
        assertTrue(saved.resolve("2-Picture 1.png").toString() in turn.reply)
        // The person's item counts the picture in its phase.
        assertEquals("1 picture", turn.items.first { it.kind == "user" }.phase)
    }

    @Test
    fun `a new project's first turn carries the brief`() {
        val (session, turnId) = runBlocking { h.manager.send(AgentSendRequest(text = "a CLI", provider = "gemini", newProject = true)) }
        val turn = Turn(session, turnId, h.follow(session, turnId))
        // The brief comes first and the person's own words last, under their own heading.
        assertTrue(turn.reply.startsWith("Heard: # A new project"))
        assertTrue(turn.reply.endsWith("# What the person asked for\n\na CLI"))
    }

    @Test
    fun `pictures and attachments that do not fit are refused`() {
        val png = AgentImage("image/png", "AAAA")
        // Nine pictures are too many, image/tiff is not among NATIVE_IMAGES, and "not base64!"
        // does not decode.
        assertEquals("AGENT_TOO_MANY_IMAGES", refused { h.manager.send(AgentSendRequest("hi", "gemini", images = List(9) { png })) })
        assertEquals("AGENT_BAD_IMAGE", refused { h.manager.send(AgentSendRequest("hi", "gemini", images = listOf(AgentImage("image/tiff", "AAAA")))) })
        assertEquals("AGENT_BAD_ATTACHMENT", refused {
            h.manager.send(AgentSendRequest("hi", "gemini", attachments = listOf(MediaAttachment("a.bin", "text/plain", "not base64!"))))
        })
    }

    @Test
    fun `follow replays from a number after the turn ended, then ends`() {
        val turn = h.turn("gemini", "hi")
        // A null start replays every event of the ended turn from its beginning.
        val all = runBlocking { h.manager.follow(turn.turnId, null).toList() }
        // Starting at all.size - 2 gives the last two events: with 5 events, start 3 returns the
        // events numbered 3 and 4, the last being done.
        val rest = runBlocking { h.manager.follow(turn.turnId, all.size - 2).toList() }
        assertEquals(all.takeLast(2), rest)
        assertEquals("done", rest.last().second.type)
        assertTrue(h.manager.canFollow(turn.turnId))
        assertFalse(h.manager.canFollow("nope"))
        // An unknown turn cannot be followed, and following it gives an empty flow, not an error.
        assertTrue(runBlocking { h.manager.follow("nope", 0).toList() }.isEmpty())
    }

    @Test
    fun `launches save a command, a label and resume arguments, and refuse one that does not read`() {
        // An unclosed quote cannot be split into words, so the command is refused.
        assertEquals("AGENT_BAD_COMMAND", refused { h.manager.saveLaunch(AgentLaunchRequest("qwen", command = "qwen 'oops")) })
        val saved = runBlocking { h.manager.saveLaunch(AgentLaunchRequest("qwen", label = "Q", command = "qwen --acp --debug", resumeArgs = "-r")) }
            .single { it.provider == "qwen" }
        assertEquals(listOf("Q", "qwen --acp --debug", "-r"), listOf(saved.label, saved.command, saved.resumeArgs))
        // The command's program is found under stubs/bin.
        assertTrue(saved.path!!.endsWith("stubs/bin/qwen"))
        // A command equal to the provider's defaults is stored as no override, so qwen drops out
        // of agent-commands.json.
        val cleared = runBlocking { h.manager.saveLaunch(AgentLaunchRequest("qwen", label = "Qwen", command = "qwen", resumeArgs = "--resume")) }
        assertEquals(cleared.single { it.provider == "qwen" }.defaults.command, cleared.single { it.provider == "qwen" }.command)
        assertFalse("qwen" in Files.readString(h.data.resolve("agent-commands.json")))
    }

    @Test
    fun `health tells installed, signed out and not installed agents apart`() {
        // Pointing goose at a missing program makes it not-installed, with no cli found.
        runBlocking { h.manager.saveLaunch(AgentLaunchRequest("goose", command = "no-such-goose")) }
        val health = runBlocking { h.manager.health() }.associateBy { it.provider }
        assertEquals("installed" to "1.4.2", health.getValue("gemini").status to health.getValue("gemini").version)
        assertEquals("signed-out", health.getValue("cursor").status)
        assertEquals("not-installed", health.getValue("goose").status)
        assertNull(health.getValue("goose").cli)
    }

    @Test
    fun `a CLI session started elsewhere is connected, absorbed and found again`() {
        val step = AgentItemResponse("s1", "cli-1", "message", text = "from elsewhere", startedAt = 5, endedAt = 6)
        // connect gives a nullable result, asserted present here.
        val connected = runBlocking { h.manager.connect("codex", "thread-9", "Elsewhere", "gpt-stub", listOf(step)) }!!
        assertEquals(connected.id, h.manager.linked("codex", "thread-9"))
        assertNull(h.manager.linked("codex", "thread-0"))
        val more = step.copy(id = "s2", text = "and more")
        // absorb adds items only to a thread already linked, and gives false for an unknown one.
        assertTrue(runBlocking { h.manager.absorb("codex", "thread-9", listOf(more)) })
        assertFalse(runBlocking { h.manager.absorb("codex", "thread-0", listOf(more)) })
        assertEquals(listOf("from elsewhere", "and more"), runBlocking { h.manager.session(connected.id) }.transcript.map { it.text })
        // Connecting the same thread again returns the session already linked to it, not a new
        // one.
        assertEquals(connected.id, runBlocking { h.manager.connect("codex", "thread-9", "Again", null, emptyList()) }!!.id)
        // A connected session has no origin; one started with FIND_BUGS keeps it.
        assertNull(h.manager.origin(connected.id))
        val (started, _) = runBlocking { h.manager.send(AgentSendRequest("hi", "gemini"), origin = AgentOrigin.FIND_BUGS) }
        assertEquals(AgentOrigin.FIND_BUGS, h.manager.origin(started))
    }
}
