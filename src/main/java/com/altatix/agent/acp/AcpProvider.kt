package com.altatix.agent.acp

import com.altatix.agent.AgentProvider
import com.altatix.agent.CatalogAsker
import com.altatix.agent.LaunchCommand
import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.ProcessCliProbe
import com.altatix.agent.health.SignIn
import com.altatix.agent.mcp.McpConfig
import com.altatix.agent.runtime.AgentRuntime
import com.altatix.agent.runtime.acp.AcpAgent
import com.altatix.agent.runtime.acp.AcpCatalog
import com.altatix.agent.runtime.acp.AcpRuntime
import com.altatix.ai.provider.acp.AcpAgentSpec
import com.altatix.ai.provider.acp.ModelLines
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking

/**
 * Base for CLI agents spoken to over ACP. The agent's facts (command, model listing, install and
 * sign-in hints) come from [spec]. The mode, model and effort lists an agent advertises in its
 * session handshake are captured per folder through [learned].
 */
abstract class AcpProvider(
    protected val spec: AcpAgentSpec,
    protected val env: Map<String, String>,
    // Every probe this provider runs goes through this one seam.
    internal val probe: CliProbe = ProcessCliProbe(timeout = 20.toDuration(DurationUnit.SECONDS)),
) : AgentProvider, AcpAgent {

    /**
     * This provider supplies no MCP servers.
     */
    override val mcp: McpConfig = McpConfig { emptyList() }

    // Catalogs the agent advertised, per project folder.
    private val catalogs = ConcurrentHashMap<String, AcpCatalog>()
    private val listed = ConcurrentHashMap<String, CatalogAsker.Cached<List<AgentModelOption>>>()

    /**
     * The most recently learned catalog, across every folder; used where a folder has none of its
     * own yet.
     */
    @Volatile private var latest: AcpCatalog? = null

    /**
     * Arguments that make the CLI print its models, or null when it has no such command.
     */
    private val modelsArgs: List<String>? get() = spec.modelsArgs

    override val id get() = spec.id
    override val label get() = spec.label
    override val command get() = spec.command
    override val acpArgs get() = spec.acpArgs
    override val install get() = spec.install
    override val installCommand get() = spec.installCommand
    override val signInCommand get() = spec.signInCommand
    override val resumeArgs get() = spec.resumeArgs
    override val resumeCommand get() = spec.resumeCommand
    private val site get() = spec.site
    protected abstract val curatedModes: List<AgentModeOption>

    /**
     * The default mode when no live mode list has arrived: the curated "Ask before edits" mode,
     * else the first curated one, else [AS_CONFIGURED].
     */
    protected open val curatedDefaultMode: String
        get() = curatedModes.firstOrNull { it.label == "Ask before edits" }?.id
            ?: curatedModes.firstOrNull()?.id
            ?: AS_CONFIGURED

    override val usagePrefix get() = "$id-cli"
    /**
     * Never empty: live modes if any, else the curated ones, else a single "As configured" entry.
     */
    override val modes: List<AgentModeOption>
        get() = latest?.options?.modes?.takeIf { it.isNotEmpty() }
            ?: curatedModes.ifEmpty { listOf(asConfigured()) }

    /**
     * The live "Ask before edits" mode, else the agent's current mode, else its first one; the
     * curated default before any catalog has arrived.
     */
    override val defaultMode: String
        get() = latest?.options?.modes?.takeIf { it.isNotEmpty() }
            ?.let { live ->
                live.firstOrNull { it.label == "Ask before edits" }?.id
                    ?: latest?.options?.currentMode
                    ?: live.first().id
            }
            ?: curatedDefaultMode

    /**
     * The asker is told only when learned reports a changed catalog.
     */
    override fun runtime(launch: LaunchCommand, root: Path, asker: CatalogAsker): AgentRuntime =
        AcpRuntime(this, launch.path, root, launch.args, launch.resume, env) { found ->
            // A changed catalog tells the asker to refresh its lists.
            if (learned(root, found)) asker.changed()
        }

    /** @return true when [found] differs from the catalog held for this folder before. */
    internal fun learned(root: Path, found: AcpCatalog): Boolean {
        // put returns the catalog this folder held before, or null the first time, so a folder's
        // first catalog always counts as changed.
        val before = catalogs.put(root.toString(), found)
        // Set for every folder, so one folder's catalog becomes the fallback for folders that have
        // none yet.
        latest = found
        return before != found
    }

    override fun describe(
        path: String?,
        folder: Path,
        asker: CatalogAsker,
        force: Boolean,
    ): AgentProviderResponse {
        val args = modelsArgs
        // The CLI listing runs only when the CLI was found and has a models command; its result is
        // read back from listed.
        if (path != null && args != null) asker.refresh("$id-models", path, folder, listed, force) { cli, _ -> models(cli, args) }
        // A folder without its own catalog borrows the latest one, but slash commands below come
        // only from this folder's own catalog.
        val catalog = catalogs[folder.toString()] ?: latest
        val options = catalog?.options
        // Models are the live catalog's, else the listed ones; a "default" entry always comes first.
        val live = options?.models?.takeIf { it.isNotEmpty() } ?: listed[folder.toString()]?.value?.takeIf { it.isNotEmpty() }
        // Any advertised "default" entry is dropped, so the sentinel appears exactly once, at the
        // head.
        val models = listOf(
            AgentModelOption("default", "As $label is configured", "The model in ${label}'s own settings"),
        ) + (live ?: emptyList()).filter { it.id != "default" }
        val setup = path ?: "Install $label ($site), then run `$signInCommand` once to sign in."
        // Models from the CLI listing also count as live; "curated" means only the default entry
        // is offered.
        val source = if (live != null) "live" else "curated"
        return AgentProviderResponse(
            id, label, path != null, setup,
            models = models, modelsSource = source,
            efforts = options?.efforts ?: emptyList(), modes = modes,
            defaultModel = "default", defaultMode = defaultMode,
            commands = catalogs[folder.toString()]?.commands ?: emptyList(),
            family = PROTOCOL,
        )
    }

    /** Runs the agent's own model listing. Returns null when it cannot run or cannot answer yet. */
    private fun models(cli: String, args: List<String>): List<AgentModelOption>? = runBlocking {
        // A missing answer or a non-zero exit yields null rather than an empty list.
        val answer = probe.run(listOf(cli) + args)?.takeIf { it.exitCode == 0 } ?: return@runBlocking null
        // An empty parse also yields null, and a model without a label shows its id.
        ModelLines.parse(answer.output).map { AgentModelOption(it.id, it.label ?: it.id) }.ifEmpty { null }
    }

    // ACP agents get no sign-in probe here; the answer stays unknown.
    override suspend fun signIn(path: String, probe: CliProbe): SignIn = SignIn.UNKNOWN

    private fun asConfigured() = AgentModeOption(AS_CONFIGURED, "As configured", "Asks as $label's own settings say.")

    companion object {
        /** Sentinel id for the agent's own configured default. */
        const val AS_CONFIGURED = "default"

        const val PROTOCOL = "acp"
    }
}
