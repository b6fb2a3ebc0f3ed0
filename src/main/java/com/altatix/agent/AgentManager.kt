/*
 * Declares the contract a client uses for the agent feature: the provider catalog and health,
 * saved launch commands, stored sessions, and turn control. Most calls suspend; follow, canFollow,
 * linked and origin are plain functions, and catalogRevisions can be read without suspending. It
 * extends AutoCloseable, so whoever owns an instance must close it.
 */
package com.altatix.agent

import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentHandoffResponse
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentProviderResponse
import com.altatix.client.response.AgentRestartResponse
import com.altatix.client.response.AgentSessionDetailResponse
import com.altatix.client.response.AgentSessionResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Everything a client needs from the agent feature. */
interface AgentManager : AutoCloseable {
    /**
     * The fresh flag defaults to false, so a call passes true only when it wants it.
     */
    suspend fun providers(fresh: Boolean = false): List<AgentProviderResponse>
    /**
     * As a StateFlow, it hands each new collector the latest revision at once and conflates rapid
     * changes.
     */
    val catalogRevisions: StateFlow<Long>
    suspend fun launches(): List<AgentLaunchResponse>
    suspend fun health(): List<AgentHealthResponse>
    suspend fun mcpServers(): List<AgentMcpServerResponse>
    suspend fun restart(provider: String): AgentRestartResponse
    /**
     * Returns the full launch list rather than the one saved, so a caller can replace its copy in
     * one step.
     */
    suspend fun saveLaunch(request: AgentLaunchRequest): List<AgentLaunchResponse>
    suspend fun sessions(): List<AgentSessionResponse>
    suspend fun session(id: String): AgentSessionDetailResponse
    suspend fun delete(id: String)
    /**
     * skills, trusted and origin default to empty lists and null, so a plain call needs only the
     * request.
     */
    suspend fun send(
        request: AgentSendRequest,
        skills: List<Path> = emptyList(),
        trusted: List<String> = emptyList(),
        origin: String? = null,
    ): Pair<String, String>
    /**
     * Each event arrives paired with an Int, and after is nullable, so a caller may start with no
     * position.
     */
    fun follow(turnId: String, after: Int?): Flow<Pair<Int, AgentEvent>>
    /**
     * It does not suspend, so it can be checked before calling follow.
     */
    fun canFollow(turnId: String): Boolean
    suspend fun steer(request: AgentSteerRequest)
    suspend fun stop(sessionId: String)
    suspend fun decide(request: AgentDecisionRequest): AgentApprovalResponse
    suspend fun settings(request: AgentSettingsRequest): AgentSessionResponse
    suspend fun handoff(sessionId: String): AgentHandoffResponse
    suspend fun sync(sessionId: String): AgentSessionDetailResponse
    suspend fun revert(request: AgentRevertRequest): AgentItemResponse
    /**
     * The nullable result lets an implementation report that no session came of the call.
     */
    suspend fun connect(
        provider: String,
        cliSessionId: String,
        title: String,
        model: String?,
        steps: List<AgentItemResponse>,
    ): AgentSessionResponse?
    suspend fun absorb(provider: String, cliSessionId: String, steps: List<AgentItemResponse>): Boolean
    /**
     * Returns null when nothing matches, and does not suspend, so it suits lookups outside
     * coroutines.
     */
    fun linked(provider: String, cliSessionId: String): String?
    fun origin(sessionId: String): String?
}
