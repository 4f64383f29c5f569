package investigation;

import com.altatix.investigator.intake.ReportSignals;

import java.util.List;

/** Producer of investigation [ReportSignals]. */
public interface SignalSource {
    /**
     * Collects signals for all the given report ids in one call.
     */
    ReportSignals collectSignals(List<String> reportIds);
}
