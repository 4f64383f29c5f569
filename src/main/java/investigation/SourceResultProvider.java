package investigation;

import com.altatix.investigator.evidence.SourceResult;

/** A data source that can supply a [SourceResult]. */
public interface SourceResultProvider {
    /**
     * Takes no input, so the provider alone decides what result to supply.
     */
    SourceResult getSourceResult();
}
