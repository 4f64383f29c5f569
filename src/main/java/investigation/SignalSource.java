package investigation;

import com.altatix.investigator.intake.ReportSignals;

import java.util.List;

/** Producer of investigation [ReportSignals]. */
public interface SignalSource {
    /**
     * Collects signals from all the given report lines in one call.
     */
    ReportSignals collectSignals(List<String> lines);
}
