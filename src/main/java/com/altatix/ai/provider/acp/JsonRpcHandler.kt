package com.altatix.ai.provider.acp

import tools.jackson.databind.JsonNode

/** What a JSON-RPC peer hears from the other side. */
interface JsonRpcHandler {
    /** A request that waits for a reply or a refusal under [id]. */
    fun request(id: JsonNode, method: String, params: JsonNode)

    fun notification(method: String, params: JsonNode)

    /** The other side's process ended on its own. */
    fun exited(code: Int, stderr: String)
}
