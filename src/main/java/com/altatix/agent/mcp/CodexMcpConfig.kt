package com.altatix.agent.mcp

import com.altatix.client.response.AgentMcpServerResponse

import java.nio.file.Files
import java.nio.file.Path

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.MissingNode
import tools.jackson.dataformat.toml.TomlMapper

/** MCP servers a Codex user wires: the folder's .codex/config.toml, then the user's config.toml. */
class CodexMcpConfig(private val home: Path) : McpConfig {

    /**
     * The project file comes first and is skipped when folder is null; the user file always
     * follows.
     */
    override fun servers(folder: Path?): List<AgentMcpServerResponse> =
        listOfNotNull(
            folder?.let { it.resolve(".codex/config.toml") to "project" },
            home.resolve("config.toml") to "user",
        ).flatMap { (file, scope) ->
            // A Codex entry is active unless it sets enabled off, whatever else it says.
            McpEntries.of(read(file).path("mcp_servers"), "codex", scope) { _, entry ->
                if (entry.path("enabled").asBoolean(true)) "enabled" else "disabled"
            }
        }

    /**
     * A missing or malformed TOML file becomes MissingNode, so its lookups stay missing.
     */
    private fun read(file: Path): JsonNode =
        runCatching { if (Files.isRegularFile(file)) TOML.readTree(Files.readString(file)) else null }.getOrNull()
            ?: MissingNode.getInstance()

    private companion object {
        // Built once and shared across every read.
        val TOML: TomlMapper = TomlMapper.builder().build()
    }
}
