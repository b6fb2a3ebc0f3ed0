/*
 * Runs one command to its end on an IO thread and returns its exit code with all of its output.
 * Before the start, variables are scrubbed from the inherited environment; after it, stdin is
 * closed, stdout is drained on a separate thread, and the process is killed forcibly on every way
 * out.
 */
package com.altatix.process

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** [Processes] on this machine. */
class LocalProcesses : Processes {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = runInterruptible(Dispatchers.IO) {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.keepStderr)
        builder.environment().keys.removeIf { name -> name in spec.scrub || spec.scrubPrefixes.any { name.startsWith(it) } }
        if (!spec.keepStderr) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessFailure("${spec.command.firstOrNull()} could not start: ${e.message}", e)
        }
        try {
            // Closing stdin makes a command that reads input see its end at once, not wait for
            // more.
            process.outputStream.close()
            // Read on its own thread, so a full pipe cannot keep the process from ending.
            var output = ""
            val reader = Thread { output = process.inputStream.bufferedReader().readText() }.apply { start() }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessFailure("${spec.command.firstOrNull()} did not finish within $timeout")
            }
            reader.join(1000)
            ProcessResult(process.exitValue(), output)
        } finally {
            // Also runs after a timeout or a cancelled coroutine, since runInterruptible
            // interrupts the wait, so no process outlives the call.
            process.destroyForcibly()
        }
    }
}
