package com.altatix.agent

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.SignIn
import com.altatix.agent.mcp.McpConfig
import com.altatix.agent.runtime.AgentRuntime
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path

/** One adapter per agent CLI. */
interface AgentProvider {
    val id: String
    val label: String

    val command: String

    val install: String

    /** The command that installs the CLI. */
    val installCommand: String

    /** How the CLI signs in, interactively. */
    val signInCommand: String

    /** How to continue an existing session, `{id}` standing for the provider's CLI session id. */
    val resumeArgs: String

    /** How the CLI opens a transcript already on disk, the same `{id}` contract as [resumeArgs]. */
    val resumeCommand: String? get() = null

    val usagePrefix: String

    /**
     * Options offered for this provider's permission modes.
     */
    val modes: List<AgentModeOption>
    val defaultMode: String

    /** Its MCP configuration. */
    val mcp: McpConfig

    /**
     * Builds a runtime for one launch command, working under root. Catalog questions go through
     * asker.
     */
    fun runtime(launch: LaunchCommand, root: Path, asker: CatalogAsker): AgentRuntime

    /** Turns what the CLI reports into a provider description. */
    fun describe(path: String?, folder: Path, asker: CatalogAsker, force: Boolean = false): AgentProviderResponse

    /**
     * Suspends, so callers must be in a coroutine.
     */
    suspend fun signIn(path: String, probe: CliProbe): SignIn
}
