package investigation

import com.altatix.git.blame.GitBlame
import java.io.Closeable
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.blame.BlameResult
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** The git repositories of the open folder, read through JGit. */
class GitRepository {

    /** Opens the repository that holds [root]; close the session when done. */
    fun blame(root: Path): BlameSession {
        val repository = FileRepositoryBuilder().findGitDir(root.toFile()).setMustExist(true).build()
        return BlameSession(repository, root)
    }

    /** One open repository, answering who last changed lines of its files. */
    class BlameSession(private val repository: Repository, private val root: Path) : Closeable {
        private val git = Git(repository)

        /**
         * One [GitBlame] per commit that last changed lines [start]..[end] (1-based) of [path],
         * a path under the session's root; null when the file is not in the history.
         */
        fun blameRange(path: String, start: Int, end: Int): List<GitBlame>? {
            val work = repository.workTree.toPath().toRealPath()
            val inRepo = work.relativize(root.toRealPath().resolve(path)).toString().replace('\\', '/')
            val result: BlameResult = git.blame().setFilePath(inRepo).setFollowFileRenames(true).call() ?: return null
            val lines = (start - 1 until minOf(end, result.resultContents.size())).groupBy { result.getSourceCommit(it) }
            return lines.map { (commit, indexes) ->
                GitBlame(
                    sha = commit?.name,
                    author = commit?.authorIdent?.name,
                    time = commit?.authorIdent?.whenAsInstant?.toEpochMilli(),
                    lines = indexes.map { it + 1 },
                    subject = commit?.shortMessage.orEmpty(),
                    body = commit?.fullMessage?.substringAfter('\n', "")?.trim().orEmpty(),
                )
            }
        }

        override fun close() {
            git.close()
            repository.close()
        }
    }
}
