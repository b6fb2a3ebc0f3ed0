/*
 * Builds the fixed list of bundled agent providers from an environment map and a home directory.
 * Claude and Codex receive resolved config locations, using their override variables when those
 * are set and non-blank. Every other provider receives only the environment.
 */
package com.altatix.agent

import com.altatix.agent.acp.AntigravityProvider
import com.altatix.agent.acp.CopilotProvider
import com.altatix.agent.acp.CursorProvider
import com.altatix.agent.acp.GeminiProvider
import com.altatix.agent.acp.GooseProvider
import com.altatix.agent.acp.GrokProvider
import com.altatix.agent.acp.OpenCodeProvider
import com.altatix.agent.acp.PiProvider
import com.altatix.agent.acp.QwenProvider
import java.nio.file.Path

/**
 * Catalog of bundled agent providers.
 */
object AgentRegistry {
    fun bundled(env: Map<String, String>, home: Path): List<AgentProvider> {
        // CLAUDE_CONFIG_DIR relocates ~/.claude and, inside that dir, the global config
        // .claude.json. Default to $HOME/.claude + $HOME/.claude.json otherwise.
        val claudeMoved = env["CLAUDE_CONFIG_DIR"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
        val claudeDir = claudeMoved ?: home.resolve(".claude")
        // With CLAUDE_CONFIG_DIR=/opt/c the JSON path becomes /opt/c/.claude.json inside that
        // directory; when the variable is unset or blank it is ~/.claude.json.
        val claudeJson = claudeMoved?.resolve(".claude.json") ?: home.resolve(".claude.json")
        // A blank CODEX_HOME counts as unset and falls back to ~/.codex.
        val codexDir = env["CODEX_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: home.resolve(".codex")
        return listOf(
            ClaudeProvider(env, claudeDir, claudeJson),
            CodexProvider(env, codexDir),
            AntigravityProvider(env),
            CursorProvider(env),
            OpenCodeProvider(env),
            CopilotProvider(env),
            GeminiProvider(env),
            QwenProvider(env),
            GooseProvider(env),
            GrokProvider(env),
            PiProvider(env),
        )
    }
}
