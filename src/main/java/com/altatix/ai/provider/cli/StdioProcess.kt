package com.altatix.ai.provider.cli

import com.altatix.client.Json
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * A child process spoken to in JSON lines. Each stdout line goes to [onLine]; when the process
 * ends on its own, [onExit] gets its exit code and the last of its stderr. [env] is added to the
 * inherited environment.
 */
class StdioProcess(
    command: List<String>,
    dir: Path,
    env: Map<String, String>,
    private val onLine: (String) -> Unit,
    private val onExit: (Int, String) -> Unit,
) : AutoCloseable {
    private val process: Process = ProcessBuilder(command)
        .directory(dir.toFile())
        .also { it.environment().putAll(env) }
        .start()
    private val input = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8))
    private val stderr = StringBuilder()

    @Volatile
    private var closed = false

    init {
        val errors = Thread({
            process.errorStream.bufferedReader().forEachLine { line ->
                synchronized(stderr) {
                    stderr.append(line).append('\n')
                    if (stderr.length > MAX_STDERR) stderr.delete(0, stderr.length - MAX_STDERR)
                }
            }
        }, "stdio-stderr").apply { isDaemon = true; start() }
        Thread({
            process.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                // One line that cannot be handled does not stop the ones after it.
                if (line.isNotBlank()) runCatching { onLine(line) }
            }
            val code = process.waitFor()
            errors.join(1000)
            if (!closed) onExit(code, synchronized(stderr) { stderr.toString() })
        }, "stdio-stdout").apply { isDaemon = true; start() }
    }

    val alive: Boolean get() = !closed && process.isAlive

    /** Writes [value] as one JSON line. */
    fun send(value: Any?) {
        val line = Json.write(value)
        synchronized(input) {
            input.write(line)
            input.write("\n")
            input.flush()
        }
    }

    /** Ends the process without a call to onExit. */
    override fun close() {
        if (closed) return
        closed = true
        runCatching { input.close() }
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.descendants().forEach { it.destroy() }
            process.destroy()
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }

    private companion object {
        const val MAX_STDERR = 16_000
    }
}
