/*
 * Declares a coroutine-style investigation client. Each operation takes a Kotlin Continuation and
 * returns Object, which is the compiled form of a suspend function: the return is either the
 * result or a suspension marker, and in the second case the result later arrives through the
 * continuation. Progress is exposed as a StateFlow, and the client must be closed as an
 * AutoCloseable.
 */
package investigation;

import com.altatix.client.investigator.CaseNoteRequest;
import com.altatix.client.investigator.CaseReview;
import com.altatix.client.investigator.CheckRequest;
import com.altatix.client.investigator.EngageRequest;
import com.altatix.client.investigator.Investigation;
import com.altatix.client.investigator.InvestigationList;
import com.altatix.client.investigator.InvestigationProgress;
import com.altatix.client.investigator.InvestigationRequest;
import com.altatix.client.investigator.InvestigationScene;
import com.altatix.client.investigator.InvestigationStarted;
import com.altatix.client.investigator.SceneRequest;
import com.altatix.client.investigator.VerdictRequest;

import java.util.Map;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

/** Coroutine client for the investigator investigation API. */
public interface AsyncInvestigationClient extends AutoCloseable {

    /**
     * This client's [InvestigationProgress], for live observation.
     */
    StateFlow<InvestigationProgress> getProgress();

    /**
     * The InvestigationStarted result is delivered either as the return value or through the
     * continuation.
     */
    Object startInvestigation(InvestigationRequest request, Continuation<? super InvestigationStarted> continuation);

    Object createScene(SceneRequest scene, Continuation<? super InvestigationScene> continuation);

    Object pageInvestigations(String userId, int page, Continuation<? super InvestigationList> continuation);

    Object fetchInvestigation(String caseId, String userId, Continuation<? super Investigation> continuation);

    /**
     * Resolves to a map from string keys to boolean flags; unlike getChecks, it takes only the
     * case id.
     */
    Object getStatuses(String caseId, Continuation<? super Map<String, Boolean>> continuation);

    Object getChecks(String caseId, String userId, Continuation<? super Map<String, Boolean>> continuation);

    /**
     * The engage, verdict, check and note calls each resolve to a CaseReview.
     */
    Object engage(EngageRequest engage, Continuation<? super CaseReview> continuation);

    Object submitVerdict(VerdictRequest verdict, Continuation<? super CaseReview> continuation);

    Object check(CheckRequest check, Continuation<? super CaseReview> continuation);

    Object addCaseNote(CaseNoteRequest addNote, Continuation<? super CaseReview> continuation);
}
