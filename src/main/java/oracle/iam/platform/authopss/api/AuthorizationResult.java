package oracle.iam.platform.authopss.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An authorization decision and the obligations that come with it.
 */
public class AuthorizationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean allowed;
    private final Map<String, ScopeObligation> obligations = new HashMap<String, ScopeObligation>();

    public AuthorizationResult(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean hasObligations() {
        return !obligations.isEmpty();
    }

    /** The obligation with this id, or null when the decision has none. */
    public ScopeObligation getObligation(String obligationId) {
        return obligations.get(obligationId);
    }

    public void addObligation(ScopeObligation obligation) {
        obligations.put(obligation.getId(), obligation);
    }
}
