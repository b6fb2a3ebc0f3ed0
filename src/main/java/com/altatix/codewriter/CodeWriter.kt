package com.altatix.codewriter

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Writes files in [root], each only while it still holds what the change expects. */
class CodeWriter(root: Path) {
    private val root: Path = root.toAbsolutePath().normalize()

    /**
     * Writes [changes] in order. At the first one whose file no longer holds what it expects, the
     * writing stops: the rest are conflicts where they do not match either, else untouched.
     */
    @Synchronized
    fun apply(changes: List<FileChange>, author: Author): ChangeSetResult {
        val files = changes.map { it to file(it.path) }
        val applied = ArrayList<String>()
        val conflicts = ArrayList<ChangeSetResult.Conflict>()
        val untouched = ArrayList<String>()
        for ((change, file) in files) {
            val current = read(file)
            when {
                current != change.expected ->
                    conflicts.add(ChangeSetResult.Conflict(change.path, current == null))
                conflicts.isNotEmpty() -> untouched.add(change.path)
                else -> {
                    write(file, change.content)
                    applied.add(change.path)
                }
            }
        }
        return ChangeSetResult(applied, conflicts, untouched)
    }

    private fun file(path: String): Path {
        val file = root.resolve(path).normalize()
        if (!file.startsWith(root)) throw CodeWriterException("$path is outside ${root.fileName}.")
        return file
    }

    /** The text a file holds, line endings folded, or null when there is none. */
    private fun read(file: Path): String? = try {
        if (Files.isRegularFile(file)) Files.readString(file).replace("\r\n", "\n") else null
    } catch (e: IOException) {
        throw CodeWriterException("${root.relativize(file)} cannot be read: ${e.message}", e)
    }

    private fun write(file: Path, content: String?) {
        try {
            if (content == null) {
                Files.deleteIfExists(file)
                return
            }
            Files.createDirectories(file.parent)
            val temp = Files.createTempFile(file.parent, ".write-", ".tmp")
            Files.writeString(temp, content)
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            throw CodeWriterException("${root.relativize(file)} cannot be written: ${e.message}", e)
        }
    }
}
