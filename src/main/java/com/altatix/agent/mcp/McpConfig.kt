package com.altatix.agent.mcp

import com.altatix.client.response.AgentMcpServerResponse

import java.nio.file.Path

/**
 * The MCP servers an agent folder wires up, read from that agent's own config files and handed over already gated: a
 * disabled entry arrives status = "disabled", never dropped.
 */
fun interface McpConfig {

    /** The wired servers for [folder], its own scope where the agent has one, then the user's. Never throws. */
    fun servers(folder: Path?): List<AgentMcpServerResponse>
}
