package com.altatix.example

import com.altatix.agent.DefaultAgentManager
import com.altatix.client.Json
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.codewriter.CodeWriter
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Sends one message to one agent in a folder and prints each event of the turn as a line of JSON.
 * Each approval is answered with a line read from standard input: allow, allow_session or deny.
 *
 *     Example AGENT FOLDER MESSAGE
 */
fun main(args: Array<String>) {
    if (args.size != 3) {
        System.err.println("Usage: AGENT FOLDER MESSAGE")
        exitProcess(2)
    }
    val (agent, folderName, message) = args
    val folder = Path.of(folderName).toAbsolutePath().normalize()
    Files.createDirectories(folder)
    val data = Files.createTempDirectory("altatix-agent-example")
    val answers = System.`in`.bufferedReader()
    DefaultAgentManager.create(data, { folder }, CodeWriter(folder), usage = null).use { manager ->
        runBlocking {
            val (sessionId, turnId) = manager.send(AgentSendRequest(text = message, provider = agent))
            manager.follow(turnId, null).collect { (seq, event) ->
                println("$seq ${Json.write(event)}")
                val approval = event.approval
                if (event.type == "approval" && approval != null && approval.status == "pending") {
                    val decision = answers.readLine()?.trim().orEmpty().ifEmpty { "deny" }
                    manager.decide(AgentDecisionRequest(sessionId, approval.id, decision))
                }
            }
        }
    }
}
