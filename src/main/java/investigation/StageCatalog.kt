package investigation

import com.altatix.client.investigator.StageProgress

/**
 * The catalogue of investigation stages shown to callers as a live progress ladder.
 */
internal object StageCatalog {

    /**
     * Every run starts from this list. Task ids that match none of these ids make updateStage
     * change nothing.
     */
    val stages: List<StageProgress> =
        listOf(
            StageProgress(id = "read", label = "Read the report"),
            StageProgress(id = "plan", label = "Plan the search"),
            StageProgress(id = "gather", label = "Follow the trail"),
            StageProgress(id = "investigate", label = "Look around"),
            StageProgress(id = "verify", label = "Cross-examine"),
            StageProgress(id = "file", label = "File the case")
        )
}
