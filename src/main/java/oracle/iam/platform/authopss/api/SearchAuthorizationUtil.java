package oracle.iam.platform.authopss.api;

import java.util.ArrayList;
import java.util.List;

import oracle.iam.platform.authopss.api.PolicyConstants.Resources;

/**
 * The security filter of a search limited by an organization-scope obligation: the ids of the
 * entities published in the obligation's organizations, as a subquery with bound values.
 */
public class SearchAuthorizationUtil {
    private final List<String> orgKeys;
    private final Resources resource;

    /** The filter for entities of the resource; its values are always bound (#param0..). */
    public SearchAuthorizationUtil(OrganizationScopeObligation obligation, Resources resource, boolean bindValues) {
        this.orgKeys = obligation.getValues();
        this.resource = resource;
    }

    /** A subquery with column entity_id; an empty organization list matches nothing. */
    public String getSecurityFilter() {
        StringBuilder sql = new StringBuilder("SELECT DISTINCT ep.ENTITY_ID entity_id FROM ENTITY_PUBLICATION ep"
                                              + " WHERE ep.ENTITY_TYPE = #param0 AND ep.ROOT_SCOPE_ID IN (");
        for (int i = 1; i <= orgKeys.size(); i++) {
            sql.append((i > 1) ? ", " : "").append("#param").append(i);
        }
        return sql.append(orgKeys.isEmpty() ? "NULL)" : ")").toString();
    }

    /** The values of the subquery's placeholders, in order: the resource id, then the organization keys. */
    public List<String> getFilterValues() {
        List<String> values = new ArrayList<String>();
        values.add(resource.getId());
        values.addAll(orgKeys);
        return values;
    }
}
