package investigation;

import com.altatix.client.investigator.CaseReview;
import com.altatix.client.investigator.Investigation;
import com.altatix.client.investigator.InvestigationList;

import kotlin.jvm.functions.Function1;

/** Synchronous client for the investigator investigation API. */
public interface InvestigationClient extends AutoCloseable {

    /**
     * Returns one page, chosen by page, of the user's investigations.
     */
    InvestigationList pageInvestigations(String userId, int page);

    /**
     * Fetches a single case by id within the given user's scope.
     */
    Investigation fetchInvestigation(String caseId, String userId);

    /** `true` when the case exists. */
    boolean caseExists(String caseId, String userId);

    /** Stores the given [Investigation]. */
    void updateInvestigation(Investigation investigation);

    /** Applies the given function to the case's [Investigation] and returns the resulting [CaseReview]. */
    CaseReview reviewInvestigation(String caseId, String userId, Function1<? super Investigation, CaseReview> review);
}
