package com.altatix.document

import java.nio.file.Files
import java.nio.file.Path

/** [DocumentFiles] in a folder of their own, one subfolder a session. */
class FileSystemDocumentFiles(
    private val dir: Path = Path.of(System.getProperty("java.io.tmpdir"), "altatix-attachments"),
) : DocumentFiles {

    override fun save(sessionId: String, name: String, bytes: ByteArray): Path {
        val folder = folder(sessionId)
        Files.createDirectories(folder)
        val file = folder.resolve(safe(name)).toAbsolutePath()
        Files.write(file, bytes)
        return file
    }

    override fun delete(sessionId: String) {
        val folder = folder(sessionId)
        if (!Files.exists(folder)) return
        Files.walk(folder).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    private fun folder(sessionId: String): Path = dir.resolve(safe(sessionId))

    /** A name that stays one file in the folder. */
    private fun safe(name: String): String =
        name.replace(Regex("""[/\\:\u0000]"""), "_").trimStart('.').ifBlank { "file" }
}
