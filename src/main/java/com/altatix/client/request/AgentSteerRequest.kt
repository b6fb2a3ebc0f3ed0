package com.altatix.client.request

/** More words for the turn that is running. */
data class AgentSteerRequest(
    val sessionId: String,
    val text: String,
    val images: List<AgentImage> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
)
