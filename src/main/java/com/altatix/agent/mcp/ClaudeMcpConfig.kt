/*
 * Lists a Claude Code folder's MCP servers with a status for each. `servers` reads the state file
 * once, finds the folder's project entry, and builds three scopes in order: local, shared and
 * user. The project's opt-out list is shared by all three scopes. `shared` adds approval rules
 * taken from the settings files.
 */
package com.altatix.agent.mcp

import com.altatix.client.Json
import com.altatix.client.response.AgentMcpServerResponse

import java.nio.file.Files
import java.nio.file.Path

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.MissingNode

/** The MCP servers a Claude Code folder wires, walked from the state file, the folder's .mcp.json, and the settings files: local first, then shared, then user. */
class ClaudeMcpConfig(
    private val state: Path,
    private val configDir: Path,
) : McpConfig {

    override fun servers(folder: Path?): List<AgentMcpServerResponse> {
        val root = read(state)
        // Looked up by the folder's exact string form; a missing entry yields a MissingNode, not
        // null, so `here` is null only when `folder` is.
        val here = folder?.let { root.path("projects").path(it.toString()) }
        val off = McpEntries.names(here, "disabledMcpServers")
        // The project's `disabledMcpServers` list also applies to user-scope entries.
        val status = { name: String, _: JsonNode -> if (name in off) "disabled" else "enabled" }
        val local = if (here != null) McpEntries.of(here.path("mcpServers"), "claude", "local", status) else emptyList()
        val user = McpEntries.of(root.path("mcpServers"), "claude", "user", status)
        return local + shared(folder, here, off) + user
    }

    /** The folder's .mcp.json servers, each enabled, disabled by an opt-out, or parked at a new-server prompt (needs-approval). */
    private fun shared(folder: Path?, here: JsonNode?, off: Set<String>): List<AgentMcpServerResponse> {
        if (folder == null) return emptyList()
        val settings = listOf(
            configDir.resolve("settings.json"),
            folder.resolve(".claude/settings.json"),
            folder.resolve(".claude/settings.local.json"),
        ).map(::read)
        val all = settings.any { it.path("enableAllProjectMcpServers").asBoolean(false) }
        // Approvals and refusals are pooled from all three settings files plus the project state
        // entry.
        val approved = (settings + listOfNotNull(here)).flatMap { McpEntries.names(it, "enabledMcpjsonServers") }.toSet()
        val refused = (settings + listOfNotNull(here)).flatMap { McpEntries.names(it, "disabledMcpjsonServers") }.toSet()
        val node = read(folder.resolve(".mcp.json")).path("mcpServers")
        return McpEntries.of(node, "claude", "project") { name, _ ->
            when {
                // Refusal wins: a name that is both approved and refused, or refused while
                // enable-all is on, ends up disabled.
                name in refused || name in off -> "disabled"
                all || name in approved -> "enabled"
                else -> "needs-approval"
            }
        }
    }

    /**
     * A missing, unreadable or malformed file gives a MissingNode, so later `path` lookups produce
     * empty lists instead of throwing.
     */
    private fun read(file: Path): JsonNode =
        runCatching { if (Files.isRegularFile(file)) Json.mapper.readTree(Files.readString(file)) else null }.getOrNull()
            ?: MissingNode.getInstance()
}
