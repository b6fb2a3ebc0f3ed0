package com.altatix.client.response

/** An error code and the message for the user. */
data class ErrorResponse(
    val error: String,
    val message: String? = null,
)
