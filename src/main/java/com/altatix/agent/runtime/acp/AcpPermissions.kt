package com.altatix.agent.runtime.acp

import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.TrustedCommand
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode

/**
 * How an agent's `session/request_permission` maps to the generic approval flow.
 *
 * Pure functions over the JSON-RPC params - no client, no state.
 */
object AcpPermissions {

    /**
     * ACP hands over a tool call and a set of **options**, not a decision. We flatten
     * that down to our [AgentApprovalResponse]; the answer to it maps back to
     * *which* option in [answer].
     */
    fun approval(
        id: String,
        turnId: String,
        label: String,
        params: JsonNode,
        item: AgentItemResponse?,
    ): AgentApprovalResponse {
        val call = params.path("toolCall")
        val kind = call.path("kind").asString("").ifBlank { item?.tool ?: "other" }
        val title = call.path("title").asString("").ifBlank { item?.title ?: "$label asks to go on" }
        // A blank or missing toolCallId becomes null, never an empty string.
        val callId = call.path("toolCallId").asString("").ifBlank { null }
        // ACP kinds fold into four approval kinds; anything unlisted, including the "other"
        // fallback, becomes "tool".
        val tool = when (kind) {
            "execute" -> "command"
            "edit", "delete", "move" -> "edit"
            "switch_mode" -> "plan"
            else -> "tool"
        }
        // 'Yes, always' is offered only when the agent offers allow_always.
        val hasAlways = options(params).any { it.second == ALLOW_ALWAYS }
        return AgentApprovalResponse(
            id = id,
            sessionId = "",
            turnId = turnId,
            toolCallId = callId,
            kind = tool,
            title = title,
            tool = kind,
            command = item?.command,
            path = item?.path,
            input = item?.input,
            changes = item?.changes ?: emptyList(),
            // For a plan, the quoted text is the plan.
            quotedText = if (kind == "switch_mode") item?.output else null,
            sessionAvailable = hasAlways,
        )
    }

    private const val ALLOW_ONCE = "allow_once"
    private const val ALLOW_ALWAYS = "allow_always"
    private const val REJECT_ONCE = "reject_once"
    private const val REJECT_ALWAYS = "reject_always"

    /**
     * Whether a tool call may run with no ask at all: only an `execute` call that
     * offers a one-time allow, and whose command the client's [trusted] list allows.
     */
    fun trusted(params: JsonNode, item: AgentItemResponse?, trusted: List<String>): Boolean {
        // An empty list trusts nothing.
        if (trusted.isEmpty()) return false
        // The item's tool is used only when the params carry no kind.
        val kind = params.path("toolCall").path("kind").asString(item?.tool ?: "")
        if (kind != "execute") return false
        // Only a one-time allow may ride on trust.
        if (options(params).none { it.second == ALLOW_ONCE }) return false
        // A call whose item has no command is never trusted.
        return TrustedCommand.allows(item?.command ?: return false, trusted)
    }

    /**
     * What POSTing a [Decision] back to an approval looks like to an agent.
     *
     * Picks the first offered option of the kinds the decision prefers, and
     * cancels when none of them is offered.
     */
    fun answer(params: JsonNode, decision: Decision): Map<String, Any> {
        val offered = options(params)
        // Each list puts the preferred kind first and the fallback second, e.g. "allow" with only
        // allow_always offered still selects allow_always. Any decision kind other than the two
        // allows is a reject.
        val wanted = when (decision.kind) {
            "allow" -> listOf(ALLOW_ONCE, ALLOW_ALWAYS)
            "allow_session" -> listOf(ALLOW_ALWAYS, ALLOW_ONCE)
            else -> listOf(REJECT_ONCE, REJECT_ALWAYS)
        }
        val option = wanted.firstNotNullOfOrNull { kind ->
            offered.firstOrNull { it.second == kind }?.first
        }
        // No wanted kind offered, e.g. a reject when only allow options exist, answers cancelled.
        return option?.let { selected(it) } ?: CANCELLED
    }

    val CANCELLED: Map<String, Any> = mapOf("outcome" to mapOf("outcome" to "cancelled"))

    private fun selected(option: String): Map<String, Map<String, String>> =
        mapOf("outcome" to mapOf("outcome" to "selected", "optionId" to option))

    /**
     * Options without an optionId are dropped, since they cannot be selected; a blank kind matches
     * no wanted kind.
     */
    private fun options(params: JsonNode): List<Pair<String, String>> = params
        .path("options")
        .mapElements { it.path("optionId").asString("") to it.path("kind").asString("") }
        .filter { it.first.isNotBlank() }
}
