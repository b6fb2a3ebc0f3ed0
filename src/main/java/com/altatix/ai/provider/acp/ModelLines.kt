package com.altatix.ai.provider.acp

/** Reads the model listing a CLI prints, a model a line. */
object ModelLines {
    /** One listed model: its id and, where the line gives one, its name. */
    data class Model(val id: String, val label: String? = null)

    /**
     * Each line's first word is a model id and what follows a dash or colon its name; blank lines,
     * headings ending in a colon and bullets are passed over.
     */
    fun parse(output: String): List<Model> = output.lineSequence()
        .map { it.trim().removePrefix("-").removePrefix("*").removePrefix("•").trim() }
        .filter { it.isNotEmpty() && !it.endsWith(":") }
        .map { line ->
            val id = line.substringBefore(' ').removeSuffix(":")
            val rest = line.substringAfter(' ', "").trim().trimStart('-', '–', ':').trim()
            Model(id, rest.ifEmpty { null })
        }
        .distinctBy { it.id }
        .toList()
}
