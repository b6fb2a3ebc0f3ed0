/*
 * Describes the claude CLI as an agent provider: its fixed identity strings, the modes it offers,
 * how to build a ClaudeRuntime for a launch, and how to read its sign-in state. describe answers
 * from a per-folder catalog cache. The CatalogAsker refreshes that cache in the background through
 * ClaudeRuntime.catalog, so a first call shows the fixed model list and later calls may show the
 * CLI's own. signIn parses the JSON printed by `auth status` through a CliProbe.
 */
package com.altatix.agent

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.SignIn
import com.altatix.agent.mcp.ClaudeMcpConfig
import com.altatix.agent.mcp.McpConfig
import com.altatix.agent.runtime.AgentRuntime
import com.altatix.agent.runtime.ClaudeCatalog
import com.altatix.agent.runtime.ClaudeRuntime
import com.altatix.client.Json
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Anthropic's Claude Code, driven in its stream-json print mode. */
class ClaudeProvider(
    private val env: Map<String, String>,
    private val claudeDir: Path,
    claudeJson: Path,
) : AgentProvider {

    override val id = "claude"
    override val label = "Claude Code"
    override val command = "claude"
    override val install = "Install Claude Code and run `claude` once to sign in."
    override val installCommand: String = "npm install -g @anthropic-ai/claude-code"
    override val signInCommand: String = "claude"
    override val resumeArgs: String = "--resume"
    override val usagePrefix: String = "claude-cli"
    override val modes: List<AgentModeOption> = MODES
    override val defaultMode: String = "default"
    override val mcp: McpConfig = ClaudeMcpConfig(claudeJson, claudeDir)

    /**
     * Cached catalogs keyed by the folder's path string. The asker fills this map and describe
     * reads it, so it must stand concurrent access.
     */
    private val catalogs = ConcurrentHashMap<String, CatalogAsker.Cached<ClaudeCatalog>>()

    /**
     * Each call builds a fresh runtime: the launch gives the executable, its leading args and the
     * resume command, and this provider gives env and claudeDir.
     */
    override fun runtime(launch: LaunchCommand, root: Path, asker: CatalogAsker): AgentRuntime = ClaudeRuntime(
        cliPath = launch.path,
        root = root,
        claudeDir = claudeDir,
        env = env,
        args = launch.args,
        resume = launch.resume,
    )

    override fun describe(path: String?, folder: Path, asker: CatalogAsker, force: Boolean): AgentProviderResponse {
        // Answers from what is cached; the ask runs in the background and revision tells of it.
        if (path != null) asker.refresh(id, path, folder, catalogs, force) { cli, dir -> ClaudeRuntime.catalog(cli, env, dir) }
        val catalog = catalogs[folder.toString()]?.value
        // A catalog with an empty model list counts as none, so the fixed MODELS stay in use and
        // modelsSource reads cli.
        val live = catalog?.models?.takeIf { it.isNotEmpty() }
        return AgentProviderResponse(
            id = id,
            label = label,
            installed = path != null,
            detail = path ?: "Install Claude Code (claude.com/claude-code), then run `claude` once to sign in.",
            models = live ?: MODELS,
            modelsSource = if (live != null) "live" else "cli",
            modes = modes,
            defaultModel = "default",
            defaultMode = defaultMode,
            commands = catalog?.commands.orEmpty(),
            family = "claude",
        )
    }

    /** Reads `claude auth status`: its loggedIn flag says signed in or out; anything else is unknown. */
    override suspend fun signIn(path: String, probe: CliProbe): SignIn {
        // A probe that gives nothing reads as unknown, not signed out.
        val answer = probe.run(listOf(path, "auth", "status")) ?: return SignIn.UNKNOWN
        // Output that is not JSON throws and becomes null. A missing loggedIn gives a missing node
        // rather than null, and the isBoolean check below catches it.
        val loggedIn = runCatching { Json.mapper.readTree(answer.output).path("loggedIn") }.getOrNull()
        return when {
            loggedIn == null || !loggedIn.isBoolean -> SignIn.UNKNOWN
            loggedIn.asBoolean() -> SignIn.READY
            else -> SignIn.SIGNED_OUT
        }
    }

    companion object {
        /**
         * Each option's first value is the mode id, which ClaudeRuntime passes unchanged to
         * --permission-mode and set_permission_mode. Only bypassPermissions is marked dangerous.
         */
        val MODES = listOf(
            AgentModeOption("default", AgentModes.ASK, "Asks before each edit and command."),
            AgentModeOption("acceptEdits", AgentModes.APPROVE_EDITS, "Edits files in the folder without asking; asks before commands."),
            AgentModeOption("plan", AgentModes.PLAN, "Reads and plans; changes nothing until the plan is approved."),
            AgentModeOption("bypassPermissions", AgentModes.FULL_ACCESS, "No questions at all.", dangerous = true),
        )

        /** Offered until the CLI names its own. */
        private val MODELS = listOf(
            AgentModelOption("default", "As Claude Code is configured", "The model in Claude Code's own settings"),
            AgentModelOption("sonnet", "Sonnet"),
            AgentModelOption("opus", "Opus"),
            AgentModelOption("haiku", "Haiku"),
        )
    }
}
