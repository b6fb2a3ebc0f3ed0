package com.altatix.document

import com.altatix.client.request.MediaAttachment
import java.util.Base64

/** Saves what a message carries where the agent can read it, and tells the agent where. */
class AgentAttachments(private val files: DocumentFiles) {

    /** [text] with a list of the saved [attachments] after it; [text] alone when there are none. */
    fun prompt(sessionId: String, text: String, attachments: List<MediaAttachment>): String {
        if (attachments.isEmpty()) return text
        val saved = attachments.mapIndexed { index, attachment ->
            val name = "${index + 1}-${attachment.name}" + (EXTENSIONS[attachment.mediaType]
                ?.takeUnless { attachment.name.endsWith(it, ignoreCase = true) } ?: "")
            val file = files.save(sessionId, name, Base64.getMimeDecoder().decode(attachment.data))
            "- ${attachment.name} (${attachment.mediaType}): $file"
        }
        return text + "\n\nThe person attached these files; read them from where they are saved:\n" + saved.joinToString("\n")
    }

    companion object {
        /** The pictures an agent takes as images of their own, not only as files. */
        val NATIVE_IMAGES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")

        private val EXTENSIONS = mapOf("image/png" to ".png", "image/jpeg" to ".jpg", "image/gif" to ".gif", "image/webp" to ".webp")
    }
}
