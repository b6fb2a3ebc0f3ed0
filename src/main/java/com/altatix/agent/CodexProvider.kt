/*
 * Describes the Codex command-line agent to the app: its models, effort levels, modes, commands
 * and sign-in state. Each describe call asks CatalogAsker to refresh this folder's catalog in the
 * background, then builds its answer from whatever is already cached, so a cold folder first gets
 * the fallback models and sees live ones only on a later call. The catalogs map is shared with
 * runtime, whose skills lambda reads it on every call, so a runtime picks up skills learned after
 * it was built.
 */
package com.altatix.agent

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.SignIn
import com.altatix.agent.mcp.CodexMcpConfig
import com.altatix.agent.mcp.McpConfig
import com.altatix.agent.runtime.AgentRuntime
import com.altatix.agent.runtime.CodexCatalog
import com.altatix.agent.runtime.CodexRuntime
import com.altatix.ai.provider.ModelCatalog
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** OpenAI Codex's command-line agent. */
class CodexProvider(private val env: Map<String, String>, home: Path) : AgentProvider {

    override val id = "codex"
    override val label = "Codex"
    override val command = "codex"
    override val install = "Install the Codex CLI and run `codex login` once."
    override val installCommand: String = "npm install -g @openai/codex"
    override val signInCommand: String = "codex login"
    override val resumeArgs: String = "resume"
    override val usagePrefix: String = "codex-cli"
    override val modes: List<AgentModeOption> = MODES
    /**
     * Must match one of the ids in MODES, here the sandboxed "auto".
     */
    override val defaultMode: String = "auto"
    override val mcp: McpConfig = CodexMcpConfig(home)

    /**
     * Keyed by folder.toString(), the same key CatalogAsker.refresh writes under, so describe and
     * runtime must look folders up in that same string form.
     */
    private val catalogs = ConcurrentHashMap<String, CatalogAsker.Cached<CodexCatalog>>()

    override fun runtime(launch: LaunchCommand, root: Path, asker: CatalogAsker): AgentRuntime = CodexRuntime(
        cliPath = launch.path,
        root = root,
        args = launch.args,
        resume = launch.resume,
        skills = { catalogs[root.toString()]?.value?.skills.orEmpty() },
    )

    override fun describe(path: String?, folder: Path, asker: CatalogAsker, force: Boolean): AgentProviderResponse {
        // The refresh only returns after it has launched the fetch or decided to skip it, so the
        // read below may still find no entry or an older one.
        if (path != null) asker.refresh(id, path, folder, catalogs, force) { cli, dir -> CodexRuntime.catalog(cli, env, dir) }

        val catalog = catalogs[folder.toString()]?.value
        val models = buildList {
            add(AgentModelOption("default", "As Codex is configured", "The model in ~/.codex/config.toml"))
            // Live models win only when there is at least one; the fallback list drops its own
            // "default" entry because one was just added, and shows the id when a model has no
            // label.
            addAll(catalog?.models?.takeIf { it.isNotEmpty() }
                ?: ModelCatalog.codex(env).models.filterNot { it.id == "default" }
                    .map { AgentModelOption(it.id, it.label ?: it.id, it.note) })
        }
        return AgentProviderResponse(
            id = id,
            label = label,
            installed = path != null,
            detail = path ?: "Install the Codex CLI (developers.openai.com/codex), then run `codex login` once.",
            models = models,
            modelsSource = if (catalog?.models?.isNotEmpty() == true) "live" else "cli",
            efforts = catalog?.models?.flatMap { it.efforts }?.distinct()?.takeIf { it.isNotEmpty() }
                ?: listOf("low", "medium", "high", "xhigh"),
            modes = modes,
            defaultModel = "default",
            defaultMode = defaultMode,
            commands = CodexRuntime.COMMANDS + catalog?.skills.orEmpty(),
            family = "codex",
        )
    }

    /** Reads `codex login status`: "not logged in" means signed out, a clean exit saying "logged in" means ready. */
    override suspend fun signIn(path: String, probe: CliProbe): SignIn {
        val answer = probe.run(listOf(path, "login", "status")) ?: return SignIn.UNKNOWN
        val said = answer.output.lowercase()
        // "not logged in" contains "logged in", so it must be tested first, or signed-out output
        // with a zero exit code would read as READY.
        return when {
            "not logged in" in said -> SignIn.SIGNED_OUT
            answer.exitCode == 0 && "logged in" in said -> SignIn.READY
            else -> SignIn.UNKNOWN
        }
    }

    companion object {
        val MODES = listOf(
            AgentModeOption("read-only", "Read only", "Reads and answers; asks before any edit or command."),
            AgentModeOption("ask", "Ask before edits", "Asks before edits and before commands it does not trust."),
            AgentModeOption(
                "auto",
                "Approve edits",
                "Edits and runs commands inside the folder, sandboxed; asks to go beyond it.",
            ),
            AgentModeOption(
                "full-access",
                "Full access",
                "No sandbox and no questions.",
                dangerous = true,
            ),
        )
    }
}
