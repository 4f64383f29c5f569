package investigation

import com.altatix.client.Json
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList
import com.altatix.client.investigator.InvestigationSummary
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * Investigation store backed by SQLite: the whole [Investigation] is a JSON body on its row next to
 * the list summary columns (title, created_at, suspects).
 *
 * The review is kept OUT of that body, in [InvestigationReviewsTable] — one row per investigation
 * holding the serialized case review plus its status, decided count and rank. Review updates write
 * only that row and leave the body alone. Read paths merge the two back into the full
 * [Investigation] handed to callers.
 */
class SqliteInvestigationStore(path: Path) : InvestigationStore {
    private val database = SqliteDatabase.open(
        path,
        SqliteDatabase.Schema(
            version = 2,
            tables = listOf(InvestigationsTable, InvestigationReviewsTable),
            name = "investigations",
        ),
    )

    /** Persist an investigation; its review is stored separately. */
    override fun put(investigation: Investigation) =
        database.write { insertInvestigation(investigation, it) }

    private fun insertInvestigation(investigation: Investigation, transaction: JdbcTransaction) {
        // A plain insert, not an upsert: a second put with an existing id fails on the primary key
        // instead of replacing the row. suspects caches the hypothesis count so listings need not
        // parse the body.
        InvestigationsTable.insert {
            it[id] = investigation.id
            it[root] = investigation.root
            it[createdAt] = investigation.createdAt
            it[title] = investigation.analysis.title
            it[suspects] = investigation.analysis.hypotheses.size
            // The body is stored with an empty review; reads rebuild the review from its own row.
            it[body] = Json.write(investigation.copy(review = CaseReview()))
        }
    }

    /**
     * Reattach a stored investigation's review by id — the body never carries it, so a stored
     * [Investigation] is only complete once its review row is joined back in.
     */
    override fun get(root: String, id: String): Investigation? =
        database.read { findInvestigation(root, id, it) }

    private fun findInvestigation(root: String, id: String, transaction: JdbcTransaction): Investigation? {
        val row = InvestigationsTable
            .select(InvestigationsTable.body)
            .where { (InvestigationsTable.root eq root) and (InvestigationsTable.id eq id) }
            .firstOrNull() ?: return null
        return fromRow(id, row[InvestigationsTable.body])
    }

    private fun fromRow(id: String, body: String?): Investigation? {
        if (body == null) return null
        // The review row is looked up by id alone, its primary key. With no row, the investigation
        // comes back with an empty CaseReview.
        val review = InvestigationReviewsTable
            .select(InvestigationReviewsTable.body)
            .where { InvestigationReviewsTable.id eq id }
            .firstOrNull()
            ?.let { Json.mapper.readValue(it[InvestigationReviewsTable.body], CaseReview::class.java) }
            ?: CaseReview()
        // copy replaces the empty review stored in the body with the joined one.
        return Json.mapper.readValue(body, Investigation::class.java).copy(review = review)
    }

    /** Summaries for the root, newest first, 30 per page, with review state joined in. */
    override fun list(root: String, page: Int): InvestigationList =
        database.read { listInvestigations(page, root, it) }

