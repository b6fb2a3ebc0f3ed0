package com.altatix.ai.provider.acp

import tools.jackson.databind.JsonNode

/** An error reply to a JSON-RPC call. */
class JsonRpcError(
    val code: Int,
    override val message: String,
    val data: JsonNode? = null,
) : Exception(message) {
    /** ACP's auth_required: the agent wants a sign-in first. */
    val needsSignIn: Boolean get() = code == AUTH_REQUIRED

    companion object {
        const val AUTH_REQUIRED = -32000
    }
}
