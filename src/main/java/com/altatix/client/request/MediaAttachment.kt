package com.altatix.client.request

import java.util.Base64

/** A file sent with a message: its name, media type and Base64 data. */
data class MediaAttachment(
    val name: String,
    val mediaType: String,
    val data: String,
) {
    companion object {
        /** The largest file one attachment may carry, decoded. */
        const val MAX_BYTES = 10 * 1024 * 1024

        /** What is wrong with [attachments], or null when each decodes and fits. */
        fun problem(attachments: List<MediaAttachment>): String? {
            for (attachment in attachments) {
                val bytes = runCatching { Base64.getMimeDecoder().decode(attachment.data) }.getOrNull()
                    ?: return "${attachment.name} could not be read: its data is not Base64."
                if (bytes.size > MAX_BYTES) return "${attachment.name} is larger than 10 MB."
            }
            return null
        }
    }
}