    private fun listInvestigations(page: Int, root: String, transaction: JdbcTransaction): InvestigationList {
        // One row beyond the page size is fetched only to learn whether another page exists. page
        // is zero-based, so page 2 reads from offset 60 and takes up to 31 rows, and getting 31
        // means hasMore.
        val size = 30
        // Ties on created_at are broken by id, so rows sharing a timestamp keep a fixed order and
        // page boundaries neither skip nor repeat them.
        val rows = InvestigationsTable
            .select(
                InvestigationsTable.id, InvestigationsTable.title, InvestigationsTable.createdAt,
                InvestigationsTable.suspects,
            )
            .where { InvestigationsTable.root eq root }
            .orderBy(InvestigationsTable.createdAt to SortOrder.DESC, InvestigationsTable.id to SortOrder.ASC)
            .limit(size + 1).offset(page.toLong() * size).toList()
        // The extra row only feeds hasMore and is never returned.
        val items = rows.take(size)
        // One query fetches review rows for just this page's ids. An investigation that was never
        // reviewed has no row and is absent from the map.
        val reviews = InvestigationReviewsTable
            .select(
                InvestigationReviewsTable.id, InvestigationReviewsTable.status,
                InvestigationReviewsTable.decided, InvestigationReviewsTable.rank,
            )
            .where { InvestigationReviewsTable.id inList items.map { r -> r[InvestigationsTable.id] } }
            .associateBy { it[InvestigationReviewsTable.id] }
        return InvestigationList(
            items = items.map { row ->
                val r = reviews[row[InvestigationsTable.id]]
                // A missing review row falls back to the same values as the column defaults:
                // status "open", decided 0, no rank.
                InvestigationSummary(
                    id = row[InvestigationsTable.id],
                    title = row[InvestigationsTable.title],
                    createdAt = row[InvestigationsTable.createdAt],
                    status = r?.get(InvestigationReviewsTable.status) ?: "open",
                    suspects = row[InvestigationsTable.suspects],
                    decided = r?.get(InvestigationReviewsTable.decided) ?: 0,
                    rank = r?.get(InvestigationReviewsTable.rank),
                )
            },
            hasMore = rows.size > size,
        )
    }

    /**
     * Apply [update] to an investigation's review and persist the result. The load–mutate–store
     * runs inside a single write transaction. Returns the new review, or null when the
     * investigation doesn't exist.
     */
    override fun updateCase(root: String, investigationId: String, update: (Investigation) -> CaseReview): CaseReview? =
        database.write { reviewInvestigation(update, root, investigationId, it) }

    private fun reviewInvestigation(
        update: (Investigation) -> CaseReview,
        root: String,
        investigationId: String,
        transaction: JdbcTransaction,
    ): CaseReview? {
        // Scoped by root: an unknown id, or an id under another root, returns null before update
        // runs, so no review row is written for it.
        val before = findInvestigation(root, investigationId, transaction) ?: return null
        // update sees the investigation with its current review already joined in.
        val updateReview = update(before)
        // Upsert the small review row; the untouched investigation body is not rewritten.
        InvestigationReviewsTable.upsert {
            it[id] = investigationId
            it[InvestigationReviewsTable.root] = root
            it[body] = Json.write(updateReview)
            it[status] = updateReview.status
            // decided counts only suspects that have a verdict; three suspects with two verdicts
            // gives 2.
            it[decided] = updateReview.suspects.values.count { v -> v.verdict != null }
            it[rank] = updateReview.ranking?.name
            it[updatedAt] = updateReview.updatedAt
        }
        return updateReview
    }

    override fun delete(root: String, id: String): Boolean =
        database.write { deleteInvestigation(root, id, it) }

    private fun deleteInvestigation(root: String, id: String, transaction: JdbcTransaction): Boolean {
        val deleted = InvestigationsTable
            .deleteWhere { (InvestigationsTable.root eq root) and (InvestigationsTable.id eq id) }
        // The review row is removed only when the investigation row was. Both deletes run in the
        // same write transaction, so a root mismatch leaves both rows untouched.
        if (deleted > 0) {
            InvestigationReviewsTable.deleteWhere { InvestigationReviewsTable.id eq id }
        }
        return deleted > 0
    }

    override fun close() {
        database.close()
    }

    private object InvestigationsTable : Table("investigations") {
        val id = varchar("id", 64)
        val root = text("root").index()
        val title = text("title")
        val createdAt = long("created_at")
        val suspects = integer("suspects").default(0)
        val body = text("body")

        override val primaryKey = PrimaryKey(id)
    }

    private object InvestigationReviewsTable : Table("investigation_reviews") {
        val id = varchar("id", 64)
        val root = text("root").index()
        val status = varchar("status", 16).default("open")
        val decided = integer("decided").default(0)
        val rank = varchar("rank", 32).nullable()
        val updatedAt = long("updated_at").default(0L)
        val body = text("body")

        override val primaryKey = PrimaryKey(id)
    }
}
