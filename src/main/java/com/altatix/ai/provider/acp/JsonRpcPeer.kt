/*
 * Runs a child process through StdioProcess and matches JSON-RPC replies to the calls waiting for
 * them. Each outgoing request takes the next id from a counter and parks a future under it in
 * pending. onLine runs on the stdout reader thread and routes each incoming line, by its shape,
 * either to handler or to the waiting future; onExit fails whatever is still parked. call blocks
 * on the future that request returns, while notify, reply and refuse send without waiting and drop
 * any send error.
 */
package com.altatix.ai.provider.acp

import com.altatix.ai.provider.cli.StdioProcess
import com.altatix.client.Json
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import tools.jackson.databind.JsonNode

/**
 * JSON-RPC 2.0 over a child process's stdio, a message a line. What the child asks or tells goes
 * to [handler]; when it exits, every call still waiting fails with what [failure] makes of its
 * exit code and stderr.
 */
class JsonRpcPeer(
    command: List<String>,
    dir: Path,
    env: Map<String, String>,
    private val handler: JsonRpcHandler,
    private val failure: (Int, String) -> Exception,
) : AutoCloseable {
    /**
     * Ids start at 1 because incrementAndGet runs before first use; a reply with no readable id
     * maps to -1 and so matches no call.
     */
    private val ids = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    /**
     * Declared after ids and pending so that both exist before its reader thread can deliver a
     * line or an exit.
     */
    private val process = StdioProcess(command, dir, env, ::onLine, ::onExit)

    val alive: Boolean get() = process.alive

    /** Calls [method] and waits at most a minute for its result; throws TimeoutException past that. */
    fun call(method: String, params: Any?): JsonNode {
        // A stopped process or a failed send becomes the error that failure makes for exit code -1
        // with empty stderr.
        val future = request(method, params) ?: throw failure(-1, "")
        return try {
            future.get(CALL_SECONDS, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // Unwraps the exception so the caller gets the JsonRpcError or exit failure itself.
            throw e.cause ?: e
        } finally {
            // On a timeout, cancelling fires whenComplete, which drops the entry, so a late reply
            // finds nothing.
            if (!future.isDone) future.cancel(false)
        }
    }

    /** Calls [method] without waiting; null when the process is not running. */
    fun request(method: String, params: Any?): CompletableFuture<JsonNode>? {
        if (!alive) return null
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JsonNode>()
        pending[id] = future
        // Removes the entry however the future ends: reply, error, exit or cancel.
        future.whenComplete { _, _ -> pending.remove(id) }
        try {
            process.send(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))
        } catch (e: Exception) {
            pending.remove(id)
            return null
        }
        return future
    }

    fun notify(method: String, params: Any?) {
        // Send errors are dropped, since nothing waits on a notification.
        runCatching { process.send(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params)) }
    }

    fun reply(id: JsonNode, result: Any?) {
        runCatching { process.send(mapOf("jsonrpc" to "2.0", "id" to id, "result" to result)) }
    }

    fun refuse(id: JsonNode, message: String) {
        runCatching {
            // Every refusal carries METHOD_NOT_FOUND, whatever the reason given in message.
            process.send(mapOf("jsonrpc" to "2.0", "id" to id, "error" to mapOf("code" to METHOD_NOT_FOUND, "message" to message)))
        }
    }

    override fun close() = process.close()

    private fun onLine(line: String) {
        // A line that is not JSON throws here; StdioProcess catches it and moves on to the next
        // line.
        val message = Json.mapper.readTree(line)
        val id = message.path("id")
        val method = message.path("method").asString("")
        when {
            // A method with a non-null id is a request from the child that needs reply or refuse;
            // a method alone is a notification; no method means a reply to one of ours.
            method.isNotEmpty() && !id.isMissingNode && !id.isNull -> handler.request(id, method, message.path("params"))
            method.isNotEmpty() -> handler.notification(method, message.path("params"))
            else -> {
                // Replies for ids no longer pending, such as calls that timed out, are ignored.
                val future = pending[id.asLong(-1)] ?: return
                val error = message.path("error")
                if (error.isObject) {
                    future.completeExceptionally(
                        JsonRpcError(error.path("code").asInt(0), error.path("message").asString("").ifBlank { "The agent refused." }, error.path("data")),
                    )
                } else {
                    future.complete(message.path("result"))
                }
            }
        }
    }

    private fun onExit(code: Int, stderr: String) {
        val error = failure(code, stderr)
        // Snapshot first, because completing each future removes it from pending.
        pending.values.toList().forEach { it.completeExceptionally(error) }
        handler.exited(code, stderr)
    }

    private companion object {
        const val CALL_SECONDS = 60L
        const val METHOD_NOT_FOUND = -32601
    }
}
