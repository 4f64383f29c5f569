package investigation

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import com.altatix.client.response.DocumentSheet
import java.net.HttpURLConnection
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Turns attachments into text for an investigation. Images, audio, video and
// PDFs are left for the model to describe; other documents are read locally.
class AttachmentAnalyzer(
    private val previewer: DocumentPreviewer = DefaultPreviewer(),
) {
    // analyzed is true when the text came from the model.
    class AttachmentResult(
        val attachment: MediaAttachment,
        val text: String,
        val analyzed: Boolean,
    )

    class PreparedAttachment(
        val attachment: MediaAttachment,
        val text: String?,
    )

    // Reads locally what the model cannot take directly; model-readable files
    // keep a null text.
    suspend fun prepareAttachments(attachments: List<MediaAttachment>): List<PreparedAttachment> =
        coroutineScope {
            /**
             * map plus awaitAll keeps results in input order. If one extraction throws,
             * coroutineScope cancels the rest and rethrows.
             */
            attachments.map { attachment ->
                async {
                    if (isModelReadable(attachment)) {
                        return@async PreparedAttachment(attachment, text = null)
                    }
                    val preview = previewer.preview(attachment)
                    PreparedAttachment(attachment, extractText(attachment, preview))
                }
            }.awaitAll()
        }

    suspend fun analyzeAttachments(
        items: List<PreparedAttachment>,
        modelClient: ModelClient,
        onProgress: (String) -> Unit,
    ): List<AttachmentResult> = coroutineScope {
        val summarizer = AttachmentSummarizer(modelClient, PreviewProvider(previewer))
        // At most three summarize calls run at once. Items that already have text return before
        // taking a permit.
        val gate = Semaphore(permits = 3)
        items.map { item ->
            async {
                item.text?.let {
                    return@async AttachmentResult(item.attachment, it, analyzed = false)
                }
                // Progress is reported only once a permit is held, right before
                // the model is asked.
                gate.withPermit {
                    onProgress("Looking at ${item.attachment.name}")
                    val summary = summarizer.summarize(item.attachment)
                    // A blank summary is swapped for a fixed message but still counts as analyzed.
                    if (summary.isBlank()) {
                        AttachmentResult(
                            item.attachment,
                            "The model could not make anything out in this file.",
                            analyzed = true,
                        )
                    } else {
                        AttachmentResult(item.attachment, summary, analyzed = true)
                    }
                }
            }
        }.awaitAll()
    }

    // Throws instead of truncating when the preview was cut short or the text
    // is over the limit.
    private fun extractText(attachment: MediaAttachment, preview: DocumentPreview): String? {
        // Sheets are used only when the plain text is blank, and they are separated by an empty
        // line.
        val text = preview.text.ifBlank {
            preview.sheets.joinToString("\n\n") { it.toText() }
        }.trimEnd()
        val truncated = preview.truncated || preview.sheets.any { it.truncated }
        // The limit counts UTF-8 bytes, not characters, so 262144 bytes is the 256 KiB named in
        // the message. A cut-short preview throws even when its text is under the limit.
        if (truncated || text.toByteArray(Charsets.UTF_8).size > MAX_TEXT_BYTES) {
            throw ErrorCodeException(
                HttpURLConnection.HTTP_ENTITY_TOO_LARGE,
                "${attachment.name} holds more text than an investigation reads " +
                    "(256 KiB). Attach the part around " +
                    "the failure, the events just before and after it, or paste it into the report. " +
                    "Nothing was sent to the model.",
            )
        }
        // A blank document comes back as null, so analyzeAttachments sends it to the model like a
        // model-readable file instead of returning empty text.
        return text.ifBlank { null }
    }

    // Files the model takes as they are, without local text extraction.
    private fun isModelReadable(attachment: MediaAttachment): Boolean =
        attachment.mediaType.startsWith("image/") ||
            attachment.mediaType.startsWith("audio/") ||
            attachment.mediaType.startsWith("video/") ||
            attachment.mediaType == "application/pdf"

    private companion object {
        private const val MAX_TEXT_BYTES = 262144

        /**
         * A sheet "A" with rows [1,2] and [3] gives "Sheet A\n1\t2\n3".
         */
        private fun DocumentSheet.toText(): String = "Sheet $name\n" +
            rows.joinToString("\n") { row -> row.joinToString("\t") }
    }
}
