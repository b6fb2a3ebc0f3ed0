package com.altatix.client.response

/** An MCP server an agent's config wires, with its scope and state. */
data class AgentMcpServerResponse(
    val provider: String,
    val name: String,
    val scope: String,
    val state: String,
    val transport: String,
    val target: String,
)
