/*
 * Turns any prepared attachments into analyzed ones, reads the scene from the case description,
 * index and symbol lookup, and stores both on the shared context. The gather step later reads
 * context.read and context.attachments, so this step must run before it. The final progress detail
 * sums up what was found.
 */
package investigation

import com.altatix.investigator.intake.SceneReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Read the attachments, then read the scene.
 */
class AttachmentReadStep(
    private val reader: SceneReader = SceneReader(),
    private val analyzer: AttachmentAnalyzer = AttachmentAnalyzer(),
    private val models: ModelClient? = null,
) : InvestigationTask {
    override fun getId() = "read"

    override suspend fun run(context: InvestigationContext, progress: ProgressReporter) {
        if (context.preparedAttachments.isNotEmpty()) {
            // The model client is needed only when there are prepared attachments; with none, the
            // step runs without one, and error throws otherwise.
            val models = this.models
                ?: error("Attachments a model must look at need the investigation's models.")
            progress.setRunningDetail("Reading ${context.preparedAttachments.size} attached files")
            // The analyzer's result replaces context.attachments; when nothing is prepared, the
            // list the context already holds is kept and counted below.
            context.attachments = analyzer.analyzeAttachments(
                items = context.preparedAttachments,
                modelClient = models,
                onProgress = progress::setRunningDetail,
            )
        }

        // Reading the scene blocks, so it runs interruptibly on the IO dispatcher.
        val read = runInterruptible(Dispatchers.IO) {
            reader.read(context.describeCase(), context.index, context.symbolLookup)
        }
        context.read = read
        context.messages.addAll(read.signals.notes)

        // A model that made it legible, not the file. Said once, next to what it made.
        context.attachments
            .filter { it.analyzed }
            .forEach { attached ->
                context.messages.add(
                    "${attached.attachment.name} was read by the model, not on this machine: its evidence " +
                        "is the model's account of the file, not the file itself.",
                )
            }

        val scene = read.scene
        val shown = listOf(
            if (context.attachments.isNotEmpty()) "${context.attachments.size} attached files" else null,
            if (scene.frames.isNotEmpty()) "${scene.appFrames} of ${scene.frames.size} frames in this code" else null,
            scene.exceptions.firstOrNull(),
            if (scene.messages.isNotEmpty()) "${scene.messages.size} quoted messages" else null,
        ).filterNotNull().joinToString(" · ")
        // With two attachments, 3 app frames out of 10 and no exceptions or messages, this reads
        // "2 attached files · 3 of 10 frames in this code"; with every part null it falls back.
        progress.setRunningDetail(shown.ifEmpty { "No stack trace; reading it as a description" })
    }
}
