package com.altatix.agent.health

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A [CliProbe] that runs the CLI as a short local process over [Processes], bounded by [timeout]. */
class ProcessCliProbe(
    private val processes: Processes = LocalProcesses(),
    private val timeout: Duration = 8.toDuration(DurationUnit.SECONDS),
) : CliProbe {

    override suspend fun run(command: List<String>): ProbeAnswer? =
        try {
            // Drops the exact NESTED names and every CLAUDE_CODE_-prefixed variable, so the CLI
            // does not run as if nested in another session; stderr is kept so the output is
            // merged.
            val spec = ProcessSpec(command = command, scrub = NESTED, scrubPrefixes = NESTED_PREFIXES, keepStderr = true)
            // The timeout bounds a CLI that hangs; it defaults to 8 seconds.
            val result = processes.run(spec, timeout)
            ProbeAnswer(result.exitCode, result.output)
        } catch (_: ProcessFailure) {
            null
        }

    private companion object {
        // The env an agent CLI's own session markers inject, kept out of the probe's environment.
        val NESTED = setOf("CLAUDECODE", "CLAUDE_EFFORT", "CLAUDE_PID", "AI_AGENT")
        val NESTED_PREFIXES = setOf("CLAUDE_CODE_")
    }
}
