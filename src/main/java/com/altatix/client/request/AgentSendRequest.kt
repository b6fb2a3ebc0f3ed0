package com.altatix.client.request

/** A message for an agent: a new session when sessionId is null. */
data class AgentSendRequest(
    val text: String,
    val provider: String? = null,
    val sessionId: String? = null,
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
    val images: List<AgentImage> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
    val newProject: Boolean = false,
)
