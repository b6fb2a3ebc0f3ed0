package com.altatix.ai.provider

/** Models offered when a CLI cannot be asked for its own. */
object ModelCatalog {
    /** One model: its id, what to call it, and a note on when to pick it. */
    data class Model(val id: String, val label: String? = null, val note: String? = null)

    class Models(val models: List<Model>)

    /** Codex's models, its configured default first. */
    @Suppress("UNUSED_PARAMETER")
    fun codex(env: Map<String, String>): Models = Models(
        listOf(
            Model("default", "Default", "The model in ~/.codex/config.toml"),
            Model("gpt-5-codex", "GPT-5 Codex", "Tuned for coding work"),
            Model("gpt-5", "GPT-5", "Broad knowledge and reasoning"),
        ),
    )
}
