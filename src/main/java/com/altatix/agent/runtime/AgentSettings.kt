package com.altatix.agent.runtime

import java.nio.file.Path

/** What a turn runs under: the model, effort, mode, skill roots and trusted entries. */
data class AgentSettings(
    val model: String?,
    val effort: String?,
    val mode: String,
    /** Skill roots to make available to every turn. */
    val skills: List<Path> = emptyList(),
    val trusted: List<String> = emptyList(),
)
