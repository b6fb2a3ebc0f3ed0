/*
 * Tests support classes one at a time: shell-style command splitting, program lookup on PATH,
 * change sets applied only where files hold the expected text, status code matching, model list
 * parsing, and a JSON-RPC peer speaking to a Python child process. Each test builds its own
 * temporary folders or processes.
 */
package com.altatix.support

import com.altatix.ai.AiFailure
import com.altatix.ai.provider.StatusCodes
import com.altatix.ai.provider.acp.JsonRpcError
import com.altatix.ai.provider.acp.JsonRpcHandler
import com.altatix.ai.provider.acp.JsonRpcPeer
import com.altatix.ai.provider.acp.ModelLines
import com.altatix.ai.provider.cli.CliLocator
import com.altatix.ai.provider.cli.CommandLine
import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSetResult
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.FileChange
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.JsonNode

/** The rules the jobs rest on, in the app's support classes. */
class SupportTest {
    @Test
    fun `a command line splits as a shell quotes it, and a stray quote is refused`() {
        // Single quotes keep "a b", a backslash escapes a quote inside double quotes, a backslash
        // keeps a space, and runs of spaces, including leading and trailing ones, only separate.
        assertEquals(listOf("a b", "c\"d", "e f", "g"), CommandLine.split("""  'a b' "c\"d" e\ f   g """))
        // Empty quotes still give one empty argument.
        assertEquals(listOf(""), CommandLine.split("''"))
        assertThrows<IllegalArgumentException> { CommandLine.split("agent 'open") }
        assertThrows<IllegalArgumentException> { CommandLine.split("agent \"open") }
    }

    @Test
    fun `a program is found on PATH or as a path, and only when it runs`() {
        val dir = Files.createTempDirectory("bin")
        // Only tool is given execute permission; plain stays an empty file without it.
        val tool = Files.writeString(dir.resolve("tool"), "#!/bin/sh\n")
        val plain = Files.writeString(dir.resolve("plain"), "")
        tool.toFile().setExecutable(true)
        // PATH is searched in order, so the missing /nowhere is passed over.
        assertEquals(tool, CliLocator.find("tool", mapOf("PATH" to "/nowhere:$dir")))
        // A full path resolves with an empty environment.
        assertEquals(tool, CliLocator.find(tool.toString(), emptyMap()))
        assertNull(CliLocator.find("plain", mapOf("PATH" to dir.toString())))
        assertNull(CliLocator.find(plain.toString(), emptyMap()))
    }

    @Test
    fun `a change set lands only where files hold what it expects`() {
        val root = Files.createTempDirectory("writer")
        Files.writeString(root.resolve("a.txt"), "a1")
        Files.writeString(root.resolve("b.txt"), "changed")
        Files.writeString(root.resolve("c.txt"), "c1")
        // a.txt holds its expected text; b.txt holds other text; gone.txt does not exist; c.txt is
        // a delete whose expected text matches.
        val result = CodeWriter(root).apply(listOf(
            FileChange("a.txt", "a0", expected = "a1"),
            FileChange("b.txt", "b0", expected = "b1"),
            FileChange("gone.txt", null, expected = "x"),
            FileChange("c.txt", null, expected = "c1"),
        ), Author.USER)
        assertEquals(listOf("a.txt"), result.applied)
        // The conflict flag is false for b.txt, which exists with other text, and true for
        // gone.txt, which does not exist.
        assertEquals(listOf(ChangeSetResult.Conflict("b.txt", false), ChangeSetResult.Conflict("gone.txt", true)), result.conflicts)
        // c.txt matched yet is reported untouched and keeps "c1", while a.txt was written.
        assertEquals(listOf("c.txt"), result.untouched)
        assertFalse(result.complete)
        assertEquals("a0", Files.readString(root.resolve("a.txt")))
        assertEquals("c1", Files.readString(root.resolve("c.txt")))
        // A null content deletes c.txt; a null expected creates new/d.txt, including its missing
        // folder.
        val deleted = CodeWriter(root).apply(listOf(FileChange("c.txt", null, "c1"), FileChange("new/d.txt", "d", null)), Author.USER)
        assertTrue(deleted.complete)
        assertFalse(Files.exists(root.resolve("c.txt")))
        assertEquals("d", Files.readString(root.resolve("new/d.txt")))
    }

    @Test
    fun `status codes count only as numbers of their own`() {
        assertTrue(StatusCodes.mentions("http 401 unauthorized", 401))
        assertTrue(StatusCodes.mentions("status:429", 429))
        // 14010 contains 401 but not as a number of its own.
        assertFalse(StatusCodes.mentions("request 14010 failed", 401))
    }

    @Test
    fun `a model listing reads a model a line`() {
        // The header line and blank line give no model; "- id - name" and "* id: name" give a
        // label; a bare word gives none, and the repeated plain appears once.
        val models = ModelLines.parse("Available models:\n- gpt-5 - GPT-5\n* sonnet: Sonnet 4\nplain\n\nplain\n")
        assertEquals(listOf(ModelLines.Model("gpt-5", "GPT-5"), ModelLines.Model("sonnet", "Sonnet 4"), ModelLines.Model("plain")), models)
    }

    @Test
    fun `a JSON-RPC peer gets results, errors, and the failure of a process that quits`() {
        // echo returns its params as the result, auth returns error -32000 "Sign in", and any
        // other method writes bye to stderr and exits with 3.
        val script = """
            import json, sys
            for line in sys.stdin:
                m = json.loads(line)
                if m["method"] == "echo": print(json.dumps({"jsonrpc": "2.0", "id": m["id"], "result": m["params"]}), flush=True)
                elif m["method"] == "auth": print(json.dumps({"jsonrpc": "2.0", "id": m["id"], "error": {"code": -32000, "message": "Sign in"}}), flush=True)
                else: sys.stderr.write("bye\n"); sys.exit(3)
        """.trimIndent()
        val exited = java.util.concurrent.CompletableFuture<Int>()
        val handler = object : JsonRpcHandler {
            override fun request(id: JsonNode, method: String, params: JsonNode) = Unit
            override fun notification(method: String, params: JsonNode) = Unit
            override fun exited(code: Int, stderr: String) { exited.complete(code) }
        }
        // This builds the failure for requests cut short when the process exits, from the exit
        // code and trimmed stderr.
        val peer = JsonRpcPeer(listOf("python3", "-c", script), Path.of("."), emptyMap(), handler) { code, stderr ->
            AiFailure("AGENT_EXITED", "exit $code: ${stderr.trim()}")
        }
        assertEquals(7, peer.call("echo", mapOf("n" to 7)).path("n").asInt())
        val error = assertThrows<JsonRpcError> { peer.call("auth", null) }
        // The -32000 "Sign in" error is read as needing sign-in.
        assertTrue(error.needsSignIn)
        // quit makes the process exit, so its future fails and ExecutionException wraps the
        // AiFailure made above.
        val quit = assertThrows<ExecutionException> { peer.request("quit", null)!!.get(10, TimeUnit.SECONDS) }
        assertEquals("exit 3: bye", quit.cause!!.message)
        assertEquals(3, exited.get(10, TimeUnit.SECONDS))
        // After the process has exited, request returns null instead of a future.
        assertNull(peer.request("echo", null))
    }
}
