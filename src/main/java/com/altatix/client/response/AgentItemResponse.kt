package com.altatix.client.response

import com.altatix.client.request.MediaAttachment

/**
 * One transcript row. [kind] is message, thinking, tool, user, notice or error; a tool row's
 * [category] is read, edit, command, search, todo and the like.
 */
data class AgentItemResponse(
    val id: String,
    val turnId: String,
    val kind: String,
    val category: String? = null,
    val tool: String? = null,
    val title: String? = null,
    val text: String? = null,
    val phase: String? = null,
    val status: String? = null,
    val path: String? = null,
    val line: Int? = null,
    val target: String? = null,
    val command: String? = null,
    val exitCode: Int? = null,
    val durationMs: Long? = null,
    val input: String? = null,
    val output: String? = null,
    val spool: String? = null,
    val internal: Boolean = false,
    val changes: List<AgentChangeResponse> = emptyList(),
    val todos: List<AgentTodo> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
    val startedAt: Long = 0L,
    val endedAt: Long? = null,
)
