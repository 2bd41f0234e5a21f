package oracle.iam.platform.authopss.api;

import java.io.Serializable;
import java.util.List;

/**
 * An obligation that comes with an allowed decision: the decision holds only within the
 * listed scopes.
 */
public class ScopeObligation implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final List<String> values;

    public ScopeObligation(String id, List<String> values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public List<String> getValues() {
        return values;
    }
}
