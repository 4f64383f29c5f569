package investigation

import com.altatix.workspace.TestFinder
import java.nio.file.Path

/**
 * Builds the [AgentTool] list the model can call. Each tool wraps an
 * existing interface ([GitRepository], [CodeIndex], the test finder)
 * and delegates its work to it.
 *
 * Callers obtain a provider through the [create] factory, passing the
 * [CodeIndex] and [GitRepository] the tools should use.
 */
fun interface ToolProvider {

  /**
   * Build the tool list for this run. Each tool is wrapped so that the
   * code locations it returns are recorded in [ledger].
   */
  fun tools(ledger: EvidenceLedger): List<AgentTool>

  companion object {

    /** Provider that offers no tools. */
    private val none: ToolProvider = ToolProvider { emptyList() }

    fun create(
      source: CodeIndex,
      gitRepository: GitRepository,
    ): ToolProvider {
      // Each call builds new tool instances bound to the given ledger.
      return ToolProvider { ledger ->
        val raw = listOf<AgentTool>(
          ReadFileTool(source),
          SearchCodeTool(source),
          ListFilesTool(source),
          GitHistoryTool(gitRepository, projectRootProvider = { workspacePath(source) }),
          FindTestsTool(TestFinder(source.rootPath())),
        )
        // Every tool is wrapped so that each location it returns passes through the ledger.
        raw.map { tool -> EvidenceCitingTool(tool, ledger) }
      }
    }

    private fun workspacePath(source: CodeIndex): Path {
      return source.rootPath()
    }
  }
}
