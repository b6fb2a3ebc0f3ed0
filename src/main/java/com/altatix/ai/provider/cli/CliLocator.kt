package com.altatix.ai.provider.cli

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds a program the way a shell would. */
object CliLocator {
    /** [name] on [env]'s PATH, or [name] itself when it is a path; null when no runnable file is there. */
    fun find(name: String, env: Map<String, String>): Path? {
        if (name.isBlank()) return null
        if (name.contains(File.separatorChar)) return Path.of(name).takeIf(::runnable)
        return env["PATH"].orEmpty().split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .map { Path.of(it).resolve(name) }
            .firstOrNull(::runnable)
    }

    private fun runnable(file: Path): Boolean = Files.isRegularFile(file) && Files.isExecutable(file)
}
