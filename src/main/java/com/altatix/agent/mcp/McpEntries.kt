/*
 * Builds MCP server responses from a JSON object keyed by server name, and reads string sets from
 * array fields. Entries whose value is not an object are skipped. The caller decides each entry's
 * state through the status function. Transport and target are derived from each entry's type, url
 * and command fields.
 */
package com.altatix.agent.mcp

import com.altatix.client.response.AgentMcpServerResponse
import tools.jackson.databind.JsonNode
import java.net.URI

/**
 * Turns an MCP server section into responses, one per entry that is an object.
 */
internal object McpEntries {
    const val ENABLED: String = "enabled"
    const val DISABLED: String = "disabled"
    const val NEEDS_APPROVAL: String = "needs-approval"

    fun of(
        table: JsonNode,
        provider: String,
        scope: String,
        status: (String, JsonNode) -> String,
    ): List<AgentMcpServerResponse> {
        // An array or a missing node yields no servers instead of an error.
        if (!table.isObject) return emptyList()
        return table.properties()
            .filter { (_, config) -> config.isObject }
            .map { (name, config) ->
                val url = config.path("url").asString("")
                AgentMcpServerResponse(
                    provider = provider,
                    name = name,
                    scope = scope,
                    state = status(name, config),
                    transport = transport(config.path("type").asString(""), url.isNotBlank()),
                    target = target(config.path("command").asString(""), url),
                )
            }
    }

    /** A section may be absent or not an array; either way there is nothing to show. */
    fun names(node: JsonNode?, key: String): Set<String> {
        val items = node?.path(key)
        if (items == null || !items.isArray) return emptySet()
        // Blank strings are dropped, and duplicates collapse into one.
        return items.mapNotNull { it.asString("").takeIf(String::isNotBlank) }.toSet()
    }

    private fun transport(type: String, hasUrl: Boolean): String = when {
        type == "sse" -> "sse"
        type == "http" || type == "streamable_http" || type == "streamable-http" -> "http"
        // With no recognized type, a missing URL means a local process: type "ws" without a url
        // gives stdio, and with a url gives http.
        !hasUrl -> "stdio"
        else -> "http"
    }

    /**
     * A URL with no parsable host shows a generic label; a command such as /usr/bin/node becomes
     * node, and backslash paths reduce the same way.
     */
    private fun target(command: String, url: String): String =
        if (url.isNotBlank()) runCatching { URI(url.trim()).host }.getOrNull() ?: "a remote server"
        else command.trim().substringAfterLast('/').substringAfterLast('\\')
}
