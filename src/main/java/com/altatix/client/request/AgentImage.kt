package com.altatix.client.request

/** A picture sent with a message: its media type and Base64 data. */
data class AgentImage(
    val mediaType: String,
    val data: String,
)
