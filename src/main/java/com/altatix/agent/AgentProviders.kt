package com.altatix.agent

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.CliVersion
import com.altatix.agent.health.ProcessCliProbe
import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.AgentRuntime
import com.altatix.ai.AiFailure
import com.altatix.ai.provider.cli.CliLocator
import com.altatix.ai.provider.cli.CommandLine
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentLaunchDefaults
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentProblem
import com.altatix.client.response.AgentProviderResponse

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible

/**
 * The agents the Agent tab can run.
 *
 * Everything that differs between the agents lives in its [AgentProvider]. What is left
 * here is the part that is the same whatever the agent: finding it on the machine and
 * how it is launched.
 */
class AgentProviders(
  private val env: Map<String, String> = System.getenv(),
  private val scratch: Path,
  private val locate: (String) -> String? = { CliLocator.find(it, env)?.toString() },
  ask: Boolean = true,
  /** The saved launch settings. Absent where they cannot be changed. */
  private val launches: AgentLaunchStore? = null,
  /** Runs an agent's own CLI (its version and sign-in checks, not its launch). */
  private val probe: CliProbe = ProcessCliProbe(),
  home: Path =
    Path.of(env["HOME"]?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")),
  /** The registered agents, in display order. */
  val all: List<AgentProvider> = AgentRegistry.bundled(env, home),
) : AutoCloseable {
  companion object {
    const val CODEX = "codex"
    const val CLAUDE = "claude"

    /** The effort an agent runs at when nothing more specific is asked for. */
    const val DEFAULT = "default"
  }

  // With duplicate ids, the later agent in the list wins the lookup.
  private val byId = all.associateBy { it.id }

  private val asker = CatalogAsker(ask)

  // A null provider is never known.
  fun known(provider: String?): Boolean = provider != null && provider in byId

  fun of(provider: String): AgentProvider =
    byId[provider]
      ?: throw AiFailure(
        "AGENT_BAD_PROVIDER",
        "The Agent tab does not drive “$provider”. It drives ${all.joinToString(", ") { it.label }}.",
      )

  /** Where an agent's CLI was found, or null. */
  fun path(provider: String): String? =
    resolve(of(provider)).words?.firstOrNull()?.let(locate)

  /** The name an agent is launched as - Settings can call it something else. */
  fun label(provider: String): String = resolve(of(provider)).label

  /**
   * The command that drives [provider] in [root], using whatever the user set in
   * Settings. Fails when no such agent is registered, when its CLI is not installed, or
   * when its command cannot be read - the run is refused before a terminal is opened.
   */
  fun runtime(provider: String, root: Path): AgentRuntime {
    // The checks run in this order: unknown provider, then unreadable command, then CLI not found.
    // Each fails before any terminal is opened.
    val agent = of(provider)
    val launch = resolve(agent)
    val words =
      launch.words
        ?: throw AiFailure(
          "AGENT_BAD_COMMAND",
          "${launch.label}'s command in Settings → Agents cannot be read: ${launch.problem}",
        )
    // Only the first word is looked up. The remaining words are passed on as the command's initial
    // arguments.
    val cli =
      locate(words.first())
        ?: throw AiFailure(
          "AI_OFF",
          "${launch.label} was not found on this machine. ${agent.install}",
        )
    return agent.runtime(
      LaunchCommand(path = cli, args = words.drop(1), resume = launch.resume),
      root,
      asker,
    )
  }

  /**
   * How every agent will be launched, and what is stored against it. Settings shows the
   * defaults as the values to reach for, so a change can be undone by hand, and reports
   * whether each can actually be found.
   */
  fun launches(): List<AgentLaunchResponse> =
    all.map { agent ->
      val launch = resolve(agent)
      AgentLaunchResponse(
        provider = agent.id,
        label = launch.label,
        command = launch.command,
        resumeArgs = launch.resumeArgs,
        defaults =
          AgentLaunchDefaults(label = agent.label, command = agent.command, resumeArgs = agent.resumeArgs),
        path = launch.words?.firstOrNull()?.let(locate),
        problem = launch.problem,
      )
    }

  /**
   * Save how [request]'s agent is launched, then report how they all are now. A command
   * that does not read, or one with no program to start, fails here rather than when it
   * is next run.
   */
  suspend fun save(request: AgentLaunchRequest): List<AgentLaunchResponse> {
    val agent = of(request.provider)
    // A command equal to the built-in one, or empty after trimming, is stored as null. Saving the
    // default clears the override instead of pinning a copy of it.
    val command = request.command?.trim()?.takeIf { it.isNotEmpty() && it != agent.command }
    if (command != null) {
      val words =
        try {
          CommandLine.split(command)
        } catch (failure: Throwable) {
          throw AiFailure("AGENT_BAD_COMMAND", "The command cannot be read: ${failure.message}")
        }
      // The first word is checked too, so a command whose first word is blank is refused the same
      // as an empty one.
      if (words.isEmpty() || words.first().isBlank()) {
        throw AiFailure(
          "AGENT_BAD_COMMAND",
          "The command needs a program to start, such as `${agent.command}`.",
        )
      }
    }
    // Only a value equal to the built-in one is dropped. An empty string is kept, and resolve
    // reads it as "no resume arguments".
    val resume = request.resumeArgs?.trim()?.takeIf { it != agent.resumeArgs }
    if (resume != null) {
      try {
        CommandLine.split(resume)
      } catch (failure: Throwable) {
        throw AiFailure(
          "AGENT_BAD_COMMAND",
          "The resume arguments cannot be read: ${failure.message}",
        )
      }
    }
    val label = request.label?.trim()?.takeIf { it.isNotEmpty() && it != agent.label }
    (launches ?: throw AiFailure("AGENT_NO_SETTINGS", "How an agent is launched cannot be saved here."))
      .save(agent.id, AgentLaunch(label = label, command = command, resumeArgs = resume))
    return launches()
  }

  /** The health of every agent, checked at once. */
  suspend fun health(running: (String) -> Int = { 0 }): List<AgentHealthResponse> =
    coroutineScope { all.map { agent -> async { health(agent, running(agent.id)) } }.awaitAll() }

  /** One agent's health: whether its command reads, whether it is installed, its version and its sign-in. */
  private suspend fun health(agent: AgentProvider, running: Int): AgentHealthResponse =
    coroutineScope {
      // Reading the saved settings may block, so it runs on the IO dispatcher and can be
      // interrupted if the health check is cancelled.
      val launch = runInterruptible(Dispatchers.IO) { resolve(agent) }
      val words = launch.words
      if (words == null) {
        return@coroutineScope AgentHealthResponse(
          provider = agent.id,
          label = launch.label,
          status = "bad-command",
          problems =
            listOf(
              AgentProblem(
                "Its command cannot be read: ${launch.problem}",
              )
            ),
          running = running,
        )
      }
      val program = words.first()
      // Looking up the program can touch the file system, so it runs off the caller's thread like
      // resolve above.
      val cli = runInterruptible(Dispatchers.IO) { locate(program) }
      if (cli == null) {
        return@coroutineScope AgentHealthResponse(
          provider = agent.id,
          label = launch.label,
          status = "not-installed",
          problems =
            listOf(
              if (program == agent.command) {
                AgentProblem("${launch.label} is not installed on this machine.", agent.installCommand)
              } else {
                AgentProblem(
                  "`$program` was not found on this machine. Check the command below.",
                )
              }
            ),
          running = running,
        )
      }

      // The version and the sign-in are asked at once.
      val versioned = async { probe.run(listOf(cli, "--version"))?.takeIf { it.exitCode == 0 }?.let { CliVersion.of(it.output) } }
      // The sign-in check starts alongside the version check, so a slow CLI costs one wait rather
      // than two.
      val signedIn = async { agent.signIn(cli, probe) }

      val (status, problems) =
        when (signedIn.await()) {
          SignIn.READY -> "ready" to emptyList()
          SignIn.SIGNED_OUT ->
            "signed-out" to
              listOf(AgentProblem("Not signed in.", agent.signInCommand))
          SignIn.EXPIRED ->
            "expired" to
              listOf(AgentProblem("Sign-in expired.", agent.signInCommand))
          SignIn.UNKNOWN ->
            // The sign-in cannot be told; only whether the CLI answered at all is checked.
            "installed" to
              if (versioned.await() == null) {
                listOf(
                  AgentProblem(
                    "It did not answer. Run it once in a terminal to check that it starts.",
                    fix = launch.command,
                  )
                )
              } else {
                emptyList()
              }
        }
      AgentHealthResponse(
        provider = agent.id,
        label = launch.label,
        cli = cli,
        version = versioned.await(),
        status = status,
        problems = problems,
        running = running,
      )
    }

  /** The MCP servers configured for each agent - shown, never edited, here. */
  fun mcpServers(folder: Path?): List<AgentMcpServerResponse> =
    all.flatMap { it.mcp.servers(folder) }

  /**
   * Settings' override for [agent], folded over the built-in command. A blank saved
   * command or label changes nothing.
   */
  private fun resolve(agent: AgentProvider): ResolvedLaunch {
    val saved = launches?.get()?.get(agent.id) ?: AgentLaunch()
    // A blank saved command counts as no override, so the agent falls back to its built-in
    // command.
    val edited = saved.command?.takeIf { it.isNotBlank() }
    val words = edited ?: agent.command
    // The built-in resume is a child of the built-in command. One swapped out resumes
    // with itself, so a found agent is never pointed at a program that is not its own.
    val resumed = agent.resumeCommand?.takeIf { edited == null } ?: words
    // Unlike the command and the label, saved resume arguments are not blank-checked, so a saved
    // empty string means resuming with no arguments rather than the built-in ones.
    val resumeArgs = saved.resumeArgs ?: agent.resumeArgs
    // Both the command and the resume arguments must split. Only then is the first word checked,
    // so a stray quote is reported ahead of "No program to start." A non-null problem leaves words
    // null and resume empty.
    val problem =
      runCatching { CommandLine.split(words) + CommandLine.split(resumeArgs) }
        .exceptionOrNull()?.message
        ?: if (CommandLine.split(words).firstOrNull()?.isNotBlank() == true) null else "No program to start."
    // Example: a saved command "my-agent --fast" with saved resume arguments "--continue" replaces
    // the built-in resume command, giving resume = [my-agent, --fast, --continue].
    return ResolvedLaunch(
      label = saved.label?.takeIf { it.isNotBlank() } ?: agent.label,
      command = words,
      resumeCommand = resumed,
      resumeArgs = resumeArgs,
      words = if (problem == null) CommandLine.split(words) else null,
      resume = if (problem == null) CommandLine.split(resumed) + CommandLine.split(resumeArgs) else emptyList(),
      problem = problem,
    )
  }

  /** An agent's starting choices for the Agent tab's pickers, the last being its default mode. */
  fun defaults(provider: String): Triple<String, String?, String> {
    val agent = of(provider)
    // The effort starts at DEFAULT and no model is preselected.
    return Triple(DEFAULT, null, agent.defaultMode)
  }

  /** The modes an agent offers, in the order to show them. */
  fun modes(provider: String): List<AgentModeOption> = of(provider).modes

  /**
   * Whenever an agent's model or effort catalogue changes. A client that is sitting on
   * its settings watches this.
   */
  val revision: StateFlow<Long>
    get() = asker.revision

  // --- Listing -------------------------------------------------------------------

  /**
   * Everything the client needs to draw the list of agents. [fresh] is passed on to each
   * agent's description.
   */
  fun list(root: Path? = null, fresh: Boolean = false): List<AgentProviderResponse> {
    // With no root, the scratch directory is used, made if it is missing.
    val folder = root ?: scratch.also(Files::createDirectories)
    return all.map { agent ->
      val launch = resolve(agent)
      agent.describe(path(agent.id), folder, asker, fresh).copy(
        label = launch.label,
        resumeCommand = "${launch.resumeCommand} ${launch.resumeArgs}".trim(),
      )
    }
  }

  // Closing stops the asker, which also serves the revision flow.
  override fun close() = asker.close()
}

/**
 * How an agent is launched once Settings' override is folded over the built-in command.
 *
 * [problem] is set when the words cannot be read - a command typed with a stray quote,
 * one with no program to start - so Settings can say so rather than the agent silently
 * never starting.
 */
private class ResolvedLaunch(
  val label: String,
  /** Its first word is the CLI. */
  val command: String,
  val resumeCommand: String,
  val resumeArgs: String,
  val words: List<String>?,
  /** The resume command and its arguments, split into words. */
  val resume: List<String>,
  val problem: String?,
)
