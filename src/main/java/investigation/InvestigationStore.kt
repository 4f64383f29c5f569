package investigation

import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList

/**
 * Where filed cases are kept, each under the root of its folder. It is the synchronous
 * [InvestigationClient]: a user id is a root, and a case that is not there is an error 404.
 */
interface InvestigationStore : InvestigationClient {
    fun put(investigation: Investigation)

    fun get(root: String, id: String): Investigation?

    fun list(root: String, page: Int): InvestigationList

    /** Replaces the case's review with what [update] makes of the case; null when there is no such case. */
    fun updateCase(root: String, investigationId: String, update: (Investigation) -> CaseReview): CaseReview?

    fun delete(root: String, id: String): Boolean

    override fun close()

    override fun pageInvestigations(userId: String, page: Int): InvestigationList = list(userId, page)

    override fun fetchInvestigation(caseId: String, userId: String): Investigation =
        get(userId, caseId) ?: throw missing(caseId)

    override fun caseExists(caseId: String, userId: String): Boolean = get(userId, caseId) != null

    override fun updateInvestigation(investigation: Investigation) = put(investigation)

    override fun reviewInvestigation(caseId: String, userId: String, review: (Investigation) -> CaseReview): CaseReview =
        updateCase(userId, caseId, review) ?: throw missing(caseId)

    private fun missing(caseId: String) = ErrorCodeException(404, "No investigation $caseId here.")
}
