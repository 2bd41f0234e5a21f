/*
 * Manages admin roles from end to end. It reads capabilities and roles, searches roles and
 * memberships, creates, modifies and deletes roles, and grants or revokes role memberships for
 * users within organization scopes. Role search builds paged SQL by hand, and membership reads use
 * EclipseLink expression queries. Writes run inside callbacks of the platform transaction manager,
 * on the session's active unit of work or on a newly acquired one. Many operations first ask the
 * AuthorizationService about the logged-in user taken from ContextManager, and throw
 * AccessDeniedException or an IAM-coded SuperRuntimeException on denial. Role creation and
 * modification also keep policy-store capabilities in step through PDPServiceUtil and republish
 * the role to organizations afterwards.
 */
package oracle.iam.platform.authopss.impl;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.AdminRoleService;
import oracle.iam.platform.authopss.api.AdminRoleServiceInternal;
import oracle.iam.platform.authopss.api.AuthorizationResult;
import oracle.iam.platform.authopss.api.AuthorizationService;
import oracle.iam.platform.authopss.api.EntityPublicationServiceInternal;
import oracle.iam.platform.authopss.api.OrganizationScopeObligation;
import oracle.iam.platform.authopss.api.PolicyConstants;
import oracle.iam.platform.authopss.api.PolicyConstants.Actions;
import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Obligations;
import oracle.iam.platform.authopss.api.PolicyConstants.OrganizationActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.api.PolicyConstants.UserActions;
import oracle.iam.platform.authopss.api.ScopeObligation;
import oracle.iam.platform.authopss.api.SearchAuthorizationUtil;
import oracle.iam.platform.authopss.exception.AccessDeniedException;
import oracle.iam.platform.authopss.resources.LRB;
import oracle.iam.platform.authopss.util.AuditHandler;
import oracle.iam.platform.authopss.util.AuthOpssUtils;
import oracle.iam.platform.authopss.util.AuthorizationServiceUtil;
import oracle.iam.platform.authopss.util.CustomQueryHelper;
import oracle.iam.platform.authopss.util.PDPServiceUtil;
import oracle.iam.platform.authopss.util.StackTraceFilter;
import oracle.iam.platform.authopss.util.rules.RuleProcessingResult;
import oracle.iam.platform.authopss.util.rules.RuleProcessorEngine;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy.MEMBERSHIP_TYPE;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.authopss.vo.Capability;
import oracle.iam.platform.authopss.vo.Capability.Type;
import oracle.iam.platform.authopss.vo.EntityPublication;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.platform.entitymgr.vo.SearchCriteria.Operator;
import oracle.iam.platform.kernel.OrchestrationEngine;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.EntityOrchestration;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;
import oracle.iam.platform.kernel.vo.PostProcessOnlyOrchestration;
import oracle.iam.platform.pluginframework.PluginException;
import oracle.iam.platform.tx.OIMTransactionCallback;
import oracle.iam.platform.tx.OIMTransactionManager;
import oracle.iam.platform.utils.SuperRuntimeException;
import oracle.iam.platform.utils.entityresolver.IExternalEntity;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

/**
 * Service implementation for managing admin roles, their capabilities, memberships
 * and organization publications.
 */
public class AdminRoleServiceImpl implements AdminRoleService, AdminRoleServiceInternal, Serializable{


    /** The serialVersionUID for deserializing instance which has serialized form */
    private static final long serialVersionUID = 1L;
    /**
     * Matches any character that is not an ASCII letter. validateAdminRole rejects a trimmed role
     * name in which find() hits one, so digits, inner spaces, underscores and accented letters are
     * all refused.
     */
    private static Pattern nonLetterPattern = Pattern.compile("[^a-zA-Z]");
    /**
     * A column key must start with an ASCII letter and continue only with letters, digits, _, $ or
     * #. getWhereClause requires the whole key to match before it is spliced into SQL text as
     * ar.<key>. So role_name passes, while "role name" or "ar.role_name" fails with IAM-1011053.
     */
    private static Pattern columnNamePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    /**
     * Constructor.
     */
    public AdminRoleServiceImpl() {
        super();
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#getAdminRoles()
     */
    public List<AdminRole> getAdminRoles() {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getAdminRoles");

        try {
            // Runs the shared search with no criterion and no control parameters, so the
            // VIEW_SEARCH check and organization scoping of search still apply. Any failure, an
            // access denial included, is logged and rethrown wrapped in a RuntimeException.
            return search(null, null);
        } catch (Exception e) {
            AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while getting admin-roles", e);
            throw new RuntimeException(e);
        }
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#getCapabilitiess(oracle.iam.platform.authopss.api.PolicyConstants.Resources)
     */
    public List<Capability> getCapabilitiess(Resources resourceType) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getCapabilitiess");

        // Restricts the lookup to admin-type capabilities. A null resource type takes the
        // unfiltered branch of getCapabilities.
        return getCapabilities(resourceType, Type.ADMIN);
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#getCapabilities(oracle.iam.platform.authopss.api.PolicyConstants.Resources, oracle.iam.platform.authopss.vo.Capability.Type)
     */
    @SuppressWarnings("unchecked")
    public List<Capability> getCapabilities(Resources resourceType, Type capType) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(),
                           "getCapabilitiess(PolicyConstants.Resources resourceType,Capability.Type capType)");
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression capabilityForResourceAction = null, capVisible = null, capTypeExpn = null, finalCapExpn = null;
        // The filter is built only when a resource type is given: resource name equal to the
        // type's internal id, visible true and, unless capType is ALL, the type id. With a null
        // resource type finalCapExpn stays null and the read carries no selection criteria, so
        // invisible capabilities of every type come back as well.
        if (resourceType != null) {
            capabilityForResourceAction =
                    builder.get("resourceName").equal(resourceType.getInternalId());
            capVisible = builder.get("visible").equal(true);
            finalCapExpn = capabilityForResourceAction.and(capVisible);
            if (capType != Type.ALL) {
                capTypeExpn = builder.get("type").equal(capType.getId());
                finalCapExpn = finalCapExpn.and(capTypeExpn);
            }
        }
        List<Capability> capabilities =
            (List<Capability>)session.readAllObjects(Capability.class, finalCapExpn);
        return capabilities;
    }

    /**
     * Gets all the capabilities defiend in the System.
     * 
     * @return A list of Capabilities.
     */
    @SuppressWarnings("unchecked")
    private List<Capability> getAllCapabilities() {

        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getCapabilitiess");

        Session session = Platform.getToplinkSession();

        // Reads every Capability row with no filter, invisible ones included.
        // getCapabilitiess(String) hands this whole list to the system administrator role.
        List<Capability> capabilities =
            (List<Capability>)session.readAllObjects(Capability.class);
        return capabilities;
    }

    /**
     * Gets capabilitiess for a given adminRole.
     * 
     * @param adminRoleName The admin role name.
     * @return A list of capabilities.
     */
    public List<Capability> getCapabilitiess(String adminRoleName) {
        List<Capability> capabilities = null;

        // Precondition: the named role exists, since the result of getAdminRole is dereferenced at
        // once. That lookup compares names case-insensitively and also treats * as a wildcard.
        AdminRole adminRole = getAdminRole(adminRoleName);
        // Custom roles carry their capabilities on the entity itself. Seeded roles get theirs from
        // the policy store, except the system administrator role, which is given every capability
        // defined.
        if (adminRole.isCustom()) {
            capabilities = adminRole.getCapabilities();
        } else {
            if (adminRole.getRoleName().equalsIgnoreCase(PolicyConstants.AdminRole.SYSTEM_ADMINISTRATOR.getAdminRoleName())) {
                return getAllCapabilities();
            }
            try {
                // A policy-store failure is logged with its cause but surfaces as IAM-1011054 with
                // no cause attached.
                capabilities = PDPServiceUtil.getCapabilitiesForApplicationRole(adminRoleName);
            } catch (Exception e) {
                AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while getting mapped capability",e);
                throw getException(LRB.DEFAULT.getString("IAM-1011054"), "IAM-1011054",null, null);
            }

        }

        if (capabilities != null) {
            // Touches the list so its contents are loaded before it leaves this method; the size
            // itself is discarded.
            capabilities.size();
        }
        return capabilities;
        
    }

    /**
     * Gets the capability for a given resource-type and action.
     * 
     * @param resourceType The resource-type.
     * @param action The action.
     * @return The capability object.
     */
    @SuppressWarnings("unchecked")
    public Capability getCapability(String resourceType, String action) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getCapability");

        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression capabilityForResourceAction =
            builder.get("resourceName").equal(resourceType);
        Expression capabilityForAction =
            builder.get("actionName").equal(action);
        Expression exp = capabilityForResourceAction.and(capabilityForAction);
        List<Capability> capabilities =
            (List<Capability>)session.readAllObjects(Capability.class, exp);
        // Returns the first capability whose resource name and action name both match, or null
        // when none do. Unlike the enum-based lookups, the resource type here is compared exactly
        // as passed, not via an internal id.
        if (capabilities != null && !capabilities.isEmpty()) {
            return capabilities.get(0);
        } else {
            return null;
        }
    }

    /**
     * To fetch the Capability for a particular capabilityID.
     * 
     * @param capabilityId
     * @return Capability
     */
    @SuppressWarnings("unchecked")
    public Capability getCapabilityForID(String capabilityId) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getCapabilityForID");
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression capabilityForResourceAction =
            builder.get("capabilityId").equal(capabilityId);
        Expression exp = capabilityForResourceAction.and(capabilityForResourceAction);
        List<Capability> capabilities =
            (List<Capability>)session.readAllObjects(Capability.class, exp);
        // Returns the single capability with this id, or null. validateAdminRole uses this to find
        // the resource of a capability that was given only by its id.
        if (capabilities != null && !capabilities.isEmpty()) {
            return capabilities.get(0);
        } else {
            return null;
        }
    }

    /**
     * Gets a list of capabilities for a given resource-type and action.
     * 
     * @param resourceType The resource-type.
     * @param action The action.
     * @return The list of capabilities.
     */
    @SuppressWarnings("unchecked")
    public List<Capability> getCapabilitiess(Resources resourceType, Actions action) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getCapabilitiess");

        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        // Both enums are dereferenced for their ids, so neither may be null. The list comes
        // straight from the read, without the visibility filter that getCapabilities applies.
        Expression capabilityForResourceAction =
            builder.get("resourceName").equal(resourceType.getInternalId());
        Expression capabilityForAction =
            builder.get("actionName").equal(action.getId());
        Expression exp = capabilityForResourceAction.and(capabilityForAction);
        List<Capability> capabilities =
            (List<Capability>)session.readAllObjects(Capability.class, exp);
        return capabilities;
    }

    /**
     * Gets a list of capabilities for a given resource-type and a list of actions.
     * 
     * @param resourceType The resource-type.
     * @param actions The list of actions.
     * @return The list of capabilities.
     */
    @SuppressWarnings("unchecked")
    public List<Capability> getCapabilities(Resources resourceType, List<String> actions) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getCapabilities");
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        List<Capability> capabilities = new ArrayList<Capability>();
        // Unlike the other lookups, a failure here is logged as a warning and swallowed, and the
        // empty list created above is returned. The IN over the action names selects all matching
        // actions in one read.
        try {
            Expression capabilityForResourceAction =
                builder.get("resourceName").equal(resourceType.getInternalId());
            Expression capabilityForAction =
                builder.get("actionName").in(actions);
            Expression exp = capabilityForResourceAction.and(capabilityForAction);
            capabilities =
                    (List<Capability>)session.readAllObjects(Capability.class, exp);
        } catch (Exception e) {
            AuthOpssLogger.LOGGER.log(Level.WARNING,
                          "Unable to fetch capability for actions :" + actions + " and resource-type :" +
                          resourceType, e);
        }

        return capabilities;
    }

    /**
     * Gets a list of scoped admin-roles defined in the system.
     * 
     * Returns null if none found.
     * 
     * @return the list of group-admin defined in the system.
     */
    public List<AdminRole> getScopedAdminRoles() {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getScopedAdminRoles");

        // The value is the string 1. getWhereClause binds it as a parameter under an UPPER
        // equality on ar.SCOPED, and the call goes through search with its authorization and
        // scoping.
        SearchCriteria scopeCri =
            new SearchCriteria("SCOPED", "1", SearchCriteria.Operator.EQUAL);

        try {
            return search(scopeCri, null);
        } catch (Exception e) {
            AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while getting admin-roles", e);
            throw new RuntimeException(e);

        }
    }

    /**
     * Gets a list of global admin-roles defined in the system.
     * 
     * Returns null if none found. The caller must know how to handle null cases.
     * 
     * @return the list of group-admin defined in the system.
     */
    public List<AdminRole> getGlobalAdminRoles() {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getGlobalAdminRoles");
        // The value 0 selects roles that are not scoped, which validate treats as global roles.
        // Like getScopedAdminRoles, this goes through search and its authorization.
        SearchCriteria scopeCri =
            new SearchCriteria("scoped", "0", SearchCriteria.Operator.EQUAL);

        try {
            return search(scopeCri, null);
        } catch (Exception e) {
            AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while getting admin-roles", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the admin role for the given name.
     * 
     * @param roleName The name of the role
     * @return The {@link AdminRole} for the given name.
     */
    public AdminRole getAdminRole(String roleName) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getAdminRole (roleName:" + roleName + ")");

        List<AdminRole> adminRoles = null;

        // The EQUAL criterion becomes UPPER(ar.role_name) = UPPER(bound value), so
        // getAdminRole("orgadmin") also finds a role stored as OrgAdmin. A * in the name turns
        // into % and switches to LIKE. A null or blank name adds no condition at all, so the first
        // role of the unfiltered search is returned.
        SearchCriteria scopeCri =
            new SearchCriteria("role_name", roleName, SearchCriteria.Operator.EQUAL);

        try {
            adminRoles = search(scopeCri, null);
        } catch (Exception e) {
            AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while getting admin-roles", e);
            throw new RuntimeException(e);
        }

        // If several roles match, for example through a wildcard, only the first row of the result
        // is returned.
        if (adminRoles != null && adminRoles.size() > 0) {
            return adminRoles.get(0);
        }

        return null;
    }

    /**
     * Gets a list of admin roles for a given search criteria and the Additional Params
     * Map.
     * 
     * @param sc The search criteria.
     * @param controlParams Addition parameters like PageSize, PageStart, SortBy column &
     *          sortOrder etc. in the form of a Map.
     * @return the list of admin-roles based on the search criteria.
     */
    @SuppressWarnings("unchecked")
    public List<AdminRole> search(SearchCriteria sc,
                                  Map<String, Object> controlParams) throws Exception {
        OrganizationScopeObligation orgScopeObligation = null;
        // The subject of every authorization check is the user key held in the current context's
        // user preferences.
        String loggedUserKey =
            (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
        boolean blnSecurityFilterAvailable = false;
        SearchAuthorizationUtil searchAuUtil = null;
        List<String> filterValues = new ArrayList<String>();
        String securityFilterFromClause = null;
        // The caller must hold VIEW_SEARCH on admin roles. If the granted result carries an
        // organization-scope obligation, SearchAuthorizationUtil supplies a subquery of permitted
        // roles plus its bind values. Those values replace filterValues, so the criterion's own
        // values are numbered after them.
        if (isAuthorizationRequired()) {
            AuthorizationService m_authOpssService =
                Platform.getService(AuthorizationService.class);
            AuthorizationResult authzResult =
                m_authOpssService.hasAccess(loggedUserKey, Resources.ADMIN_ROLES,
                                            AdminRoleActions.VIEW_SEARCH);
            // A denial is logged as a warning and thrown as AccessDeniedException IAM-1011044,
            // naming the current user, the action and the resource.
            if (!authzResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011044",new Object[] {AuthOpssUtils.getCurrentUser(),
                                                     AdminRoleActions.VIEW_SEARCH.getId(),
                                                     Resources.ADMIN_ROLES.getId() }));
                Serializable[] errParams =
                 { AuthOpssUtils.getCurrentUser(), AdminRoleActions.VIEW_SEARCH.getId(),
                   Resources.ADMIN_ROLES.getId() };
                throw new AccessDeniedException("IAM-1011044", LRB.DEFAULT.getString("IAM-1011044",
                 new Object[] { AuthOpssUtils.getCurrentUser(), AdminRoleActions.VIEW_SEARCH.getId(),
                                Resources.ADMIN_ROLES.getId() }), errParams, null);
            }
            // Only the organization-scope obligation changes the query; any other obligation on
            // the result is not looked at here.
            if (authzResult.hasObligations()) {
                orgScopeObligation =
                        (OrganizationScopeObligation)authzResult.getObligation(Obligations.ORGANIZATION_SCOPE.getId());
                if (orgScopeObligation != null) {
                    searchAuUtil =
                            new SearchAuthorizationUtil(orgScopeObligation, Resources.ADMIN_ROLES, true);
                    securityFilterFromClause = searchAuUtil.getSecurityFilter();
                    filterValues = searchAuUtil.getFilterValues();
                    blnSecurityFilterAvailable = true;
                }
            }
        }

        // build the paged select query
        StringBuffer sbSelectQuery = new StringBuffer();
        // Three nested selects: the inner one filters and orders admin roles, the middle one
        // numbers the ordered rows as r_num, and the outer one keeps r_num from #start_row_num to
        // #end_row_num inclusive.
        sbSelectQuery.append("SELECT * FROM (SELECT tmp.*,ROWNUM r_num FROM " +
                             "(SELECT ar.* FROM ADMIN_ROLE ar");
        if (blnSecurityFilterAvailable) {
            // The permitted-role subquery joins the FROM list under the alias entity_pub and is
            // tied to ar by role id further down.
            sbSelectQuery.append(" , (" + securityFilterFromClause + ") entity_pub ");
        }
        sbSelectQuery.append(" WHERE 1=1 ");
        // This must run before the argument names are registered below. It appends the criterion's
        // values to filterValues and writes placeholders #param<n> numbered in the order the
        // values are added.
        String searchWhereCl = buildSearchWhereClause(sc, filterValues);
        if (searchWhereCl != null && !searchWhereCl.isEmpty()) {
            sbSelectQuery.append(" AND ");
            sbSelectQuery.append(" ( ");
            sbSelectQuery.append(searchWhereCl);
            sbSelectQuery.append(" ) ");
        }
        if (blnSecurityFilterAvailable) {
            String securityFilterWhereClause = " AND ar.ROLE_ID =  entity_pub.entity_id ";
            sbSelectQuery.append(securityFilterWhereClause);
        }
        // $db_sortcol_name_with_order is a text token replaced from the control parameters below.
        // #start_row_num and #end_row_num stay as named query arguments and are bound when the
        // query runs.
        sbSelectQuery.append(" ORDER BY $db_sortcol_name_with_order) tmp ) " +
                             "where r_num>=#start_row_num and r_num<=#end_row_num");

        Map<String, String> paramsToBeReplacedMap =
            AuthOpssUtils.getSqlParamsToBeReplaced(controlParams);
        String sql = sbSelectQuery.toString();
        // Each key from getSqlParamsToBeReplaced is matched as a regex after a literal $, and its
        // value is spliced into the SQL text rather than bound.
        for (Iterator it = paramsToBeReplacedMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> mapEntry = (Map.Entry<String, String>)it.next();
            sql = sql.replaceAll("\\$" + mapEntry.getKey(), mapEntry.getValue());
        }

        Session session = Platform.getToplinkSession();
        SQLCall sqlCall = new SQLCall(sql);
        ReadAllQuery readQuery = new ReadAllQuery(AdminRole.class, sqlCall);

        // Registers param0 to param(n-1) in the same order as filterValues, matching the #param<n>
        // placeholders. The security-filter values therefore come first and the criterion's values
        // after them.
        if (filterValues != null) {
            for (int i = 0; i < filterValues.size(); i++) {
                readQuery.addArgument("param" + i);
            }
        }
        // The positional argument list must line up with the names registered: filter values
        // first, then the pagination start and end row numbers.
        List<String> args = new ArrayList<String>();
        args.addAll(filterValues);

        List paginationParams = AuthOpssUtils.getPaginationParams(controlParams);
        args.addAll(paginationParams);
        // The two row-number argument names are added only when getPaginationParams produced
        // values.
        if (paginationParams != null && !paginationParams.isEmpty()) {
            readQuery.addArgument("start_row_num");
            readQuery.addArgument("end_row_num");
        }

        // Building the SQL string and the argument list for the log happens only when INFO is
        // enabled.
        if (AuthOpssLogger.LOGGER.isLoggable(Level.INFO)) {
            AuthOpssLogger.LOGGER.info("AdminRoleServiceImpl.search :: Query object =" + readQuery +
                           ", query-args name=" + readQuery.getArguments());
            AuthOpssLogger.LOGGER.info("AdminRoleServiceImpl.search :: Query =" + readQuery.getSQLString() +
                           " , args =" + args);
        }
        List<AdminRole> adminRoles = (List<AdminRole>)session.executeQuery(readQuery, args);
        return adminRoles;
    }
    /**
           * This method constructs the where clause String from the searchCriteria object.
           * Converts the criteria object into WHERE clause by traversing the criteria
           * object.
           *
           * @param crit SearchCriteria for which the Where clause is to be built.
           * @param pstmtArgs List of arguments of the statement
           *
           * @return String containing the Where clause string of the query
           */
             public String buildSearchWhereClause(SearchCriteria crit, List<String> pstmtArgs) {
                 // Recursively turns a criteria tree into SQL text. AND and OR nodes need criteria
                 // on both sides. Leaves carry a String column name and a value, and go through
                 // getWhereClause, which appends any bound value to pstmtArgs. A null criterion
                 // yields an empty string. So does a leaf whose value is null or blank, and an AND
                 // or OR parent then keeps only its other side.
                 List<String> pstmtArgs1 = new ArrayList<String>();
                 List<String> pstmtArgs2 = new ArrayList<String>();
                 if (crit == null) {
                     return "";
                 }

                 Object firstArg = crit.getFirstArgument();
                 Object secondArg = crit.getSecondArgument();
                 Operator op = crit.getOperator();

                 // Shape checks come before any recursion. An AND or OR node without criteria on
                 // both sides, or an equality or pattern node whose first argument is a criterion,
                 // fails with IAM-1011053.
                 if ((op == Operator.AND) || (op == Operator.OR)) {
                     if (!(firstArg instanceof SearchCriteria) || !(secondArg instanceof SearchCriteria)) {
                        throw getException(LRB.DEFAULT.getString("IAM-1011053"), "IAM-1011053",
                                              null, null);
                     }
                 } else if (((op == Operator.EQUAL) || (op == Operator.NOT_EQUAL) ||
                             (op == Operator.BEGINS_WITH) || (op == Operator.ENDS_WITH) ||
                             (op == Operator.CONTAINS)) && (firstArg instanceof SearchCriteria)) {
                     throw getException(LRB.DEFAULT.getString("IAM-1011053"), "IAM-1011053",
                                           null, null);
                 }

                 String first = null;
                 String second = null;

                 // Both children write straight into the caller's pstmtArgs. The left subtree's
                 // values are therefore numbered before the right subtree's, which matches their
                 // order in the SQL text.
                 if (firstArg instanceof SearchCriteria) {
                     first = buildSearchWhereClause((SearchCriteria)firstArg, pstmtArgs);

                     if (pstmtArgs1.size() > 0) {
                         pstmtArgs.addAll(pstmtArgs1);
                     }
                 }

                 if (secondArg instanceof SearchCriteria) {
                     second = buildSearchWhereClause((SearchCriteria)secondArg, pstmtArgs);

                     if (pstmtArgs2.size() > 0) {
                         pstmtArgs.addAll(pstmtArgs2);
                     }

                     // An empty side is dropped instead of producing an empty operand. For
                     // example, AND(leaf with blank value, EQUAL role_name Foo) returns just the
                     // second condition.
                     if (crit.getOperator() == Operator.AND) {
                         if ((first != null) && ("".equals(second))) {
                             return first;
                         } else if ("".equals(first) && (second != null)) {
                             return second;
                         }

                         // Example: AND(EQUAL role_name "Foo", CONTAINS role_display_name "adm")
                         // with an empty argument list gives ((UPPER(ar.role_name) =
                         // UPPER(#param0)) AND (UPPER(ar.role_display_name) LIKE UPPER('%ADM%'))),
                         // and pstmtArgs ends up holding FOO.
                         return "(" + first + " AND " + second + ")";
                     } else if (crit.getOperator() == Operator.OR) {
                         if ((first != null) && ("".equals(second))) {
                             return first;
                         } else if ("".equals(first) && (second != null)) {
                             return second;
                         }

                         return "(" + first + " OR " + second + ")";
                     }
                 } else if (firstArg instanceof String) {
                     // This is a leaf: the first argument is the column and the second the value.
                     // Here first is still null, so getWhereClause returns the new condition
                     // alone.
                     if (secondArg instanceof SearchCriteria) {
                         throw getException(LRB.DEFAULT.getString("IAM-1011053"),
                                               "IAM-1011053", null, null);
                     } else {
                         return getWhereClause(first, (String)firstArg, secondArg, op,
                                               crit.getOperator(), pstmtArgs);
                     }
                 }

                 // Reached when the first argument is neither a criterion nor a String, or when
                 // two criteria sit under an operator other than AND or OR. first is then null or
                 // the left subtree's text.
                 return first;
             }

             /**
              * A null, or a String that is empty after trimming, counts as empty. Any other type,
              * such as a Long zero, never counts as empty.
              */
             private static boolean isNullOrEmpty(Object val) {
                 if (val == null) {
                     return true;
                 } else if ((val instanceof String) && ("".equals(((String)val).trim()))) {
                     return true;
                 } else {
                     return false;
                 }
             }

             /**
              * Called right after a value is added, so the index is size minus one. The first
              * bound value becomes #param0, which matches the param0 argument name that search
              * registers for it.
              */
             private static String getParamPlaceholder(List<String> pstmtArgs) {
                 String question = "#param" + (pstmtArgs.size() - 1);
                 return question;
             }

    /**
      * Constructs the where clause for a single attribute condition and joins it to
      * the given where clause.
      *
      * @param whereClause String containing the where clause string of the query
      * @param key attribute for which the where clause is to be built
      * @param val value for which the where clause is to be built
      * @param op Operator for which the where clause is to be built
      * @param conjunctionOp Operator for the next conjunction in the query
      * @param pstmtArgs List of arguments of the statement
      *
      * @return String containing the Where clause string of the query.
      */
     private String getWhereClause(String whereClause, String key, Object val,
                                                 Operator op, Operator conjunctionOp,
                                                 List<String> pstmtArgs) throws RuntimeException {
         // Produces one parenthesised condition on ar.<key> and joins it to whereClause with the
         // conjunction. An empty or null whereClause yields the condition alone. A null or blank
         // value returns an empty string, which the callers treat as no condition.
         String newClause = "";

         if (isNullOrEmpty(val)) {
             return newClause;
         }

         // The key is spliced into the SQL text, so it must be a plain column name matching
         // columnNamePattern, or the call fails with IAM-1011053.
         if (key == null || !columnNamePattern.matcher(key).matches()) {
             throw getException(LRB.DEFAULT.getString("IAM-1011053"), "IAM-1011053",
                                   null, null);
         }

         key = "ar." + key;
         // Pattern operators wrap the value in % before the * substitution. CONTAINS "adm" becomes
         // %adm%, and BEGINS_WITH "a*b" becomes a*b% and then A%B%.
         if ((op == Operator.CONTAINS) || (op == Operator.DOES_NOT_CONTAIN)) {
             val = "%" + val + "%";
         } else if ((op == Operator.BEGINS_WITH) || (op == Operator.DOES_NOT_BEGIN_WITH)) {
             val = val + "%";
         } else if ((op == Operator.ENDS_WITH) || (op == Operator.DOES_NOT_END_WITH)) {
             val = "%" + val;
         }

         // Upper-casing the value here, together with UPPER on the column, makes every string
         // comparison case-insensitive. A * anywhere in the value, even under EQUAL, becomes % and
         // so leads to a LIKE match.
         if (val instanceof String) {
             // treat * as a wildcard
            val = ((String)val).replace('*', '%').toUpperCase();

         }

         switch (op) {
         case EQUAL:
         case BEGINS_WITH:
         case ENDS_WITH:
         case CONTAINS:
             // A Long under an equality or pattern operator is written into the SQL as a bare
             // number literal; only this branch handles Long values.
             if (val instanceof Long) {
                 newClause = "(" + key + " = " + val + ")";
             } else if (val instanceof String) {

                 // Values containing % go inline as a quoted literal with single quotes doubled,
                 // because LIKE needs the pattern in the text. Values without % are bound. So
                 // EQUAL "O'Hara" is bound as O'HARA, while "O'H*" becomes LIKE UPPER('O''H%').
                 if (((String)val).indexOf('%') >= 0) {
                     newClause = "(UPPER(" + key + ") LIKE UPPER('" + val.toString().replace("'", "''") + "'))";
                 } else {
                     pstmtArgs.add(val.toString());
                     newClause = "(UPPER(" + key + ") = UPPER(" + getParamPlaceholder(pstmtArgs) + "))";
                 }
             }

             break;
         case NOT_EQUAL:
         case DOES_NOT_CONTAIN:
         case DOES_NOT_BEGIN_WITH:
         case DOES_NOT_END_WITH:
             // NVL maps a null column to one space, so rows with no value still pass NOT LIKE or
             // != instead of falling out as unknown. The value is cast to String, so these
             // operators take string values only.
             if (((String)val).indexOf('%') >= 0) {
                 newClause = "(NVL(UPPER(" + key + "), ' ') NOT LIKE UPPER('" + val.toString().replace("'", "''") + "'))";
             } else {
                 pstmtArgs.add(val.toString());
                 newClause =
                         "(NVL (UPPER(" + key + "), ' ') != UPPER(" + getParamPlaceholder(pstmtArgs) +
                         "))";
             }

             break;
         // Any operator without a case here, such as a range comparison, fails with IAM-1011052
         // and carries the operator as error data.
         default:
             String errMsg = LRB.DEFAULT.getString("IAM-1011052", new Object[] { op });
             throw getException(errMsg, "IAM-1011052",
                                   new Serializable[] { op }, null);

         }


         // buildSearchWhereClause, the only caller, passes a null whereClause, so only the else
         // branch is taken there.
         if ((whereClause != null) && !whereClause.trim().equals("")) {
             if (conjunctionOp == Operator.AND) {
                 whereClause = whereClause + " AND " + newClause;
             } else if (conjunctionOp == Operator.OR) {
                 whereClause = whereClause + " OR " + newClause;
             }
         } else {
             whereClause = newClause;
         }

         return whereClause;
     }

    /**
     * Gets the admin role for a given role-id.
     * 
     * @param roleId The admin role id.
     * @return the admin role object.
     */
    public AdminRole getAdminRoleForID(String roleId) {
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "getAdminRoleForID (roleId:" + roleId + ")");

        List<AdminRole> adminRoles = null;
        SearchCriteria scopeCri = null;
        // A null or empty id adds no criterion, so the unfiltered search runs and its first role
        // is returned. Otherwise role_id goes through the same UPPER equality as names, bound as a
        // string.
        if (roleId != null && !roleId.isEmpty()) {
            scopeCri =
                    new SearchCriteria("role_id", roleId, SearchCriteria.Operator.EQUAL);
        }

        try {
            adminRoles = search(scopeCri, null);
        } catch (Exception e) {
            AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while getting admin-roles", e);
            throw new RuntimeException(e);
        }

        if (adminRoles != null && adminRoles.size() > 0) {
            return adminRoles.get(0);
        }

        return null;
    }

    /**
     * Trigger/launch a process for all matching users that satisfy the membership-rule of
     * the giver Role.
     * 
     * @param role
     */
    private void triggerAsyncProcessingOfRule(AdminRole role) {
        // Starts a post-process-only orchestration named SET_MEMBERSHIP_RULE on the AdminRole
        // entity type, with the role passed under the admin-roles resource id. What happens to
        // memberships is left to the handlers the engine runs for that operation.
        OrchestrationTarget target = new EntityOrchestration(AdminRole.class.getSimpleName());
        Orchestration orchestration =
            new PostProcessOnlyOrchestration("SET_MEMBERSHIP_RULE", false, target);
        orchestration.addParameter(Resources.ADMIN_ROLES.getId(), role);
        OrchestrationEngine engine = Platform.getService(OrchestrationEngine.class);
        engine.orchestrate((AbstractGenericOrchestration)orchestration);
    }

    /**
     * Applies one rule evaluation, removals before additions, each in its own call to the bulk
     * methods. Those return at once on a null or empty list. Only the additions are validated and
     * authorization-checked.
     */
    public void evaluateMemRule(AdminRole role) {
        // fire the rule
        RuleProcessingResult res = RuleProcessorEngine.evaluateAdminRoleMemberships(role);

        // any memberships to remove/delete?
        revokeAdminRoleMembershipsInBulk(res.getMembershipsToRemove());

        // any new memberships to add?
        addAdminRoleMembershipsInBulk(res.getMembershipsToAdd());
    }

    /**
     * Remove the admin-role.
     * 
     * @param adminRole The adminRole to be removed.
     * @return True for success and False if the operation failed.
     */
    public boolean removeAdminRole(final AdminRole adminRole) {

        AuthOpssLogger.LOGGER.entering(getClass().getName(), "removeAdminRole (adminRole:" + adminRole + ")");
        // The caller needs DELETE_ADMIN_ROLE on this specific role id. The check comes before the
        // custom test, so a denial is thrown even for a seeded role.
        if (isAuthorizationRequired()) {
            String loggedUserKey =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            AuthorizationService m_authOpssService =
                Platform.getService(AuthorizationService.class);

            AuthorizationResult authzResult =
                m_authOpssService.hasAccess(loggedUserKey, Resources.ADMIN_ROLES,
                                            adminRole.getRoleId() + "",
                                            AdminRoleActions.DELETE_ADMIN_ROLE);
            if (!authzResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                              new Object[] { AuthOpssUtils.getCurrentUser(),
                                             AdminRoleActions.DELETE_ADMIN_ROLE.getId(),
                                             Resources.ADMIN_ROLES.getId(), adminRole.getRoleName() }));

                Serializable[] errParams =
                    { AuthOpssUtils.getCurrentUser(),
                                                    AdminRoleActions.DELETE_ADMIN_ROLE.getId(),
                                                    Resources.ADMIN_ROLES.getId(),
                                                    adminRole.getRoleName() };
                throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                                                                                   new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                  AdminRoleActions.DELETE_ADMIN_ROLE.getId(),
                                                                                                  Resources.ADMIN_ROLES.getId(),
                                                                                                  adminRole.getRoleName() }),
                                                errParams, null);

            }
        }
        // Seeded roles are never deleted; false is returned without touching storage.
        if (!adminRole.isCustom()) {
            return false;
        }
        // PROPAGATION_REQUIRED joins a transaction already in progress, so the deletes below
        // commit or roll back together with the caller's work.
        OIMTransactionManager txManager = Platform.getOIMTransactionManager();
        txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        Boolean isDeleteSuccessful =
             txManager.execute(new OIMTransactionCallback<Boolean>() {
                 public Boolean process(TransactionStatus txStatus) throws Throwable {
                     try {
                         Session session = Platform.getToplinkSession();
                         UnitOfWork work = getUnitOfWork(session);

                         // Delete any memberships associated to this admin-role

                         ExpressionBuilder builder = new ExpressionBuilder();
                         Expression whereExpression =
                             builder.get("adminRole").get("roleId").equal(adminRole.getRoleId());
                         // Memberships are removed first. Each deleted row gets a DELETE audit
                         // record tied to this transaction, and its user's cached subject is
                         // cleared.
                         List<AdminRoleMembership> dbObjects =
                             (List<AdminRoleMembership>)work.readAllObjects(AdminRoleMembershipWithoutHierarchy.class,
                                                                            whereExpression);
                         if (dbObjects != null && !dbObjects.isEmpty()) {
                             work.deleteAllObjects(dbObjects);
                             for (AdminRoleMembership arm : dbObjects) {
                                 AuditHandler.audit(txStatus, arm, AuditHandler.Action.DELETE);
                                 AuthorizationServiceUtil.clearSubjectCacheForUser(arm);
                             }
                         }


                         // Delete any entity publications of this admin-role

                         work = getUnitOfWork(session);
                         builder = new ExpressionBuilder();
                         // Publications are matched by the admin-roles entity type and by the role
                         // id compared as a number.
                         whereExpression =
                                 builder.get("entityType").equal(Resources.ADMIN_ROLES.getId()).and(builder.get("entityIdAsLong").equal(adminRole.getRoleId()));
                         List<EntityPublication> dbEntityPublicationObjects =
                             (List<EntityPublication>)work.readAllObjects(EntityPublication.class,
                                                                          whereExpression);
                         if (dbEntityPublicationObjects != null && !dbEntityPublicationObjects.isEmpty()) {
                             work.deleteAllObjects(dbEntityPublicationObjects);
                         }

                         // Finally delete the role along with its rule scopes
                         work = getUnitOfWork(session);
                         builder = new ExpressionBuilder();
                         whereExpression = builder.get("roleId").equal(adminRole.getRoleId());
                         List<AdminRole> dbAdminRoleObjects =
                             (List<AdminRole>)work.readAllObjects(AdminRole.class, whereExpression);
                         // The rule scopes held by each matching role are deleted before the roles
                         // themselves.
                         if (dbAdminRoleObjects != null && !dbAdminRoleObjects.isEmpty()) {

                             for (AdminRole admin : dbAdminRoleObjects) {

                             List<AdminRoleRuleScope> memRulescopes = admin.getMemRuleScopes();

                                  if (memRulescopes != null && !memRulescopes.isEmpty()) {
 
                                    work.deleteAllObjects(memRulescopes);
                             }
                          }
                             work.deleteAllObjects(dbAdminRoleObjects);
                         }

                         Boolean deletion = Boolean.FALSE;
								try {
                           // The policy-store deletion for the role name runs under doPrivileged
                           // with this class's permissions. An exception inside is printed and
                           // counts as a false result.
                           deletion = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                               public Boolean run() {
                                   Boolean succeeded = Boolean.FALSE;
                                   try {
                                       succeeded = PDPServiceUtil.deleteOESPolicy(adminRole.getRoleName());
									   
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                                   return succeeded;

                               }
                           });
						 } catch (Exception e) {
                             e.printStackTrace();
                         }
							 // A false result from the policy store marks the transaction
							 // rollback-only. The database deletes above are then undone, and
							 // false is returned rather than an exception.
							 if(!deletion){
                             txStatus.setRollbackOnly();
                             return Boolean.FALSE;
							 }

                         return Boolean.TRUE;
                     } catch (Exception e) {
                         txStatus.setRollbackOnly();
                         throw getException(LRB.DEFAULT.getString("IAM-1011049"),
                                               "IAM-1011049", null, e);
                     }
                 }
             });

            
        return isDeleteSuccessful;
    }


    /**
     * Reuses the unit of work already active on the session and acquires a new one only when none
     * is active. Calls made while one stays active therefore get the same pending changes.
     */
    private static UnitOfWork getUnitOfWork(Session session) {
        UnitOfWork work = session.getActiveUnitOfWork();
        if (work == null) {
            work = session.acquireUnitOfWork();
        }
        return work;
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#addAdminRoleMembership(oracle.iam.platform.authopss.vo.AdminRoleMembership)
     */
    public AdminRoleMembership addAdminRoleMembership(final AdminRoleMembership membership) {
        log("addAdminRoleMembership", membership);

        // simple validate of the attributes
        boolean isValidMembership = validate(membership);

        // validate and hasAccess each return true or throw, so a rejected membership surfaces as
        // an exception, not as the null at the end. hasAccess needs three grants: the derived user
        // action, ADD_ADMIN on the organization, and the derived admin-role action.
        if (isValidMembership &&
            hasAccess(membership, OrganizationActions.ADD_ADMIN)) {

            OIMTransactionManager txManager = Platform.getOIMTransactionManager();
            txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

            AdminRoleMembership arm =
                txManager.execute(new OIMTransactionCallback<AdminRoleMembership>() {
                    public AdminRoleMembership process(TransactionStatus txStatus) throws Throwable {
                        AdminRoleMembership currentPersistedEntity = null;
                        try {
                            Session session = Platform.getToplinkSession();
                            UnitOfWork work = getUnitOfWork(session);
                            // With copyOnlyWhenBaseType true, a membership that already is the
                            // flat type is registered as the caller's own object. Any other
                            // membership is copied into a new flat object, which copyData marks as
                            // static.
                            currentPersistedEntity =
                                    (AdminRoleMembershipWithoutHierarchy)work.registerObject(copyData(membership, null, true));
                            return currentPersistedEntity;
                        } catch (Exception e) {
                            txStatus.setRollbackOnly();
                            String errMsg =
                                LRB.DEFAULT.getString("IAM-1011036", new Object[] { membership.getAdminRoleId() });
                            AuthOpssLogger.LOGGER.log(Level.SEVERE, errMsg, e);
                            throw getException(errMsg, "IAM-1011036",
                                                  new Serializable[] { membership.getAdminRoleId() },
                                                  e);
                        }
                    }
                });

            // Runs after the callback has returned: the legacy role is granted when required, the
            // user's cached subject is cleared, and a CREATE audit is written with no transaction
            // status.
            if(arm!=null&&AuthOpssUtils.legacyRoleHandlingRequired(arm)){
             AuthOpssUtils.grantRole(membership.getUserId(),AuthOpssUtils.getLegacyRoleNameForNewRole(membership.getAdminRole()));
            }
            AuthorizationServiceUtil.clearSubjectCacheForUser(membership);
            AuthOpssLogger.LOGGER.log(Level.SEVERE,"ARM Id for audit ="+arm.getRoleMembershipId());
            AuditHandler.audit(null, arm, AuditHandler.Action.CREATE);
            return arm;
        }
        return null;
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#removeAdminRoleMembership(oracle.iam.platform.authopss.vo.AdminRoleMembership)
     */
    public boolean removeAdminRoleMembership(final AdminRoleMembership membership) {
        log("removeAdminRoleMembership", membership);

        // Needs DELETE_ADMIN on the membership's organization, plus the user and admin-role
        // actions derived from it; any denial throws.
        if (hasAccess(membership, OrganizationActions.DELETE_ADMIN)) {
            OIMTransactionManager txManager = Platform.getOIMTransactionManager();
            txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

            Boolean isDeleteSuccessful =
             txManager.execute(new OIMTransactionCallback<Boolean>() {
                 public Boolean process(TransactionStatus txStatus) throws Throwable {
                     try {
                         Session session = Platform.getToplinkSession();
                         UnitOfWork work = getUnitOfWork(session);
                         ExpressionBuilder builder = new ExpressionBuilder();
                         // Rows are matched only by membership id. When no row has that id the
                         // callback returns false, and afterwards only the cache clear runs before
                         // false is returned.
                         Expression whereExpression =
                             builder.get("roleMembershipId").equal(membership.getRoleMembershipId());
                         List<AdminRoleMembership> dbObjects =
                             (List<AdminRoleMembership>)work.readAllObjects(AdminRoleMembershipWithoutHierarchy.class,
                                                                            whereExpression);
                         if (dbObjects == null || dbObjects.isEmpty()) {
                             return Boolean.FALSE;
                         }
                         work.deleteAllObjects(dbObjects);

                         if (dbObjects != null && !dbObjects.isEmpty()) {
                             for (AdminRoleMembership arm : dbObjects) {
                                 AuditHandler.audit(txStatus, arm, AuditHandler.Action.DELETE);
                             }
                         }
                         return Boolean.TRUE;
                     } catch (Exception e) {
                         txStatus.setRollbackOnly();
                         AuthOpssLogger.LOGGER.log(Level.WARNING,
                                          LRB.DEFAULT.getString("IAM-1011037", new Object[] { membership.getRoleMembershipId() }),
                                          e);
                         throw getException(LRB.DEFAULT.getString("IAM-1011049"),
                                               "IAM-1011049", null, e);
                     }
                 }
             });

            // The legacy revoke uses the caller's membership object, not the deleted row, for the
            // user and the role.
            if(isDeleteSuccessful &&AuthOpssUtils.legacyRoleHandlingRequired(membership)){
              AuthOpssUtils.revokeRole(membership.getUserId(),AuthOpssUtils.getLegacyRoleNameForNewRole(membership.getAdminRole()));
            }
            
            if (isDeleteSuccessful) {
                // Refreshes session copies for the membership id. It then asks the rule engine
                // whether the user still qualifies for this role and scope dynamically; if so, the
                // first suggested membership is added back through addAdminRoleMembership with all
                // its checks.
                refreshObjects(membership);

                // generate the dynamic membership if applicable
                RuleProcessingResult dynMemResult =
                    RuleProcessorEngine.generateDynamicMembershipIfApplicable(membership.getAdminRole(),
                                                                             membership.getUserId(),
                                                                             membership.getScopeIdAsLong());
                if (dynMemResult.getMembershipsToAdd() != null &&
                    dynMemResult.getMembershipsToAdd().size() > 0) {
                    addAdminRoleMembership(dynMemResult.getMembershipsToAdd().get(0));
                }
            }
            AuthorizationServiceUtil.clearSubjectCacheForUser(membership);

            return isDeleteSuccessful;
        }
        return false;
    }
   
    /**
     * lists all the memberships fo rgiven set of users for a given adminrole name.
     * controlParams has the values for PageSize, PageStart, SortBy column and soryOrder
     * etc
     * 
     * @param lstUserId is the set of users that this method will list the user's
     *            membership
     * @param roleName is the specific role for which roles to be listed
     * @param scopeId is the specific scope to which hierarchy to be followed
     * @param includeHierarchy boolean flag to know if the hierarchy to be included
     * @param paramsMap holds the additional params
     * @return List of AdminRoleMembership
     */
    public List<AdminRoleMembership> listUsersMembership(List<String> lstUserId,
                                                         String roleName, String scopeId,
                                                         boolean includeHierarchy,
                                                         Map<String, Object> paramsMap) {
        String mname =
            "AdminRoleServiceImpl.listUsersMembership(List<String>,String,String,boolean,Map<String,Object>)";
        AuthOpssLogger.LOGGER.log(Level.INFO, "[BEGIN]" + mname);
        AuthOpssLogger.LOGGER.log(Level.INFO,
                      "lstUserId : " + lstUserId + ", roleName : " + roleName + ", scopeId : " +
                      scopeId + ", includeHierarchy : " + includeHierarchy + ", paramsMap : " +
                      paramsMap);

        // A null scope id means no scope filter; a non-numeric one throws NumberFormatException
        // from Long.valueOf.
        Long scopeIdAsLong = (scopeId != null) ? Long.valueOf(scopeId) : null;

        List<AdminRoleMembership> lstMembers;
        // Each listed user is checked for VIEW_ADMIN_USER before all their memberships are read in
        // one batched query.
        if (null != lstUserId && !lstUserId.isEmpty()) {
            ArrayList<String> authorizedUserId = new ArrayList<String>();
            for (String userId : lstUserId) {
                if (hasAccessForUser(userId, UserActions.VIEW_ADMIN_USER)) {
                    authorizedUserId.add(userId);
                }
            }
            if (authorizedUserId.isEmpty()) {
                lstMembers = Collections.emptyList();
            } else {
                lstMembers =
                        getUsersMembership(authorizedUserId, roleName, scopeIdAsLong, includeHierarchy,
                                           paramsMap);
            }
        } else {
            //null or empty User List denotes the ALL Users case 
            lstMembers =
                    getUsersMembership(lstUserId, roleName, scopeIdAsLong, includeHierarchy, paramsMap);
        }
        AuthOpssLogger.LOGGER.log(Level.INFO, "[FINISH]" + mname);
        return lstMembers;
    }

    /**
     * lists all the memberships of a given user for a given adminrole name or all roles.
     * controlParams has the values for PageSize, PageStart, SortBy column and soryOrder
     * etc
     * 
     * @param userId is the specific user id to fetch his role details for role Name
     * @param roleName is the specific role for which roles to be listed
     * @param scopeId is the specific scope to which hierarchy to be followed
     * @param includeHierarchy boolean flag to know if the hierarchy to be included
     * @param paramsMap holds the additional params
     * @return List of AdminRoleMembership
     */
    public List<AdminRoleMembership> listUsersMembership(String userId, String roleName,
                                                         String scopeId,
                                                         boolean includeHierarchy,
                                                         Map<String, Object> paramsMap) {

        // The single-user form checks VIEW_ADMIN_USER on the user first. Its scope filter applies
        // to each membership's root scope.
        log("listUsersMembership", userId, roleName, scopeId, paramsMap);
        if (hasAccessForUser(userId, UserActions.VIEW_ADMIN_USER)) {
            Long scopeIdAsLong = (scopeId != null) ? Long.valueOf(scopeId) : null;
            return getUsersMembership(userId, roleName, scopeIdAsLong, includeHierarchy,
                                      paramsMap);
        }
        return Collections.emptyList();
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#listUsersMembership(java.lang.String, java.lang.String, java.lang.String, java.util.Map)
     */
    public List<AdminRoleMembership> listUsersMembership(String userId, String roleName,
                                                         String scopeId, 
                                                         Map<String, Object> paramsMap) {
        // Unlike the other listing methods, this one always reads the hierarchical
        // AdminRoleMembership view, and it filters on scopeIdAsLong rather than on
        // rootScopeIdAsLong.
        log("listUsersMembershipExpanded", userId, roleName, scopeId, paramsMap);
        if (hasAccessForUser(userId, UserActions.VIEW_ADMIN_USER)) {
            Long scopeIdAsLong = (scopeId != null) ? Long.valueOf(scopeId) : null;

            Session session = Platform.getToplinkSession();
            ExpressionBuilder builder = new ExpressionBuilder();
            Expression whereExpression = builder.get("userId").equal(userId);
            if (roleName != null) {
                whereExpression =
                        whereExpression.and(builder.get("adminRole").get("roleName").equal(roleName));
            }
            if (scopeIdAsLong != null) {
                 whereExpression =
                         whereExpression.and(builder.get("scopeIdAsLong").equal(scopeIdAsLong));
             }  
            ReadAllQuery query = new ReadAllQuery(AdminRoleMembership.class, whereExpression);

            // Applies the extra control parameters in paramsMap to the query before it runs.
            query = AuthOpssUtils.massageQueryWithAdditionalParams(query, paramsMap);
            List<AdminRoleMembership> adminRoleMembershipList =
                (List<AdminRoleMembership>)session.executeQuery(query);
            
            // Loads each role's rule scopes before the list is returned.
            adminRoleMembershipList = fetchMemRuleScope(adminRoleMembershipList);

            return adminRoleMembershipList;
        }
        return Collections.emptyList();
    }
    
      /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#listUsersMembershipInternal(java.lang.String, java.lang.String, java.lang.String, boolean)
     * Lists the memberships without an authorization check, using the membership cache.
     */         
    public List<AdminRoleMembership> listUsersMembershipInternal(String userId, String roleName,
                                                               String scopeId,boolean includeHierarchy) {
        
        // No authorization check is made here. Results are cached per user, role, scope and
        // hierarchy flag through AuthorizationServiceUtil, and a cached value is returned as is.
        // The cache key uses the scope string, while the query uses its numeric form.
        Long scopeIdAsLong = (scopeId != null) ? Long.valueOf(scopeId) : null;                                                            
        Object cachedData =
            AuthorizationServiceUtil.getFromCache(userId, roleName, scopeId,
                                                  includeHierarchy);
        if (cachedData != null) {
            return (List<AdminRoleMembership>)cachedData;
        }

        List<AdminRoleMembership> memberships =
                getUsersMembership(userId, roleName, scopeIdAsLong,
                                   includeHierarchy,null);
        AuthorizationServiceUtil.putInCache(userId, roleName, scopeId,
                                            includeHierarchy, memberships);
        return memberships;    
        }
    /**
     * returns the users membership in case of multiple users passed as parameters in a
     * only one db hit
     * 
     * @param lstUserId the user ids to fetch the role details for
     * @param roleName is the specific role for which roles to be listed
     * @param scopeId is the specific scope to which hierarchy to be followed
     * @param includeHierarchy boolean flag to know if the hierarchy to be included
     * @param paramsMap holds the additional params
     * @return List of AdminRoleMembership
     */
    @SuppressWarnings("unchecked")
    private List<AdminRoleMembership> getUsersMembership(List<String> lstUserId,
                                                         String roleName, Long scopeId,
                                                         boolean includeHierarchy,
                                                         Map<String, Object> paramsMap) {
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression whereExpression = null;
        // The ids are split into IN lists of at most 1000, joined by OR. For example, 2500 ids
        // give (2500+999)/1000 = 3 batches covering 0-999, 1000-1999 and 2000-2499. A null or
        // empty list adds no user condition, so every user matches.
        if (null != lstUserId && !lstUserId.isEmpty()) {
            //Oracle DB doesn't allow more than 1000 literal in 'in' condition
            int totBatch = (lstUserId.size() + 999) / 1000;
            for (int i = 0; i < totBatch; i++) {
                int sindex = i * 1000;
                int eindex = (i + 1 == totBatch) ? lstUserId.size() : sindex + 1000;
                if (null == whereExpression) {
                    whereExpression = builder.get("userId").in(lstUserId.subList(sindex, eindex));
                } else {
                    whereExpression =
                            whereExpression.or(builder.get("userId").in(lstUserId.subList(sindex, eindex)));
                }
            }
        }
        if (roleName != null) {
            Expression expRoleName =
                builder.get("adminRole").get("roleName").equal(roleName);
            if (null == whereExpression) {
                whereExpression = expRoleName;
            } else {
                whereExpression = whereExpression.and(expRoleName);
            }
        }
        // The scope filter applies to the root scope of each membership.
        if (scopeId != null) {
            Expression expScopeId =
                builder.get("rootScopeIdAsLong").equal(scopeId);
            if (null == whereExpression) {
                whereExpression = expScopeId;
            } else {
                whereExpression = whereExpression.and(expScopeId);
            }
        }
        ReadAllQuery query;
        // includeHierarchy reads the hierarchical view. Otherwise the flat view is read, and only
        // that path honours the ARMType filter.
        if (includeHierarchy) {
            query =
                    new ReadAllQuery(AdminRoleMembership.class, whereExpression);
        } else {
            if (paramsMap != null) {
                Object memType = paramsMap.get("ARMType");
                // ARMType STATIC keeps rows with ruleBased false, DYNAMIC keeps rows with
                // ruleBased true, and any other value adds nothing. The condition is and-ed onto
                // whereExpression, so at least one of users, role or scope must have been given.
                if (memType != null && memType instanceof MEMBERSHIP_TYPE) {
                    if (((MEMBERSHIP_TYPE)memType) == MEMBERSHIP_TYPE.STATIC) {
                        whereExpression = whereExpression.and(builder.get("ruleBased").equal(false));
                    } else if (((MEMBERSHIP_TYPE)memType) == MEMBERSHIP_TYPE.DYNAMIC) {
                        whereExpression = whereExpression.and(builder.get("ruleBased").equal(true));
                    }
                }
            }
            query =
                    new ReadAllQuery(AdminRoleMembershipWithoutHierarchy.class, whereExpression);
        }
        query = AuthOpssUtils.massageQueryWithAdditionalParams(query, paramsMap);
        List<AdminRoleMembership> adminRoleMembershipList = (List<AdminRoleMembership>)session.executeQuery(query);
        adminRoleMembershipList = fetchMemRuleScope(adminRoleMembershipList);
        return adminRoleMembershipList;
    }
    
    /**
     * method will really do the db trip to fetch the list of users for a given
     * adminrole.
     * 
     * @param userId is the specific user id to fetch his role details for role Name
     * @param roleName is the specific role for which roles to be listed
     * @param scopeId is the specific scope to which hierarchy to be followed
     * @param includeHierarchy boolean flag to know if the hierarchy to be included
     * @param paramsMap holds the additional params
     * @return List of AdminRoleMembership
     */
    @SuppressWarnings("unchecked")
    private List<AdminRoleMembership> getUsersMembership(String userId, String roleName,
                                                         Long scopeId,
                                                         boolean includeHierarchy,
                                                         Map<String, Object> paramsMap) {

        // Same as the list form, for a single user and without the ARMType filter.
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression whereExpression = builder.get("userId").equal(userId);
        if (roleName != null) {
            whereExpression =
                    whereExpression.and(builder.get("adminRole").get("roleName").equal(roleName));
        }
        if (scopeId != null) {
           whereExpression =
                   whereExpression.and(builder.get("rootScopeIdAsLong").equal(scopeId));
       }
        ReadAllQuery query = null;
        if (includeHierarchy) {
            query =
                new ReadAllQuery(AdminRoleMembership.class, whereExpression);
        } else {
            query =
                new ReadAllQuery(AdminRoleMembershipWithoutHierarchy.class,
                                 whereExpression);

        }

        query = AuthOpssUtils.massageQueryWithAdditionalParams(query, paramsMap);


        List<AdminRoleMembership> adminRoleMembershipList =
         (List<AdminRoleMembership>)session.executeQuery(query);

        adminRoleMembershipList = fetchMemRuleScope(adminRoleMembershipList);

        return adminRoleMembershipList;
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#listMembershipsInScope(java.lang.String, java.lang.String, boolean, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public List<AdminRoleMembership> listMembershipsInScope(String scopeId,
                                                            String roleName,
                                                            boolean includeHierarchy,
                                                            Map<String, Object> paramsMap) {
        log("listMembershipsInScope", null, roleName, scopeId, null);

        // When authorization applies, VIEW_ADMIN on the scope organization is required or
        // searchAccessForOrg throws. A granted result may carry an organization-scope obligation
        // whose values limit the root scopes further.
        AuthorizationResult result =
            searchAccessForOrg(scopeId, OrganizationActions.VIEW_ADMIN);
        List<String> validOrgIds = null;
        if (result != null) {
            ScopeObligation scopeObligation =
                result.getObligation(Obligations.ORGANIZATION_SCOPE.getId());
            validOrgIds = (scopeObligation != null) ? scopeObligation.getValues() : null;
        }

        Long scopeIdAsLong = (scopeId != null) ? Long.valueOf(scopeId) : null;

        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression whereExpression =
            builder.get("rootScopeIdAsLong").equal(scopeIdAsLong);

        // The root scope must equal the given scope and also lie in the permitted list, so a scope
        // outside the obligation yields no rows.
        if (validOrgIds != null && !validOrgIds.isEmpty()) {
            whereExpression =
                    whereExpression.and(builder.get("rootScopeIdAsLong").in(validOrgIds));
        }

        if (roleName != null) {
            whereExpression =
                    whereExpression.and(builder.get("adminRole").get("roleName").equal(roleName));
        }

        ReadAllQuery query = null;
        if (includeHierarchy) {
            query =
                new ReadAllQuery(AdminRoleMembership.class, whereExpression);
        } else {
            query =
                new ReadAllQuery(AdminRoleMembershipWithoutHierarchy.class,
                                 whereExpression);
        }

        query = AuthOpssUtils.massageQueryWithAdditionalParams(query, paramsMap);
        List<AdminRoleMembership> adminRoleMembershipList =
         (List<AdminRoleMembership>)session.executeQuery(query);

        adminRoleMembershipList = fetchMemRuleScope(adminRoleMembershipList);

        return adminRoleMembershipList;
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#updateRoleMemberships(oracle.iam.platform.authopss.vo.AdminRoleMembership)
     */
    public boolean updateRoleMemberships(final AdminRoleMembership roleMembership) {
        log("updateRoleMemberships", roleMembership);

        // A null membership returns false before any authorization check.
        if (roleMembership == null) {
            return false;
        }
        // All three grants are required: the derived user action, MODIFY_ADMIN on the
        // organization, and the derived admin-role action.
        if (hasAccess(roleMembership, OrganizationActions.MODIFY_ADMIN)) {

            OIMTransactionManager txManager = Platform.getOIMTransactionManager();
            txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

            Boolean isUpdated =
             txManager.execute(new OIMTransactionCallback<Boolean>() {
                 public Boolean process(TransactionStatus txStatus) throws Throwable {
                     try {

                         Session session = Platform.getToplinkSession();
                         UnitOfWork work = getUnitOfWork(session);
                         ExpressionBuilder builder = new ExpressionBuilder();

                         Expression whereExpression =
                             builder.get("roleMembershipId").equal(roleMembership.getRoleMembershipId());
                         // Reads the stored row as a working clone in the unit of work; changes
                         // made to it are written when the transaction commits.
                         AdminRoleMembershipWithoutHierarchy clonedEntity =
                             (AdminRoleMembershipWithoutHierarchy)work.readObject(AdminRoleMembershipWithoutHierarchy.class,
                                                                                  whereExpression);

                         if (clonedEntity == null) {
                             AuthOpssLogger.LOGGER.log(Level.WARNING,
                                              LRB.DEFAULT.getString("IAM-1011038", new Object[] { roleMembership.getAdminRoleId() }));
                             throw getException(LRB.DEFAULT.getString("IAM-1011050"),
                                                   "IAM-1011050", null, null);
                         }
                         // Overwrites role, scope, root scope, user and hierarchy flag from the
                         // caller's object. ruleBased is forced to false, and the stored
                         // membership id is kept.
                         copyData(roleMembership, clonedEntity,false);

                         // The referenced role is registered as an existing object so the clone
                         // points at the unit of work's copy of the role.
                         AdminRole clonedAdminRole =
                             (AdminRole)work.registerExistingObject(clonedEntity.getAdminRole());
                         clonedEntity.setAdminRole(clonedAdminRole);
                         AuditHandler.audit(txStatus, clonedEntity,
                                             AuditHandler.Action.UPDATE);
                     } catch (Exception e) {
                         txStatus.setRollbackOnly();
                         AuthOpssLogger.LOGGER.log(Level.SEVERE,
                                          LRB.DEFAULT.getString("IAM-1011039", new Object[] { roleMembership.getAdminRoleId() }),
                                          e);
                         throw getException(LRB.DEFAULT.getString("IAM-1011051"),
                                               "IAM-1011051", null, e);
                     }
                     return Boolean.TRUE;
                 }
             });

            // Runs after the commit so that session copies show the update; the user's subject
            // cache is then cleared.
            refreshObjects(roleMembership);
            AuthorizationServiceUtil.clearSubjectCacheForUser(roleMembership);
            return isUpdated;
        }

        return false;
    }

    /**
     * Gets the list of admin memberships for a given user and a list of role-names.
     * 
     * @param userId The user-id.
     * @param roleNames The list of admin role names.
     * @return the list of admin role membership objects.
     */
    @SuppressWarnings("unchecked")
    public List<AdminRoleMembership> listMembershipsForUserByRoleName(String userId,
                                                                      List<String> roleNames) {
        log("listMembershipsForUserByRoleName", userId, roleNames);

        if (hasAccessForUser(userId, UserActions.VIEW_ADMIN_USER)) {
            Session session = Platform.getToplinkSession();
            ExpressionBuilder builder = new ExpressionBuilder();
            // Reads the flat memberships of the user whose role name is any of roleNames, using
            // one IN over the names.
            Expression whereExpression =
                builder.get("userId").equal(userId).and(builder.get("adminRole").get("roleName").

                                                             in(roleNames));
            ReadAllQuery query =
                new ReadAllQuery(AdminRoleMembershipWithoutHierarchy.class, whereExpression);

            List<AdminRoleMembership> adminRoleMembershipList =
             (List<AdminRoleMembership>)session.executeQuery(query);
            adminRoleMembershipList = fetchMemRuleScope(adminRoleMembershipList);
            return adminRoleMembershipList;
        }
        return Collections.emptyList();
    }

    /**
     * Copies data from one AdminRoleMembership to AdminRoleMemberShipWithoutHierarchy
     * Object.
     * 
     * @param srcEntity The User Entity to be copied from.
     * @param destEntity the User entity to be copied to.
     * @return the copied user Entity.
     */
    private AdminRoleMembershipWithoutHierarchy copyData(AdminRoleMembership srcEntity,
                                        AdminRoleMembershipWithoutHierarchy destEntity, boolean copyOnlyWhenBaseType) {
        // With copyOnlyWhenBaseType set, an object that is already the flat type is returned
        // itself. Otherwise the fields are copied into destEntity, or into a new flat object when
        // destEntity is null.
        if(copyOnlyWhenBaseType && (srcEntity instanceof AdminRoleMembershipWithoutHierarchy)) {
            return (AdminRoleMembershipWithoutHierarchy)srcEntity;
        }
        if (destEntity == null) {
            destEntity = new AdminRoleMembershipWithoutHierarchy();
        }

        // A membership id already on the destination is kept; the source id only fills a blank
        // one.
        if (destEntity.getRoleMembershipId() == null) {
            destEntity.setRoleMembershipId(srcEntity.getRoleMembershipId());
        }
        destEntity.setAdminRole(srcEntity.getAdminRole());
        destEntity.setScopeId(srcEntity.getScopeId());
        destEntity.setRootScopeId(srcEntity.getRootScopeId());
        destEntity.setUserId(srcEntity.getUserId());
        destEntity.setHierarchicalScope(srcEntity.isHierarchicalScope());
        // Every copy is stored as static, whatever the source's ruleBased flag.
        destEntity.setRuleBased(false);
        return destEntity;

    }

    /**
     * Copies data from one Admin Role to another AdminRole Object.
     * 
     * @param srcEntity The AdminRole Entity to be copied from.
     * @param destEntity The AdminRole entity to be copied to.
     * @return the copied user AdminRole.
     */
    private AdminRole copyData(AdminRole srcEntity, AdminRole destEntity) {

        if (destEntity == null) {
            destEntity = new AdminRole();
        }
        // Identity, display data, capabilities and scoping are copied only when the destination is
        // custom, and the name is trimmed. A seeded destination keeps these and takes only the
        // rule-related fields below.
        if (destEntity.isCustom()) {
            destEntity.setRoleId(srcEntity.getRoleId());
            destEntity.setRoleName(srcEntity.getRoleName().trim());
            destEntity.setRoleDisplayName(srcEntity.getRoleDisplayName());
            destEntity.setRoleDescription(srcEntity.getRoleDescription());
            destEntity.setCapabilities(srcEntity.getCapabilities());
            destEntity.setScoped(srcEntity.isScoped());
            destEntity.setCustom(srcEntity.isCustom());

            
        }
        // The rule settings and rule scopes are copied for every role, seeded or custom.
        destEntity.setEvaluateMembershipRuleLater(srcEntity.isDelayedEvaluationSet());
        destEntity.setMembershipRule(srcEntity.getMembershipRule());
        destEntity.setMemRuleScopes(srcEntity.getMemRuleScopes());
        return destEntity;

    }

    /**
     * Reads the hierarchical rows for the membership id and reloads each from the database, so
     * that cached copies show the stored state.
     */
    private void refreshObjects(AdminRoleMembership arm) {
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();

        Expression whereExpression =
            builder.get("roleMembershipId").equal(arm.getRoleMembershipId());
        Vector<AdminRoleMembership> armWithHierarchy =
            (Vector<AdminRoleMembership>)session.readAllObjects(AdminRoleMembership.class,
                                                                whereExpression);

        for (AdminRoleMembership roleMembership : armWithHierarchy) {
            session.refreshObject(roleMembership);
        }
    }

    /**
     * Reloads every hierarchical membership of the role and clears each member's cached subject.
     */
    private void refreshObjects(AdminRole adminRole) {
        Session session = Platform.getToplinkSession();
        ExpressionBuilder builder = new ExpressionBuilder();

        Expression whereExpression =
            builder.get("adminRole").get("roleId").equal(adminRole.getRoleId());

        @SuppressWarnings("unchecked")
        Vector<AdminRoleMembership> armWithHierarchy =
         (Vector<AdminRoleMembership>)session.readAllObjects(AdminRoleMembership.class,
                                                             whereExpression);

        for (AdminRoleMembership roleMembership : armWithHierarchy) {
            session.refreshObject(roleMembership);
            AuthorizationServiceUtil.clearSubjectCacheForUser(roleMembership);
        }

        // Then reloads the role itself by id.
        builder = new ExpressionBuilder();
        whereExpression =
                builder.get("roleId").equal(adminRole.getRoleId());
        @SuppressWarnings("unchecked")
        Vector<AdminRole> adminRoles =
         (Vector<AdminRole>)session.readAllObjects(AdminRole.class, whereExpression);

        for (AdminRole role : adminRoles) {
            session.refreshObject(role);
        }

    }


    /**
     * Gets admin roles for a given user.
     * 
     * @param userId The user-id.
     * @param paramsMap Additional params for filtering.
     * @return The list of admin-roles.
     */
    @SuppressWarnings("unchecked")
    public List<AdminRole> getAdminRolesForUser(String userId, Map<String, Object> paramsMap) {
         // The caller needs VIEW_ADMIN_USER on the target user; a denial is thrown as IAM-1011026.
         if (isAuthorizationRequired()) {
             String loggedUserKey =
                 (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
             AuthorizationService m_authOpssService =
                 Platform.getService(AuthorizationService.class);
             AuthorizationResult authzResult =
                 m_authOpssService.hasAccess(loggedUserKey, Resources.USER, userId,
                                             UserActions.VIEW_ADMIN_USER);
             if (!authzResult.isAllowed()) {
                 AuthOpssLogger.LOGGER.log(Level.WARNING,
                               LRB.DEFAULT.getString("IAM-1011026",new Object[] {AuthOpssUtils.getCurrentUser(),
                                                      UserActions.VIEW_ADMIN_USER.getId(),
                                                      Resources.USER.getId(), userId }));
                 Serializable[] errParams =
                  { AuthOpssUtils.getCurrentUser(), UserActions.VIEW_ADMIN_USER.getId(),
                    Resources.USER.getId(), userId };
                 throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                  new Object[] { AuthOpssUtils.getCurrentUser(), UserActions.VIEW_ADMIN_USER.getId(),
                                 Resources.USER.getId(), userId }), errParams, null);
             }
         }
         Session session = Platform.getToplinkSession();
         // The query text comes from CustomQueryHelper with tokens replaced from paramsMap. Its
         // arguments, the user id among them, come from getArgsForAdminRolesQuery, so both token
         // and argument order are defined there.
         Map<String, String> paramsToBeReplacedMap =
             AuthOpssUtils.getSqlParamsToBeReplaced(paramsMap);
         ReadAllQuery query =
             CustomQueryHelper.GET_ADMIN_ROLES_FOR_USER.getQuery(paramsToBeReplacedMap);
         List args = AuthOpssUtils.getArgsForAdminRolesQuery(paramsMap, userId);
       
         List<AdminRole> adminRoles = (List<AdminRole>)session.executeQuery(query, args);
         return adminRoles;
       }
	   /**
        *
        * Gets admin roles for a given user.
        *
        * @param userId The user-id.
        * @param paramsMap Additional params for filtering.
        * @param criteria delivers support for Search criteria
        * @return The list of admin-roles.
        */

    @SuppressWarnings("unchecked")
    public List<AdminRole> getAdminRolesForUser(String userId, Map<String, Object> paramsMap, SearchCriteria criteria) {
          // A null criterion falls back to the two-argument form, which makes the same
          // authorization check.
          if (criteria == null) {
             return getAdminRolesForUser(userId, paramsMap);
          }

          if (isAuthorizationRequired()) {
              String loggedUserKey =
                  (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
              AuthorizationService m_authOpssService =
                  Platform.getService(AuthorizationService.class);
              AuthorizationResult authzResult =
                  m_authOpssService.hasAccess(loggedUserKey, Resources.USER, userId,
                                              UserActions.VIEW_ADMIN_USER);
              if (!authzResult.isAllowed()) {
                  AuthOpssLogger.LOGGER.log(Level.WARNING,
                                LRB.DEFAULT.getString("IAM-1011026",new Object[] {AuthOpssUtils.getCurrentUser(),
                                                       UserActions.VIEW_ADMIN_USER.getId(),
                                                       Resources.USER.getId(), userId }));
                  Serializable[] errParams =
                   { AuthOpssUtils.getCurrentUser(), UserActions.VIEW_ADMIN_USER.getId(),
                     Resources.USER.getId(), userId };
                  throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                   new Object[] { AuthOpssUtils.getCurrentUser(), UserActions.VIEW_ADMIN_USER.getId(),
                                  Resources.USER.getId(), userId }), errParams, null);
              }
          }
          Session session = Platform.getToplinkSession();
          List<String> whereArgs = new ArrayList<String>();
          // The criterion's values are numbered from #param0 in a fresh list. The query helper is
          // given their count so it can declare that many extra arguments after the standard ones.
          String whereClause = buildSearchWhereClause(criteria, whereArgs);
          Map<String, String> paramsToBeReplacedMap =
              AuthOpssUtils.getSqlParamsToBeReplaced(paramsMap);
          // The criterion's clause goes into the query text under "whereClause". Its bound values
          // follow the user id and the pagination values.
          paramsToBeReplacedMap.put ("whereClause", whereClause);

          ReadAllQuery query =
              CustomQueryHelper.GET_ADMIN_ROLES_FOR_USER_WITH_WHERE_CLAUSE.getQuery(paramsToBeReplacedMap, whereArgs.size());
          List args = AuthOpssUtils.getArgsForAdminRolesQuery(paramsMap, userId);
          args.addAll(whereArgs);

          List<AdminRole> adminRoles = (List<AdminRole>)session.executeQuery(query, args);
          return adminRoles;
      }
    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#getAdminRoles(java.lang.String)
     */
    public List<AdminRole> getAdminRoles(String scopeId) {
        log("getAdminRoles", null, null, scopeId, null);

        // The top organization id sees every role, and any other organization sees only scoped
        // roles. A null or non-numeric id makes Long.valueOf throw.
        if (AuthOpssUtils.areEqual(AuthOpssUtils.getTopOrgId(), Long.valueOf(scopeId),
                                   false)) {
            return getAdminRoles();
        }

        return getScopedAdminRoles();
    }

    /**
     * Validates the AdminRoleMembership object for basic sanity.
     * 
     * @param membership 
     * 
     */
    private boolean validate(AdminRoleMembership membership) {
        // Returns true or throws; it never returns false. A null membership fails with
        // IAM-1011040.
        if (membership == null) {

            throw getException(LRB.DEFAULT.getString("IAM-1011040"), "IAM-1011040", null,null);
        }

        // The membership's organization must be ACTIVE, compared case-insensitively; otherwise
        // IAM-1011029 names the organization and its status.
        String orgStatus = AuthOpssUtils.getOrgStatus(membership.getScopeId());

        if (!IExternalEntity.Status.ACTIVE.toString().equalsIgnoreCase(orgStatus)) {
            String orgName = AuthOpssUtils.getOrgName(membership.getScopeId());
            String errMsg =
                LRB.DEFAULT.getString("IAM-1011029", new Object[] { orgName, orgStatus });
            AuthOpssLogger.LOGGER.log(Level.WARNING,
                          errMsg + "AdminRoleMembership=" + membership);
            throw getException(errMsg, "IAM-1011029", new Serializable[] { orgName, orgStatus },
                                  null);
        }


        // The role is loaded through getAdminRoleForID, so search and its VIEW_SEARCH check run
        // here as well. An unknown role id fails with IAM-1011062.
        AdminRole adminRole =
                getAdminRoleForID(String.valueOf(membership.getAdminRoleId()));
        if (adminRole == null) {
            throw getException(LRB.DEFAULT.getString("IAM-1011062"), "IAM-1011062",null,null);
        }
        // A role that is not scoped may only be granted at the top organization; any other scope
        // fails with IAM-1011041.
        if (!adminRole.isScoped()) {
            //GLOBAL Role
            Long topOrgId = AuthOpssUtils.getTopOrgId();
            if (!AuthOpssUtils.areEqual(topOrgId, membership.getScopeIdAsLong(),
                                        false)) {

                String orgName = AuthOpssUtils.getOrgName(membership.getScopeId());
                String errMsg =
                    LRB.DEFAULT.getString("IAM-1011041", new Object[] { adminRole.getRoleDisplayName(), orgName });
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              errMsg + "AdminRoleMembership=" + membership);

                throw getException(errMsg, "IAM-1011041", new Serializable[]{adminRole.getRoleDisplayName(),orgName},
                                   null);
            }
        }
        return true;
    }

    /**
     * Like hasAccess, except that either the user action on the member or the organization action
     * on the scope is enough. Only when both are denied does it throw, reporting the user action.
     * The admin-role action on the role id is always required. Returns true or throws.
     */
    private boolean hasPartialAccess(AdminRoleMembership arm, Actions action) {
        if (isAuthorizationRequired()) {
            // The beneficiary chain derives the user action from the organization action, and the
            // admin-role action from that user action.
            Actions userAction = AuthorizationServiceUtil.getBeneficiaryAction(action);
            Actions adminRoleAction = AuthorizationServiceUtil.getBeneficiaryAction(userAction);

            String subjectId =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            final AuthorizationService auth =
                Platform.getService(AuthorizationService.class);
            AuthorizationResult checkResult =
                    auth.hasAccess(subjectId, Resources.USER, arm.getUserId(), userAction);

            if (!checkResult.isAllowed()) {
                checkResult =
                        auth.hasAccess(subjectId, Resources.ORGANIZATION, arm.getScopeId(),
                                       action);
                if (!checkResult.isAllowed()) {
                    AuthOpssLogger.LOGGER.log(Level.WARNING,
                                  LRB.DEFAULT.getString("IAM-1011026",
                                  new Object[] { AuthOpssUtils.getCurrentUser(), userAction.getId(),
                                                 Resources.USER.getId(), arm.getUserId() }));

                    Serializable[] errParams =
                                      { AuthOpssUtils.getCurrentUser(), userAction.getId(),
                                        Resources.USER.getId(),
                                        AuthOpssUtils.getUserName(arm.getUserId()) };
                    throw new AccessDeniedException("IAM-1011026",
                                                LRB.DEFAULT.getString("IAM-1011026",
                                                 new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                userAction.getId(),
                                                                Resources.USER.getId(),
                                                                AuthOpssUtils.getUserName(arm.getUserId()) }),
                                                                                errParams, null);

                }
            }
            // The admin-role check is made whichever of the two grants above succeeded.
            checkResult =
                    auth.hasAccess(subjectId, Resources.ADMIN_ROLES, arm.getAdminRoleId().toString(), adminRoleAction);
            if (!checkResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                              new Object[] { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                                             Resources.ADMIN_ROLES.getId(), arm.getAdminRoleId().toString() }));

                Serializable[] errParams =
                                  { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                                    Resources.ADMIN_ROLES.getId(), arm.getAdminRoleName().toString() };
                throw new AccessDeniedException("IAM-1011026",
                                            LRB.DEFAULT.getString("IAM-1011026",
                                             new Object[] { AuthOpssUtils.getCurrentUser(),
                                                            adminRoleAction.getId(),
                                                            Resources.ADMIN_ROLES.getId(),
                                                            arm.getAdminRoleName() }), errParams,
                                                                            null);

            }
        }
        return true;
    }

    /**
     * Requires all three grants in order: the user action on the member, the given action on the
     * membership's organization, and the admin-role action on the role id. The first denial throws
     * AccessDeniedException with names resolved for the message. Returns true or throws.
     */
    private boolean hasAccess(AdminRoleMembership arm, Actions action) {
        if (isAuthorizationRequired()) {
            Actions userAction = AuthorizationServiceUtil.getBeneficiaryAction(action);
            Actions adminRoleAction = AuthorizationServiceUtil.getBeneficiaryAction(userAction);

            String subjectId =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            final AuthorizationService auth =
                Platform.getService(AuthorizationService.class);
            AuthorizationResult checkResult =
                    auth.hasAccess(subjectId, Resources.USER, arm.getUserId(), userAction);

            if (!checkResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                              new Object[] { AuthOpssUtils.getCurrentUser(), userAction.getId(),
                                             Resources.USER.getId(), arm.getUserId() }));

                Serializable[] errParams =
                                  { AuthOpssUtils.getCurrentUser(), userAction.getId(),
                                    Resources.USER.getId(),
                                    AuthOpssUtils.getUserName(arm.getUserId()) };
                throw new AccessDeniedException("IAM-1011026",
                                            LRB.DEFAULT.getString("IAM-1011026",
                                             new Object[] { AuthOpssUtils.getCurrentUser(),
                                                            userAction.getId(),
                                                            Resources.USER.getId(),
                                                            AuthOpssUtils.getUserName(arm.getUserId()) }),
                                                                            errParams, null);

            }
            // The organization check uses the action as passed, while the user and admin-role
            // checks use actions derived from it.
            checkResult =
                    auth.hasAccess(subjectId, Resources.ORGANIZATION, arm.getScopeId(), action);

            if (!checkResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                              new Object[] { AuthOpssUtils.getCurrentUser(), action.getId(),
                                             Resources.ORGANIZATION.getId(), arm.getScopeId() }));

                Serializable[] errParams =
                                  { AuthOpssUtils.getCurrentUser(), action.getId(),
                                    Resources.ORGANIZATION.getId(),
                                    AuthOpssUtils.getOrgName(arm.getScopeId()) };
                throw new AccessDeniedException("IAM-1011026",
                                            LRB.DEFAULT.getString("IAM-1011026",
                                             new Object[] { AuthOpssUtils.getCurrentUser(),
                                                            action.getId(),
                                                            Resources.ORGANIZATION.getId(),
                                                            AuthOpssUtils.getOrgName(arm.getScopeId()) }),
                                                                errParams,
                                                                    null);
            }
            checkResult =
                    auth.hasAccess(subjectId, Resources.ADMIN_ROLES, arm.getAdminRoleId().toString(), adminRoleAction);
            if (!checkResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                              new Object[] { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                                             Resources.ADMIN_ROLES.getId(), arm.getAdminRoleId().toString() }));

                Serializable[] errParams =
                                  { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                                    Resources.ADMIN_ROLES.getId(), arm.getAdminRoleName().toString() };
                throw new AccessDeniedException("IAM-1011026",
                                            LRB.DEFAULT.getString("IAM-1011026",
                                             new Object[] { AuthOpssUtils.getCurrentUser(),
                                                            adminRoleAction.getId(),
                                                            Resources.ADMIN_ROLES.getId(),
                                                            arm.getAdminRoleName() }), errParams,
                                                                            null);

            }
        }
        return true;
    }

    private boolean validateAndCheckAuthzInBulk(List<? extends AdminRoleMembership> armList,
                                                Actions action) {
        // With authorization off, the memberships are not validated either, because the validation
        // loop sits after this return.
        if (!isAuthorizationRequired()) {
            return true;
        }
        // validate throws on the first bad membership. Organization ids are de-duplicated so that
        // the bulk check asks once per organization: five memberships across two organizations
        // give one call with two keys.
        Set<String> orgKeySet = new HashSet<String>();
        for (AdminRoleMembership arm : armList) {
            validate(arm);
            orgKeySet.add(arm.getScopeId());
        }
        List<String> orgKeys = new ArrayList<String>();
        for (String orgKey : orgKeySet) {
            orgKeys.add(orgKey);
        }
        String subjectId =
            (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
        AuthorizationService auth =
            Platform.getService(AuthorizationService.class);

        AuthorizationResult orgAuthzResult =
            auth.bulkHasAccess(subjectId, Resources.ORGANIZATION, orgKeys, action);
        // If the bulk check denies, the whole batch fails with IAM-1011043, which lists the names
        // of all the organizations involved.
        if (orgAuthzResult.isAllowed()) {
            return true;
        } else {
            AuthOpssLogger.LOGGER.log(Level.WARNING,
                          LRB.DEFAULT.getString("IAM-1011043", new Object[] { subjectId, action.getId(),
                          orgKeySet.toString() }));
            Set<String> orgNames = AuthOpssUtils.getOrgNames(orgKeys);

            throw getException(LRB.DEFAULT.getString("IAM-1011043",
                                                  new Object[] { AuthOpssUtils.getCurrentUser(),action.getId(),
                                                                 orgNames.toString() }), "IAM-1011043",
                                  new Serializable[] { AuthOpssUtils.getCurrentUser(),action.getId(),orgNames.toString() },
                                  null);

        }
    }

    /**
     * Returns null when authorization is off and the granted result otherwise. A denial logs and
     * throws IAM-1011042 instead of returning.
     */
    private AuthorizationResult searchAccessForUser(String userId, Actions action) {
        if (!isAuthorizationRequired()) {
            return null;
        }
        String subjectId =
            (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
        AuthorizationService auth =
            Platform.getService(AuthorizationService.class);

        AuthorizationResult result =
            auth.hasAccess(subjectId, Resources.USER, userId, action);
        if (result.isAllowed()) {
            return result;
        } else { 
            String errMsg =
                LRB.DEFAULT.getString("IAM-1011042", new Object[] { subjectId, action.getId() });
            AuthOpssLogger.LOGGER.log(Level.WARNING,
                          errMsg + " .userId =" + userId);

            throw getException(errMsg, "IAM-1011042", new Serializable[]{AuthOpssUtils.getCurrentUser(), action.getId() },
                                  null);
        }
    }

    /**
     * Same contract as searchAccessForUser but on an organization; callers read obligations from
     * the granted result.
     */
    private AuthorizationResult searchAccessForOrg(String orgId, Actions action) {
        if (!isAuthorizationRequired()) {
            return null;
        }
        String subjectId =
            (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
        AuthorizationService auth =
            Platform.getService(AuthorizationService.class);

        AuthorizationResult result =
            auth.hasAccess(subjectId, Resources.ORGANIZATION, orgId, action);
        if (result.isAllowed()) {
            return result;
        } else {
            String errMsg =
                LRB.DEFAULT.getString("IAM-1011042", new Object[] { subjectId, action.getId() });
            AuthOpssLogger.LOGGER.log(Level.WARNING,
                          errMsg + " .orgId =" + orgId);

            throw getException(errMsg, "IAM-1011042", new Serializable[]{AuthOpssUtils.getCurrentUser(), action.getId()},
                                  null);
        }
    }

    /**
     * True when authorization is off. Otherwise searchAccessForUser is consulted, which returns
     * only granted results and throws for a denial.
     */
    private boolean hasAccessForUser(String userId, Actions action) {
        if (!isAuthorizationRequired()) {
            return true;
        }
        AuthorizationResult result = searchAccessForUser(userId, action);
        return result.isAllowed();
    }

    private static void log(String methodName, AdminRoleMembership arm) {
        if (AuthOpssLogger.LOGGER.isLoggable(Level.FINE)) {
            AuthOpssLogger.LOGGER.log(Level.FINE,
                          methodName + ":: -> AdminRoleMembership :" +
                          arm);
        }
    }

    private static void log(String methodName, String userId, String roleName,
                            String scopeId, Map<String, Object> paramsMap) {
        if (AuthOpssLogger.LOGGER.isLoggable(Level.FINE)) {
            AuthOpssLogger.LOGGER.log(Level.FINE,
                          methodName + ":: -> userId :" + userId + ", roleName :" + roleName + ", scopeId:" +
                          scopeId + ", additional params :" + paramsMap);
            // The FINEST call-trace entry is only reached once FINE is enabled, and the logger
            // writes it only if FINEST is accepted too.
            AuthOpssLogger.LOGGER.log(Level.FINEST,
                          methodName + ":: Call trace -> " +
                          new StackTraceFilter().getFilteredStackTrace());
        }
    }

    private static void log(String methodName, String userId, List<String> roleNames) {
        if (AuthOpssLogger.LOGGER.isLoggable(Level.FINE)) {
            AuthOpssLogger.LOGGER.log(Level.FINE,
                          methodName + ":: -> userId :" + userId + ", roleNames :" + roleNames);

        }
    }


    /**
     * Fixed to true here, so every authorization branch in this class runs. The false-case paths
     * only matter if a subclass overrides this.
     */
    public boolean isAuthorizationRequired() {
        return true;
    }


    /**
     * createds a SUPER runtime exception
     * 
     * @param errMsg The error message
     * @param errCode The error code
     * @param params The params
     * @param th
     * @return new SuperRuntimeException
     */
    private SuperRuntimeException getException(String errMsg, String errCode,
                                               Serializable[] params, Throwable th) {
        // The cause may be null; error data is attached only when params are given.
        SuperRuntimeException sre =
            new SuperRuntimeException(errMsg, th);

        sre.setErrorCode(errCode);

        if (params != null) {
            sre.setErrorData(params);
        }
        return sre;
    }

    /**
     * Validates an admin role before it is created or modified.
     * 
     * @param compAdminRole The admin role to validate.
     * @param isModify True when an existing role is being modified.
     * @return False if a role with the same name already exists (create) or the role to
     *         modify is not found (modify), true otherwise.
     */

    private boolean validateAdminRole(AdminRoleVO compAdminRole,boolean isModify){
        // Checks run in order, and each throws on failure. A name must be present and, once
        // trimmed, contain letters only. Custom capabilities must target fine-grained resources.
        // Static users need rule scopes. On modify, the role must exist and a global role may use
        // top-organization scopes only. The transactional lookup at the end returns false instead,
        // for a duplicate name on create, for no match on modify, or when the lookup fails.
        List<Capability> adminRoleCapabilities = compAdminRole.getAdminRoleCapabilities();
        String roleName =
            compAdminRole.getAdminRole().getRoleName();
        if(roleName==null){
          String errMsg =
              LRB.DEFAULT.getString("IAM-1011065", new Object[] { roleName });
          throw getException(errMsg, "IAM-1011065",
                           new Serializable[] { roleName }, null);

        }
        // The trimmed name is written back into the caller's role object before the remaining
        // checks run.
        roleName = roleName.trim();
        compAdminRole.getAdminRole().setRoleName(
               roleName);
        // For example "Help Desk" and "Admin2" are refused with IAM-1011064, while "HelpDesk"
        // passes.
        boolean hasSpecialChar = nonLetterPattern.matcher(roleName).find();
        if (hasSpecialChar) {
            String errMsg =
                LRB.DEFAULT.getString("IAM-1011064", new Object[] { roleName });
            throw getException(errMsg, "IAM-1011064",
                                  new Serializable[] { roleName }, null);

        }
        

        String capId = null;
        String resType = null;
        Capability fetchedCap = null;
        AdminRoleServiceInternal admServ =
            Platform.getService(AdminRoleServiceInternal.class);
        if (compAdminRole.getAdminRole().isCustom()&& (adminRoleCapabilities!=null)) {
            for (Capability cap : adminRoleCapabilities) {
                resType = cap.getResourceName();
                // A capability given only by id has its resource looked up through the service. If
                // neither path yields a resource, the capability is not checked.
                if (resType == null) {
                    capId = cap.getCapabilityId();
                    if (capId != null) {
                        fetchedCap = admServ.getCapabilityForID((capId));
                        if (fetchedCap != null) {
                            resType = fetchedCap.getResourceName();
                        }
                    }
                }
                if (resType != null) {
                    Resources resource = PolicyConstants.lookupInternalResources(resType);
                    // Resources unknown to lookupInternalResources pass; only known resources that
                    // are not fine-grained are refused, with IAM-1011063.
                    if (resource != null && !resource.isFineGrained()) {
                        String errMsg =
                            LRB.DEFAULT.getString("IAM-1011063", new Object[] { resType });
                        throw getException(errMsg, "IAM-1011063",
                                              new Serializable[] { resType }, null);
                    }

                }
            }
            
        }
        List<AdminRoleRuleScope> adminRoleRuleScopes =
            compAdminRole.getAdminRoleRuleScopes();
        List<String> userStatic = compAdminRole.getUserAssignedStatic();
        // Static users are later granted one membership per rule scope, so users without any rule
        // scope are rejected with IAM-1011055.
        if((adminRoleRuleScopes==null ||adminRoleRuleScopes.isEmpty())&&(userStatic!=null &&!userStatic.isEmpty())){
            throw getException(LRB.DEFAULT.getString("IAM-1011055"), "IAM-1011055",null,null);
        }

         if(isModify){
             AdminRole adminRole =
                 getAdminRoleForID(String.valueOf(compAdminRole.getAdminRole().getRoleId()));
             if (adminRole == null) {
                 throw getException(LRB.DEFAULT.getString("IAM-1011062"), "IAM-1011062", null, null);
             }
             if (!adminRole.isScoped()) {
                 //GLOBAL Role
                 Long topOrgId = AuthOpssUtils.getTopOrgId();
                 // The names of all non-top scopes are collected before throwing, so the warning
                 // lists every one of them.
                 if(adminRoleRuleScopes != null && !adminRoleRuleScopes.isEmpty()){                 
                 boolean error=false;
                 List<String> nonTopOrgs=new ArrayList<String>();
                 for (AdminRoleRuleScope ruleScope : adminRoleRuleScopes) {
                     Long orgId =
                         ruleScope.getScopeId();
                     if(!AuthOpssUtils.areEqual(topOrgId, orgId, false)){
                     error=true;
                        String orgName = AuthOpssUtils.getOrgName(String.valueOf(orgId));
                        nonTopOrgs.add(orgName);
                     }
                 }
                 if(error){
                     String errMsg =
                         LRB.DEFAULT.getString("IAM-1011066", new Object[] { adminRole.getRoleDisplayName() });
                     AuthOpssLogger.LOGGER.log(Level.WARNING,
                                   errMsg + " Non Top Organizations = " + nonTopOrgs);
                     throw getException(errMsg, "IAM-1011066",
                                           new Serializable[] {adminRole.getRoleDisplayName() },
                                           null);
                 }
             }
             }
         }

           OIMTransactionManager txManager = Platform.getOIMTransactionManager();
            txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

            // The existence check runs in its own callback under PROPAGATION_REQUIRED and only
            // reads; nothing is registered.
            Boolean isValid = txManager.execute(new OIMTransactionCallback<Boolean>() {
                            public Boolean process(TransactionStatus txStatus) throws Throwable {
                                try  {
                                    Session session = Platform.getToplinkSession();
                                    UnitOfWork work = getUnitOfWork(session);
                                    ExpressionBuilder builder = new ExpressionBuilder();
                                    Expression whereExpression=null;
                                    // On create, any role with the same name ignoring case is a
                                    // duplicate. On modify, name and id must match one stored
                                    // role, so a rename other than a change of case makes
                                    // validation fail.
                                    if(isModify){
                                     whereExpression =
                                            builder.get("roleName").equalsIgnoreCase(compAdminRole.getAdminRole().getRoleName().trim()).and(builder.get("roleId").equal(compAdminRole.getAdminRole().getRoleId()));
                                    }
                                    else{
                                     whereExpression =
                                                   builder.get("roleName").equalsIgnoreCase(compAdminRole.getAdminRole().getRoleName().trim());  
                                    }
                                    AdminRole clonedEntity =
                                        (AdminRole) work.readObject(AdminRole.class,
                                                                         whereExpression);
                                    if(isModify){
                                      if(clonedEntity == null){
                                          return Boolean.FALSE;
                                      }
                                    }
                                    else{
                                        if (clonedEntity != null) {
                                            return Boolean.FALSE;  
                                        }
                                    }

        }
                                catch (Exception e) {
                                    // Lookup errors are logged and reported as false, which the
                                    // callers turn into their own error codes.
                                    AuthOpssLogger.LOGGER.log(Level.SEVERE, "Error while validating admin role", e);                                   
                                return Boolean.FALSE;
                                }
                                return Boolean.TRUE;
                            }
                        });   
        
      return isValid;
        }

    public AdminRoleVO createAdminRole(final AdminRoleVO compAdminRole) {
        // A null VO is returned as is.
        if(compAdminRole==null)
            return compAdminRole;

        // Validation runs before any authorization check; a false result, meaning the name is
        // taken or the lookup failed, raises IAM-1011058.
        if(!validateAdminRole(compAdminRole,false)){
        
                    throw getException(LRB.DEFAULT.getString("IAM-1011058"), "IAM-1011058", null, null);
                }  

        // Seeded roles are not created here; null is returned.
        if (!compAdminRole.getAdminRole().isCustom()) {
            return null;
        }
        List<EntityPublication> entityPublications = compAdminRole.getAdminRolePublication();
        if(entityPublications==null){
            entityPublications = new ArrayList<EntityPublication>();
        } 
        List<AdminRoleRuleScope> adminRoleRuleScopes =
            compAdminRole.getAdminRoleRuleScopes();
        
        // authorization part
        if (isAuthorizationRequired()) {
            // ADD_ADMIN anchors the beneficiary chain; the user and admin-role actions checked
            // below are derived from it.
            Actions organizationAction = OrganizationActions.ADD_ADMIN;            
            Actions userAction = AuthorizationServiceUtil.getBeneficiaryAction(organizationAction);
            Actions adminRoleAction = AuthorizationServiceUtil.getBeneficiaryAction(userAction);
            String subjectId =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            AuthorizationService m_authOpssService =
                Platform.getService(AuthorizationService.class);
            // CREATE_ADMIN_ROLE is checked without a role id, since the role does not exist yet.
            AuthorizationResult authzResult =
                m_authOpssService.hasAccess(subjectId, Resources.ADMIN_ROLES, AdminRoleActions.CREATE_ADMIN_ROLE);
            if (!authzResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                                                     new Object[] { AuthOpssUtils.getCurrentUser(), AdminRoleActions.CREATE_ADMIN_ROLE.getId(),
                                                     Resources.ADMIN_ROLES.getId(), compAdminRole.getAdminRole().getRoleName() }));

                Serializable[] errParams =
                    { AuthOpssUtils.getCurrentUser(), AdminRoleActions.CREATE_ADMIN_ROLE.getId(),
                      Resources.ADMIN_ROLES.getId(), compAdminRole.getAdminRole().getRoleName() };
                throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                                                                                   new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                  AdminRoleActions.CREATE_ADMIN_ROLE.getId(),
                                                                                                  Resources.ADMIN_ROLES.getId(),
                                                                                                  compAdminRole.getAdminRole().getRoleName() }),
                                                errParams, null);

            }
            List<String> userStatic = compAdminRole.getUserAssignedStatic();
            // Assigning static users needs the admin-role action in general and the user action on
            // each listed user.
            if(userStatic!=null &&!userStatic.isEmpty()){
                authzResult = m_authOpssService.hasAccess(subjectId, Resources.ADMIN_ROLES, adminRoleAction);
                if (!authzResult.isAllowed()) {
                    AuthOpssLogger.LOGGER.log(Level.WARNING,
                                  LRB.DEFAULT.getString("IAM-1011026",
                                                         new Object[] { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                                                         Resources.ADMIN_ROLES.getId(), compAdminRole.getAdminRole().getRoleName() }));
    
                    Serializable[] errParams =
                        { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                          Resources.ADMIN_ROLES.getId(), compAdminRole.getAdminRole().getRoleName() };
                    throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                                                                                       new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                      adminRoleAction.getId(),
                                                                                                      Resources.ADMIN_ROLES.getId(),
                                                                                                      compAdminRole.getAdminRole().getRoleName() }),
                                                    errParams, null);
    
                }
                for(String userKey:userStatic){
            
            authzResult = m_authOpssService.hasAccess(subjectId, Resources.USER, userKey, userAction);
            if (!authzResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                              new Object[] { AuthOpssUtils.getCurrentUser(), userAction.getId(),
                                             Resources.USER.getId(), userKey }));

                Serializable[] errParams =
                                  { AuthOpssUtils.getCurrentUser(), userAction.getId(),
                                    Resources.USER.getId(),
                                    AuthOpssUtils.getUserName(userKey) };
                throw new AccessDeniedException("IAM-1011026",
                                            LRB.DEFAULT.getString("IAM-1011026",
                                             new Object[] { AuthOpssUtils.getCurrentUser(),
                                                            userAction.getId(),
                                                            Resources.USER.getId(),
                                                            AuthOpssUtils.getUserName(userKey) }),
                                                                            errParams, null);

            }
                }
            }
            // Each rule scope needs ADD_ADMIN on its organization.
            if(adminRoleRuleScopes!=null &&!adminRoleRuleScopes.isEmpty()){
                for (AdminRoleRuleScope ruleScope : adminRoleRuleScopes) {
                    authzResult =
                            m_authOpssService.hasAccess(subjectId, Resources.ORGANIZATION, ruleScope.getScopeId().toString(), organizationAction);
                    if (!authzResult.isAllowed()) {
                        String orgName =
                            AuthOpssUtils.getOrgName(ruleScope.getScopeId().toString());
                        AuthOpssLogger.LOGGER.log(Level.WARNING,
                                      LRB.DEFAULT.getString("IAM-1011026",
                                      new Object[] {AuthOpssUtils.getCurrentUser(), organizationAction.getId(),
                                                     Resources.ORGANIZATION.getId(), orgName }));
                        Serializable[] errParams =
                            { AuthOpssUtils.getCurrentUser(), organizationAction.getId(),
                              Resources.ORGANIZATION.getId(), orgName };
                        throw new AccessDeniedException("IAM-1011026",
                                                        LRB.DEFAULT.getString("IAM-1011026",
                                                                              new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                             organizationAction.getId(),
                                                                                             Resources.ORGANIZATION.getId(),
                                                                                             orgName }),
                                                        errParams, null);
    
                    }
                }
            }
            // Publishing to an organization needs VIEW_SEARCH on the publication's root scope.
            for(EntityPublication pub:entityPublications){
                authzResult =
                        m_authOpssService.hasAccess(subjectId, Resources.ORGANIZATION, pub.getRootScopeId(), OrganizationActions.VIEW_SEARCH);
                if (!authzResult.isAllowed()) {
                    AuthOpssLogger.LOGGER.log(Level.WARNING,
                                  LRB.DEFAULT.getString("IAM-1011026",
                                  new Object[] { AuthOpssUtils.getCurrentUser(),
                                                 OrganizationActions.VIEW_SEARCH.getId(),
                                                 Resources.ORGANIZATION.getId(), pub.getRootScopeName() }));
                    Serializable[] errParams =
                        { AuthOpssUtils.getCurrentUser(),
                          OrganizationActions.VIEW_SEARCH.getId(),
                          Resources.ORGANIZATION.getId(), pub.getRootScopeName() };
                    throw new AccessDeniedException("IAM-1011026",
                                                    LRB.DEFAULT.getString("IAM-1011026",
                                                                          new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                         OrganizationActions.VIEW_SEARCH.getId(),
                                                                                         Resources.ORGANIZATION.getId(),
                                                                                         pub.getRootScopeName() }),
                                                    errParams, null);

                }
            }
        }
        
        OIMTransactionManager txManager = Platform.getOIMTransactionManager();
        txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        // Declared outside the callback so the anonymous class can fill it; it collects
        // capabilities that need a policy created.
        final List<Capability> capabilitiesDeniedSeeded = new ArrayList<Capability>();
        AdminRoleVO createdRole =
            txManager.execute(new OIMTransactionCallback<AdminRoleVO>() {
                public AdminRoleVO process(TransactionStatus txStatus) throws Throwable {
                    try {
                        List<Capability> capabilitiesSeeded = new ArrayList<Capability>();
                        List<Capability> capabilities = compAdminRole.getAdminRole().getCapabilities();
                        if (capabilities != null && !capabilities.isEmpty()) {
                            // A capability with a non-empty list of denied attributes is set aside
                            // for policy creation; the others go to capabilitiesSeeded.
                            for (Capability acp : capabilities) {
                                if(acp.getDeniedAttributes()!=null &&!acp.getDeniedAttributes().isEmpty()){
                                    if(acp.getDeniedAttributes()!=null &&!acp.getDeniedAttributes().isEmpty())
                                     capabilitiesDeniedSeeded.add(acp);
                                    continue;
                                }

                            capabilitiesSeeded.add(acp);
                            }
                        }
                                

                        Session session = Platform.getToplinkSession();
                        UnitOfWork work = getUnitOfWork(session);
                        // Rule scopes are removed from the VO before the role is registered. They
                        // are inserted in a separate callback below, using the created role's id.
                        compAdminRole.setAdminRoleRuleScopes(null);
                        AdminRole clonedObject =                                
                         (AdminRole)work.registerNewObject(compAdminRole.getAdminRole());
                                      
                        // Merges the role's capabilities with those the policy store already holds
                        // for this role name, matching on resource and action.
                        updateAdminRoleForCapabilities(clonedObject);
                        
                        AdminRoleVO adminRoleVO=new AdminRoleVO(clonedObject);
                        // Each policy is created under doPrivileged. An exception inside surfaces
                        // as IAM-1011056.
                        for (final Capability acp : capabilitiesDeniedSeeded) {
                            try {
                                Boolean addition = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                                    public Boolean run() {
                                        Boolean succeeded = Boolean.FALSE;
                                        try {
                                            succeeded = PDPServiceUtil.createOESPolicy(acp, compAdminRole.getAdminRole().getRoleName());                                          
                                            return succeeded;
                                        } catch (Exception e) {
                                            throw getException(LRB.DEFAULT.getString("IAM-1011056"),
                                                                  "IAM-1011056", null, null);
                                        }

                                    }
                                });
                            // A false result removes every policy for the role name through
                            // deleteOESPolicy, rolls back, and fails as an exception does below.
                            if (!addition) {
                                PDPServiceUtil.deleteOESPolicy(compAdminRole.getAdminRole().getRoleName());
                                txStatus.setRollbackOnly();
                               throw getException(LRB.DEFAULT.getString("IAM-1011056"), "IAM-1011056", null, null);
                            }
                            }
                            catch (Exception e) {
                                // On any failure, the false-result throw above included, all
                                // policies for the role name are deleted again and the transaction
                                // is marked rollback-only.
                                txStatus.setRollbackOnly();
                                PDPServiceUtil.deleteOESPolicy(compAdminRole.getAdminRole().getRoleName());
                                throw getException(LRB.DEFAULT.getString("IAM-1011056"),
                                                      "IAM-1011056", null, null);
                            }
                        }
                        return adminRoleVO;
                    } catch (Exception e) {
                        // Every failure in this callback is reported as IAM-1011035 naming the
                        // role, with the inner exception as cause.
                        txStatus.setRollbackOnly();
                        String errMsg =
                            LRB.DEFAULT.getString("IAM-1011035", new Object[] { compAdminRole.getAdminRole().getRoleName() });
                        AuthOpssLogger.LOGGER.log(Level.SEVERE, errMsg, e);
                        throw getException(errMsg, "IAM-1011035",
                                              new Serializable[] { compAdminRole.getAdminRole().getRoleName() },
                                              e);
                    }
                }
            });

         // Each scope gets the created role's id before it is registered as new; a failure rolls
         // back this callback and is reported as IAM-1011051.
         if(adminRoleRuleScopes!=null &&!adminRoleRuleScopes.isEmpty()){

            txManager.execute(new OIMTransactionCallback<Boolean>() {
                public Boolean process(TransactionStatus txStatus) throws Throwable {
                    try {
                        Session session = Platform.getToplinkSession();
                        UnitOfWork work = getUnitOfWork(session);
                        for (AdminRoleRuleScope ruleScope : adminRoleRuleScopes) {
                            ruleScope.setAdminRoleId(createdRole.getAdminRole().getRoleId());
                            work.registerNewObject(ruleScope);

                        }
                    } catch (Exception e) {
                        txStatus.setRollbackOnly();
                        throw getException(LRB.DEFAULT.getString("IAM-1011051"),
                                              "IAM-1011051", null, e);
                    }
                    return Boolean.TRUE;
                }
            });
            
        }
         // The original scope list is put back on the returned VO.
         createdRole.setAdminRoleRuleScopes(adminRoleRuleScopes);
        
        // Each publication gets the new role id and the admin-roles entity type. When none are
        // given, the role is auto-published for the current user instead.
        for(EntityPublication entPublish: entityPublications){
            entPublish.setEntityId("" + createdRole.getAdminRole().getRoleId());
            entPublish.setEntityType(Resources.ADMIN_ROLES.getId());
        }
        EntityPublicationServiceInternal entPubServ =
            Platform.getService(EntityPublicationServiceInternal.class);
        if(entityPublications!=null&&!entityPublications.isEmpty()){
          createdRole.setAdminRolePublication(entPubServ.addEntityPublications(entityPublications));
        }
        else{
            List<String> roleids=new ArrayList<String>();
            roleids.add(createdRole.getAdminRole().getRoleId()+"");
            String subjectId =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            entPubServ.autoPublish(subjectId, roleids,
                                                Resources.ADMIN_ROLES);
            
            }
        AdminRoleServiceInternal adminRoleService =
         Platform.getService(AdminRoleServiceInternal.class);
        List<String> userKeys=compAdminRole.getUserAssignedStatic();
        // Static users get one membership per rule scope, so two users and three scopes give up to
        // six. A pair is skipped when the user already holds the role at that root scope.
        // Memberships are added through the service looked up from the platform, so its validation
        // and authorization apply.
        if(userKeys!=null&&userKeys.size()>0&&adminRoleRuleScopes!=null&&adminRoleRuleScopes.size()>0){
        for(String u:userKeys){
            for(AdminRoleRuleScope s:adminRoleRuleScopes){
                AdminRoleMembership arm = new AdminRoleMembership();
                arm.setAdminRole(createdRole.getAdminRole());
                arm.setUserId(u);
                arm.setScopeIdAsLong(s.getScopeId());
                arm.setHierarchicalScope(s.isHierarchicalScope());
                List<AdminRoleMembership> memberShip=getUsersMembership(u,createdRole.getAdminRole().getRoleName(),s.getScopeId(),false,null);
              if(memberShip==null ||memberShip.isEmpty()){
                adminRoleService.addAdminRoleMembership(arm);
                }
                AuthorizationServiceUtil.clearSubjectCacheForUser(arm);
            }
        }
        }
        // Reloads the role and its memberships, starts rule processing, and reloads them once more
        // afterwards.
        if(createdRole!=null){
          refreshObjects(createdRole.getAdminRole());

          // trigger asynchronous processing of the membership rule
          triggerAsyncProcessingOfRule(createdRole.getAdminRole());
          refreshObjects(createdRole.getAdminRole());
        }
        
        // The caller's VO is returned, now holding the registered role.
        compAdminRole.setAdminRole(createdRole.getAdminRole());
        return compAdminRole;
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#addAdminRoleMembershipsInBulk(java.util.List)
     */
    public void addAdminRoleMembershipsInBulk(final List<AdminRoleMembershipWithoutHierarchy> armList) {
        // A null or empty list does nothing.
        if (armList == null || armList.size() < 1) {
            return;
        }
        // Validates each membership and checks ADD_ADMIN once per distinct organization before
        // anything is written.
        if (!validateAndCheckAuthzInBulk(armList, OrganizationActions.ADD_ADMIN)) {
            return;
        }


        OIMTransactionManager txMgr = Platform.getOIMTransactionManager();
        txMgr.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        List<AdminRoleMembershipWithoutHierarchy> savedList =
            txMgr.execute(new OIMTransactionCallback<List<AdminRoleMembershipWithoutHierarchy>>() {
                public List<AdminRoleMembershipWithoutHierarchy> process(TransactionStatus txStatus) {
                    Session session = Platform.getToplinkSession();
                    UnitOfWork work = getUnitOfWork(session);

                    // registerAllObjects returns the working clones. The legacy grants and cache
                    // clears for each of them run inside the transaction.
                    Vector<AdminRoleMembershipWithoutHierarchy> clonedList =
                        work.registerAllObjects(armList);
                    //Handle legacy role grants
                    if (clonedList != null) {                      
                        
                        for (AdminRoleMembership membership : clonedList) {  
                            if(AuthOpssUtils.legacyRoleHandlingRequired(membership)){
                                AuthOpssUtils.grantRole(membership.getUserId(),AuthOpssUtils.getLegacyRoleNameForNewRole(membership.getAdminRole()));
                            }
                            AuthorizationServiceUtil.clearSubjectCacheForUser(membership);
                        }
                    }
                    
                    return clonedList;
                }
            });

        // The whole saved list is audited after the commit, with no transaction status.
        AuditHandler.audit(null, savedList, AuditHandler.Action.CREATE);
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#revokeAdminRoleMembershipsInBulk(java.util.List)
     */
    public void revokeAdminRoleMembershipsInBulk(final List<AdminRoleMembershipWithoutHierarchy> armList) {
        // No authorization check is made here. evaluateMemRule passes it memberships that come
        // from rule evaluation.
        if (armList == null || armList.size() < 1) { 
            return;
        }
        OIMTransactionManager txManager = Platform.getOIMTransactionManager();
        txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        txManager.execute(new OIMTransactionCallback<Boolean>() {
            public Boolean process(TransactionStatus txStatus) throws Throwable {
                try {
                    Session session = Platform.getToplinkSession();
                    UnitOfWork work = getUnitOfWork(session);

                    ExpressionBuilder builder = new ExpressionBuilder();


                    // Only the membership ids are taken from the input. The rows are read again by
                    // id, so the deletes act on what is stored.
                    Long[] idArr = new Long[armList.size()];
                    for (int i = 0; i < idArr.length; i++)
                        idArr[i] =
                                armList.get(i).getRoleMembershipId();

                    Expression whereExp = builder.get("roleMembershipId").in(idArr);
                    List<AdminRoleMembershipWithoutHierarchy> dbObjs =
                        (List<AdminRoleMembershipWithoutHierarchy>)work.readAllObjects(AdminRoleMembershipWithoutHierarchy.class,
                                                                                       whereExp);
                    // Returns false, without an error, when none of the ids exist.
                    if (dbObjs == null || dbObjs.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    // After the delete, each removed membership has its legacy role revoked when
                    // required and its user's subject cache cleared, and the batch is audited
                    // inside the transaction.
                    work.deleteAllObjects(dbObjs);
                    //Handle Legacy Role manipulation
                    for (AdminRoleMembership membership : dbObjs) {
                      if(AuthOpssUtils.legacyRoleHandlingRequired(membership)){
                                            AuthOpssUtils.revokeRole(membership.getUserId(),AuthOpssUtils.getLegacyRoleNameForNewRole(membership.getAdminRole()));
                                        }
                                        AuthorizationServiceUtil.clearSubjectCacheForUser(membership);
                    }
                    
                    AuditHandler.audit(txStatus, dbObjs,
                                        AuditHandler.Action.DELETE);
                } catch (Exception e) {
                    txStatus.setRollbackOnly();
                    throw getException(LRB.DEFAULT.getString("IAM-1011049"), "IAM-1011049",
                                       null, e);
                }
                return Boolean.TRUE;
            }
        });

    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#removeAdminRoles(java.util.List)
     */
    public boolean removeAdminRoles(List<String> roleIds) {
        boolean success = true;
        // Each id is handled on its own. An id with no role or a false result marks overall
        // failure but the loop goes on; an exception ends it.
        for (String adminRoleId : roleIds) {
            AdminRole adminRole = getAdminRoleForID(adminRoleId);
            if (adminRole == null || !removeAdminRole(adminRole)) {
                success = false;
            }
        }
        return success;
       
    }

    /*(non-Javadoc)
     * @see oracle.iam.platform.authopss.api.AdminRoleService#modifyAdminRole(oracle.iam.platform.authopss.vo.AdminRoleVO)
     */
    public void modifyAdminRole(AdminRoleVO changedAdminRoleVO) {
        // Validation also requires the stored role to match both id and name, so a rename other
        // than a change of case fails with IAM-1011057.
        if(!validateAdminRole(changedAdminRoleVO,true)){
           throw getException(LRB.DEFAULT.getString("IAM-1011057"), "IAM-1011057", null, null);
       }

        // This is the caller's role object; its capability list and rule scopes are replaced in
        // place below.
        final AdminRole adminRole=changedAdminRoleVO.getAdminRole();
      
        
        AuthOpssLogger.LOGGER.entering(getClass().getName(), "modifyAdminRole (adminRole:" + adminRole + ")");   
         List<EntityPublication> entityPublications = changedAdminRoleVO.getAdminRolePublication();
        if(entityPublications==null){
            entityPublications = new ArrayList<EntityPublication>();
        } 

        // Authorization comes before any change: MODIFY_ADMIN_ROLE on this role id, the admin-role
        // action on it when static users are listed, ADD_ADMIN on each rule scope with a null
        // ArrsKey, and VIEW_SEARCH on each publication's organization.
        if (isAuthorizationRequired()) {
            Actions organizationAction = OrganizationActions.ADD_ADMIN;            
            Actions userAction = AuthorizationServiceUtil.getBeneficiaryAction(organizationAction);
            Actions adminRoleAction = AuthorizationServiceUtil.getBeneficiaryAction(userAction);
            String subjectId =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            AuthorizationService m_authOpssService =
                Platform.getService(AuthorizationService.class);

            AuthorizationResult authzResult =
                m_authOpssService.hasAccess(subjectId, Resources.ADMIN_ROLES, adminRole.getRoleId() + "", 
                                            AdminRoleActions.MODIFY_ADMIN_ROLE);
            if (!authzResult.isAllowed()) {
                AuthOpssLogger.LOGGER.log(Level.WARNING,
                              LRB.DEFAULT.getString("IAM-1011026",
                                                     new Object[] { AuthOpssUtils.getCurrentUser(), AdminRoleActions.MODIFY_ADMIN_ROLE.getId(),
                                                     Resources.ADMIN_ROLES.getId(), adminRole.getRoleName() }));

                Serializable[] errParams =
                    { AuthOpssUtils.getCurrentUser(), AdminRoleActions.MODIFY_ADMIN_ROLE.getId(),
                      Resources.ADMIN_ROLES.getId(), adminRole.getRoleName() };
                throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                                                                                   new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                  AdminRoleActions.MODIFY_ADMIN_ROLE.getId(),
                                                                                                  Resources.ADMIN_ROLES.getId(),
                                                                                                  adminRole.getRoleName() }),
                                                errParams, null);

            }
            List<AdminRoleRuleScope> adminRoleRuleScopes =
                changedAdminRoleVO.getAdminRoleRuleScopes();
            List<String> userStatic = changedAdminRoleVO.getUserAssignedStatic();
            if(userStatic!=null &&!userStatic.isEmpty()){
            
                authzResult = m_authOpssService.hasAccess(subjectId, Resources.ADMIN_ROLES, adminRole.getRoleId()+"", adminRoleAction);
                if (!authzResult.isAllowed()) {
                    AuthOpssLogger.LOGGER.log(Level.WARNING,
                                  LRB.DEFAULT.getString("IAM-1011026",
                                                         new Object[] { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                                                         Resources.ADMIN_ROLES.getId(), changedAdminRoleVO.getAdminRole().getRoleName() }));
    
                    Serializable[] errParams =
                        { AuthOpssUtils.getCurrentUser(), adminRoleAction.getId(),
                          Resources.ADMIN_ROLES.getId(), changedAdminRoleVO.getAdminRole().getRoleName() };
                    throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                                                                                       new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                      adminRoleAction.getId(),
                                                                                                      Resources.ADMIN_ROLES.getId(),
                                                                                                      changedAdminRoleVO.getAdminRole().getRoleName() }),
                                                    errParams, null);
    
                }
            
            }
            if(adminRoleRuleScopes!=null &&!adminRoleRuleScopes.isEmpty()){
                for (AdminRoleRuleScope ruleScope : adminRoleRuleScopes) {
                    // Only scopes with a null ArrsKey are checked here for ADD_ADMIN. Scopes that
                    // disappear are checked later through getModifiedSoCs.
                    if(ruleScope.getArrsKey()==null){
                    authzResult =
                            m_authOpssService.hasAccess(subjectId, Resources.ORGANIZATION, ruleScope.getScopeId().toString(), organizationAction);
                    if (!authzResult.isAllowed()) {
                        String orgName =
                            AuthOpssUtils.getOrgName(ruleScope.getScopeId().toString());
                        AuthOpssLogger.LOGGER.log(Level.WARNING,
                                      LRB.DEFAULT.getString("IAM-1011026",
                                      new Object[] { AuthOpssUtils.getCurrentUser(), organizationAction.getId(),
                                                     Resources.ORGANIZATION.getId(), orgName }));
                        Serializable[] errParams =
                            { AuthOpssUtils.getCurrentUser(), organizationAction.getId(),
                              Resources.ORGANIZATION.getId(), orgName };
                        throw new AccessDeniedException("IAM-1011026",
                                                        LRB.DEFAULT.getString("IAM-1011026",
                                                                              new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                             organizationAction.getId(),
                                                                                             Resources.ORGANIZATION.getId(),
                                                                                             orgName }),
                                                        errParams, null);

            }
                }
                }
            }
            for(EntityPublication pub:entityPublications){
                authzResult =
                        m_authOpssService.hasAccess(subjectId, Resources.ORGANIZATION, pub.getRootScopeId(), OrganizationActions.VIEW_SEARCH);
                if (!authzResult.isAllowed()) {
                    AuthOpssLogger.LOGGER.log(Level.WARNING,
                                  LRB.DEFAULT.getString("IAM-1011026",
                                  new Object[] { AuthOpssUtils.getCurrentUser(),
                                                 OrganizationActions.VIEW_SEARCH.getId(),
                                                 Resources.ORGANIZATION.getId(), pub.getRootScopeName() }));
                    Serializable[] errParams =
                        { AuthOpssUtils.getCurrentUser(),
                          OrganizationActions.VIEW_SEARCH.getId(),
                          Resources.ORGANIZATION.getId(), pub.getRootScopeName() };
                    throw new AccessDeniedException("IAM-1011026",
                                                    LRB.DEFAULT.getString("IAM-1011026",
                                                                          new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                         OrganizationActions.VIEW_SEARCH.getId(),
                                                                                         Resources.ORGANIZATION.getId(),
                                                                                         pub.getRootScopeName() }),
                                                    errParams, null);

                }
            }
        }
        // The requested capabilities and the policy store's current ones for the role are taken
        // before anything changes; after commit they are compared to create and delete policies.
        List<Capability> capabilityToInsert = adminRole.getCapabilities();
        List<Capability> oesSeededCap = null;
        try{
          oesSeededCap = PDPServiceUtil.getCapabilitiesForApplicationRole(adminRole.getRoleName());    
        }
        catch(Exception e){
            // A failed policy-store read stops the modification before any write, as IAM-1011054.
            throw getException(LRB.DEFAULT.getString("IAM-1011054"), "IAM-1011054",null, null);
        }
        if(oesSeededCap==null){
            oesSeededCap=new ArrayList<Capability>();
        }
        if(capabilityToInsert==null)
            capabilityToInsert=new ArrayList<Capability>();


        // Reads the stored state through getAdminRoleVO. That call checks VIEW_SEARCH on the role
        // and gathers the capabilities, the publications and the users static in every scope.
        AdminRoleVO seededAdminRoleVO =getAdminRoleVO(changedAdminRoleVO.getAdminRole().getRoleId()+"");
        
            if (isAuthorizationRequired()) {
                String subjectId =
                    (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
                final AuthorizationService m_authOpssService =
                    Platform.getService(AuthorizationService.class);

                AuthorizationResult authzResult = null;
                // Scopes present in storage but missing from the request are being removed, and
                // each needs MODIFY_ADMIN on its organization.
                List<AdminRoleRuleScope> modifiedSoCs =
                    getModifiedSoCs(seededAdminRoleVO, changedAdminRoleVO);
                if (modifiedSoCs != null && !modifiedSoCs.isEmpty()) {
                    for (AdminRoleRuleScope ruleScope : modifiedSoCs) {
                        authzResult =
                                m_authOpssService.hasAccess(subjectId, Resources.ORGANIZATION,
                                                            ruleScope.getScopeId().toString(),
                                                            OrganizationActions.MODIFY_ADMIN);


                        if (!authzResult.isAllowed()) {
                            String orgName =
                                AuthOpssUtils.getOrgName(ruleScope.getScopeId().toString());
                            AuthOpssLogger.LOGGER.log(Level.WARNING,
                                          LRB.DEFAULT.getString("IAM-1011026",
                                          new Object[] { AuthOpssUtils.getCurrentUser(),
                                                         OrganizationActions.MODIFY_ADMIN.getId(),
                                                         Resources.ORGANIZATION.getId(), orgName }));
                            Serializable[] errParams =
                                { AuthOpssUtils.getCurrentUser(),
                                  OrganizationActions.MODIFY_ADMIN.getId(),
                                  Resources.ORGANIZATION.getId(), orgName };
                            throw new AccessDeniedException("IAM-1011026",
                                                            LRB.DEFAULT.getString("IAM-1011026",
                                                                                  new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                 OrganizationActions.MODIFY_ADMIN.getId(),
                                                                                                 Resources.ORGANIZATION.getId(),
                                                                                                 orgName }),
                                                            errParams, null);
                        }

                    }
                }

            }

            final List<AdminRoleMembershipWithoutHierarchy> seededMembership = new ArrayList<AdminRoleMembershipWithoutHierarchy>();
            final List<AdminRoleMembershipWithoutHierarchy> changedMembership =
                new ArrayList<AdminRoleMembershipWithoutHierarchy>();
            // Fills seededMembership with the static memberships to delete, and changedMembership
            // with those to add or update.
            updateAdminRoleMembership(seededAdminRoleVO, changedAdminRoleVO, seededMembership,
                                      changedMembership);
            // Each membership to add is validated and needs either the user or the organization
            // grant, plus the admin-role grant. Each membership to delete needs the same with
            // DELETE_ADMIN. Both helpers return true or throw.
            boolean isValidMembership = false;
            for (AdminRoleMembershipWithoutHierarchy membership : changedMembership) {
                isValidMembership = validate(membership);
                if (isValidMembership &&
                    hasPartialAccess(membership, OrganizationActions.ADD_ADMIN))
                    continue;
                else
                    return;
            }
            for (AdminRoleMembershipWithoutHierarchy membership : seededMembership) {

                if (!hasPartialAccess(membership, OrganizationActions.DELETE_ADMIN))
                    return;

            }
    
            OIMTransactionManager txManager = Platform.getOIMTransactionManager();
        txManager.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

            Boolean isModified = txManager.execute(new OIMTransactionCallback<Boolean>() {
                public Boolean process(TransactionStatus txStatus) throws Throwable {
                    
                    try {
                     // The capability list is copied into a fresh list before the role fields are
                     // applied to the stored entity.
                     List<Capability> capabilities = adminRole.getCapabilities();
                     List<Capability> capabilitiesSeeded = new ArrayList<Capability>();
                     if(capabilities != null &&!capabilities.isEmpty()){
                         for (Capability acp : capabilities) {                       
                         capabilitiesSeeded.add(acp);           
                     }
                     }
                         adminRole.setCapabilities(capabilitiesSeeded);
                        Session session = Platform.getToplinkSession();
                        UnitOfWork work = getUnitOfWork(session);
                        ExpressionBuilder builder = new ExpressionBuilder();
                                    
                        // The stored role is found by its exact name; validation has already
                        // matched name and id.
                        Expression whereExpression = builder.get("roleName").equal(adminRole.getRoleName());
                        
                        AdminRole clonedEntity =
                            (AdminRole) work.readObject(AdminRole.class, whereExpression);
                       

                        if (clonedEntity == null) {
                            AuthOpssLogger.LOGGER.log(Level.WARNING,
                                              "AdminRole getting modified does not exists " +
                                              adminRole.getRoleName());
                            throw getException(LRB.DEFAULT.getString("IAM-1011057"),
                                                  "IAM-1011057", null, null);
                        }
                        builder = new ExpressionBuilder();
                       
                       // All stored rule scopes of the role are deleted and the requested ones
                       // registered as new rows. A null ArrsKey makes each one an insert, and the
                       // role id ties it to the stored role.
                       whereExpression = builder.get("adminRoleId").equal(adminRole.getRoleId());
                        
                       List<AdminRoleRuleScope> dbObjects = (List<AdminRoleRuleScope>) work.readAllObjects(AdminRoleRuleScope.class, whereExpression);
                       work.deleteAllObjects(dbObjects);
                        if(adminRole.getMemRuleScopes()!= null){
                           for(AdminRoleRuleScope scope : adminRole.getMemRuleScopes()) {
                               scope.setArrsKey(null); 
                               scope.setAdminRoleId(clonedEntity.getRoleId());
                           }
                            adminRole.setMemRuleScopes(work.registerAllObjects(adminRole.getMemRuleScopes()));
                            
                        }
                        // For custom roles, the capability rows are deleted with plain JDBC on the
                        // operational data source before copyData assigns the new capability list
                        // to the stored role.
                        if(clonedEntity.isCustom()){
                        try (Connection c =
                            Platform.getOperationalDS().getConnection();
                        PreparedStatement ps =
                            c.prepareStatement("DELETE FROM ADMIN_ROLE_CAPABILITY WHERE ROLE_ID = ?")) {
                        ps.setLong(1, adminRole.getRoleId());
                        ps.execute();
                        }
                        }
                        copyData(adminRole, clonedEntity);
                        
                        // Static memberships that are no longer wanted are deleted by user, role
                        // name and root scope, with legacy revokes and DELETE audits. The subject
                        // cache is cleared for each one, even when no row was found.
                        if (!seededMembership.isEmpty()) {
                            for (AdminRoleMembershipWithoutHierarchy mem : seededMembership) {
                                builder = new ExpressionBuilder();
                                Expression whereExp =
                                        builder.get("userId").equal(mem.getUserId()).and(builder.get("adminRole").get("roleName").equal(mem.getAdminRoleName())).and(builder.get("rootScopeIdAsLong").equal(mem.getScopeIdAsLong()));

                                work = getUnitOfWork(session);
                                List<AdminRoleMembershipWithoutHierarchy> dbObjs =
                                    (List<AdminRoleMembershipWithoutHierarchy>)work.readAllObjects(AdminRoleMembershipWithoutHierarchy.class,
                                                                                                   whereExp);
                                if (dbObjs != null && !dbObjs.isEmpty()) {
                                    AuthOpssLogger.LOGGER.log(Level.SEVERE,
                                                  "Deleting the objects from admin role membership");

                                    work.deleteAllObjects(dbObjs);
                                    for (AdminRoleMembership membership : dbObjs) {
                                     if(AuthOpssUtils.legacyRoleHandlingRequired(membership)){
                                            AuthOpssUtils.revokeRole(membership.getUserId(),AuthOpssUtils.getLegacyRoleNameForNewRole(membership.getAdminRole()));
                                        }
                                       
                                    }
                                    AuditHandler.audit(txStatus, dbObjs,
                                                        AuditHandler.Action.DELETE);
                                }
                                AuthorizationServiceUtil.clearSubjectCacheForUser(mem);
                            }
                            
                        }

                        // A membership to keep or add updates an existing row that has the same
                        // user, role name and root scope. Without such a row it is registered as
                        // new, granted its legacy role when required, and audited as a create.
                        if (!changedMembership.isEmpty()) {
                            for (AdminRoleMembershipWithoutHierarchy mem : changedMembership) {

                                builder = new ExpressionBuilder();
                                Expression whereExp =
                                        builder.get("userId").equal(mem.getUserId()).and(builder.get("adminRole").get("roleName").equal(mem.getAdminRoleName())).and(builder.get("rootScopeIdAsLong").equal(mem.getScopeIdAsLong()));

                                work = getUnitOfWork(session);
                                AdminRoleMembershipWithoutHierarchy dbObj =
                                    (AdminRoleMembershipWithoutHierarchy)work.readObject(AdminRoleMembershipWithoutHierarchy.class,
                                                                                         whereExp);
                                if (dbObj != null) {
                                    AuthOpssLogger.LOGGER.log(Level.SEVERE,
                                                  "Updating the objects in admin role membership");
                                    AdminRoleMembershipWithoutHierarchy cloned = (AdminRoleMembershipWithoutHierarchy)work.registerObject(dbObj);
                                    copyData(mem, cloned, false);
                                    AdminRole clonedAdminRole =
                                        (AdminRole)work.registerObject(cloned.getAdminRole());
                                    cloned.setAdminRole(clonedAdminRole); // Set admin-role
                                    AuditHandler.audit(txStatus, cloned,
                                                        AuditHandler.Action.UPDATE);
                                } else {
                                    work = getUnitOfWork(session);
                                    AuthOpssLogger.LOGGER.log(Level.INFO,
                                                  "Creating the new objects from admin role membership");
                                    AdminRoleMembershipWithoutHierarchy cloned =
                                        (AdminRoleMembershipWithoutHierarchy)work.registerObject(mem);
                                    if(cloned!=null &&AuthOpssUtils.legacyRoleHandlingRequired(cloned)){
                                      AuthOpssUtils.grantRole(cloned.getUserId(),AuthOpssUtils.getLegacyRoleNameForNewRole(cloned.getAdminRole()));
                                    }
                                     AuthorizationServiceUtil.clearSubjectCacheForUser(cloned);
                                    AuditHandler.audit(txStatus, cloned,
                                                        AuditHandler.Action.CREATE);
                                }

                            }
                        }

                        // trigger asynchronous processing of the membership rule
                        triggerAsyncProcessingOfRule(clonedEntity);
                    } catch (Exception e) {
                        // Any failure rolls back the whole modification and surfaces as
                        // IAM-1011051.
                        txStatus.setRollbackOnly();
                        AuthOpssLogger.LOGGER.log(Level.SEVERE,
                                          LRB.DEFAULT.getString("IAM-1011039", new Object[] { adminRole.getRoleName() }),
                                          e);
                        throw getException(LRB.DEFAULT.getString("IAM-1011051"),
                                              "IAM-1011051", null, e);
                    }
                    return Boolean.TRUE;
                }
            });
           

            // Policy sync happens only after a committed change, and only for custom roles.
            // Policies for capabilities dropped from the request are deleted, and policies are
            // created for newly requested ones that carry denied attributes. Exceptions there are
            // printed and do not stop the method.
            if (isModified) {
                refreshObjects(adminRole);
                if(adminRole.isCustom()){ 
                    for (final Capability capSeeded : oesSeededCap) {               
                            // contains relies on Capability equality to decide which stored policy
                            // is no longer requested.
                            if (!capabilityToInsert.contains(capSeeded)) {                                
                                try {
                                    AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                                        public Boolean run() {                                            
                                            Boolean succeeded = Boolean.FALSE;
                                            try {
                                                succeeded = PDPServiceUtil.deleteOESPolicy(capSeeded,adminRole.getRoleName());                                               
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return succeeded;
    
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }  
                            }                        
                    }

                    // A new capability without denied attributes leaves the result false and
                    // creates no policy.
                    for (final Capability capSeeded : capabilityToInsert) {                
                            if (!oesSeededCap.contains(capSeeded)) {
                               
                                try {
                                    AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                                        public Boolean run() {
                                            
                                            Boolean succeeded = Boolean.FALSE;
                                            try {
                                                if(capSeeded.getDeniedAttributes()!=null && !capSeeded.getDeniedAttributes().isEmpty())
                                                succeeded = PDPServiceUtil.createOESPolicy(capSeeded,adminRole.getRoleName());
                                               
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return succeeded;
    
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }    
                            }                        
                    }
                }
            }
        // Publications are replaced wholesale: every existing one is removed, then the requested
        // ones are added, or with none the role is auto-published for the current user. Finally
        // the publication service refreshes the role's entry.
        if(!isModified)
            return;
        EntityPublicationServiceInternal publicationService =
         Platform.getService(EntityPublicationServiceInternal.class);
        List<EntityPublication> publicationList =
        publicationService.listEntityPublications(Resources.ADMIN_ROLES,
        changedAdminRoleVO.getAdminRole().getRoleId() + "", null);
        publicationService.removeEntityPublications(publicationList);
        for(EntityPublication entPublish: entityPublications){
            entPublish.setEntityId("" + changedAdminRoleVO.getAdminRole().getRoleId());
            entPublish.setEntityType(Resources.ADMIN_ROLES.getId());
        }
        if(entityPublications!=null&&!entityPublications.isEmpty()){
         publicationService.addEntityPublications(entityPublications);
        }
        else{
            List<String> roleids=new ArrayList<String>();
            roleids.add(changedAdminRoleVO.getAdminRole().getRoleId()+"");
            String subjectId =
                (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
            publicationService.autoPublish(subjectId, roleids,
                                                Resources.ADMIN_ROLES);
            
            }
        publicationService.refreshObject(changedAdminRoleVO.getAdminRole().getRoleId()+"",Resources.ADMIN_ROLES);
    }

    /**
     * Gives the modified Scopes Of Responsibilites IF there is any
     * @param seededAdminRoleVO
     * @param changedAdminRoleVO
     * @return Scopes Of Responsibilites to be removed
     */
    
    private List<AdminRoleRuleScope> getModifiedSoCs(AdminRoleVO seededAdminRoleVO, AdminRoleVO changedAdminRoleVO){
        // Returns the stored scopes the request no longer contains, using AdminRoleRuleScope
        // equality. For example, stored {A, B} and requested {B, C} give {A}. A null stored VO is
        // loaded here.
        if(seededAdminRoleVO==null){
          seededAdminRoleVO =getAdminRoleVO(changedAdminRoleVO.getAdminRole().getRoleId()+"");  
        }
        List<AdminRoleRuleScope> changedSOCs = new ArrayList<AdminRoleRuleScope>();
        List<AdminRoleRuleScope> seededSOCs = new ArrayList<AdminRoleRuleScope>();
        if(changedAdminRoleVO.getAdminRole().getMemRuleScopes()!=null){
         changedSOCs = changedAdminRoleVO.getAdminRole().getMemRuleScopes();
        }
        if(seededAdminRoleVO.getAdminRole().getMemRuleScopes()!=null){
          seededSOCs =  seededAdminRoleVO.getAdminRole().getMemRuleScopes();
        }
        List<AdminRoleRuleScope> modifiedSOCs = new ArrayList<AdminRoleRuleScope>(seededSOCs);
        modifiedSOCs.removeAll(changedSOCs);
        return modifiedSOCs;
    }
    
    /** Get the memberships that needs to be removed from seed data and the ones than need to be new or modified from modified admin role
     * 
     * @param seededAdminRoleVO
     * @param changedAdminRoleVO
     * @param seededMembership receives the memberships to be removed
     * @param changedMembership receives the memberships to be added or updated
     */
    private void updateAdminRoleMembership(AdminRoleVO seededAdminRoleVO, AdminRoleVO changedAdminRoleVO, List<AdminRoleMembershipWithoutHierarchy> seededMembership, List<AdminRoleMembershipWithoutHierarchy> changedMembership){
        // Expands both the stored and the requested VO into user-by-scope static memberships, so
        // two users and three scopes give six. A null stored VO is loaded first.
        if(seededAdminRoleVO==null){
          seededAdminRoleVO =getAdminRoleVO(changedAdminRoleVO.getAdminRole().getRoleId()+"");  
        }
        List<String> changedStaticUserList = changedAdminRoleVO.getUserAssignedStatic();
        List<String> seededStaticUserList = seededAdminRoleVO.getUserAssignedStatic();
        
        if(changedStaticUserList == null)
           changedStaticUserList = new ArrayList<String>();
        if(seededStaticUserList == null)
           seededStaticUserList = new ArrayList<String>();
        List<AdminRoleRuleScope> changedAdminRoleRuleScopes = null;
        List<AdminRoleRuleScope> seededscopes = null;
        if(changedAdminRoleVO.getAdminRole().getMemRuleScopes()!=null){
          changedAdminRoleRuleScopes = changedAdminRoleVO.getAdminRole().getMemRuleScopes();
         
        }
        if(seededAdminRoleVO.getAdminRole().getMemRuleScopes()!=null){
          seededscopes = seededAdminRoleVO.getAdminRole().getMemRuleScopes();
         
        }
        
        if (changedAdminRoleRuleScopes == null) {
            changedAdminRoleRuleScopes = new ArrayList<AdminRoleRuleScope>();
        }
        if (seededscopes == null) {
            seededscopes = new ArrayList<AdminRoleRuleScope>();
        }
       
        // Stored memberships begin as deletion candidates in seededMembership and are also indexed
        // by their user:scope:role key.
        Map<String, AdminRoleMembershipWithoutHierarchy> admRoleMemSeededOrigMap = new HashMap<String, AdminRoleMembershipWithoutHierarchy>();
        for (AdminRoleRuleScope seeded : seededscopes) {
            for (String user : seededStaticUserList) {
                AdminRoleMembershipWithoutHierarchy arm =
                    new AdminRoleMembershipWithoutHierarchy();
                arm.setAdminRole(seededAdminRoleVO.getAdminRole());
                arm.setUserId(user);
                arm.setScopeIdAsLong(seeded.getScopeId());
                arm.setHierarchicalScope(seeded.isHierarchicalScope());
                arm.setRuleBased(false);
                seededMembership.add(arm);  
                admRoleMemSeededOrigMap.put(getAdmRoleMemStringWithoutHier(arm), arm);
            }
        }
        
        // Example: stored users {u1} and requested {u1, u2}, both in scope 5. u1 in scope 5
        // matches a stored entry, by equality or by key, and leaves the deletion list. u2 in scope
        // 5 has no stored match and is added to changedMembership, so nothing is deleted.
        for (AdminRoleRuleScope seeded : changedAdminRoleRuleScopes) {
            for (String user : changedStaticUserList) {
                AdminRoleMembershipWithoutHierarchy arm =
                    new AdminRoleMembershipWithoutHierarchy();
                arm.setAdminRole(changedAdminRoleVO.getAdminRole());
                arm.setUserId(user);
                arm.setScopeIdAsLong(seeded.getScopeId());
                arm.setHierarchicalScope(seeded.isHierarchicalScope());
                arm.setRuleBased(false);
                String admRoleMemKeyWithoutHier = getAdmRoleMemStringWithoutHier(arm);
                // An equal stored entry means no change, so it is removed from the deletion list.
                // A stored entry that is not equal but has the same user, scope and role key is
                // removed from deletion and queued for update. Anything else is new. Whatever
                // stays in seededMembership is deleted later.
                if (seededMembership.contains(arm)) {
                    seededMembership.remove(arm);

                } else if(admRoleMemSeededOrigMap.containsKey(admRoleMemKeyWithoutHier)){
                    seededMembership.remove(admRoleMemSeededOrigMap.get(admRoleMemKeyWithoutHier));
                  changedMembership.add(arm);
                }
                else{
                     changedMembership.add(arm);
                }
            }
        }
       
    }

    private void updateAdminRoleForCapabilities(AdminRole adminRole){
    
        // Replaces the role's capability list with a merge of its own list and the policy store's
        // list for its name. When the store has entries, each own capability with the same
        // resource and action is replaced by the store's copy, the others are kept, and all store
        // entries are added. A HashSet removes duplicates, so order is not kept.
        List<Capability> cap = null;
        try {
            cap =
 PDPServiceUtil.getCapabilitiesForApplicationRole(adminRole.getRoleName());
        } catch (Exception e) {
            // A store failure is reported as IAM-1011054 with the cause.
            throw getException(LRB.DEFAULT.getString("IAM-1011054"), "IAM-1011054", null, e);
        }
        Set<Capability> capsToBeAdded =
            new HashSet<Capability>();
        Boolean hasAnyCapSeededInPolicyStore = false;
        List<Capability> seededCap = adminRole.getCapabilities();
        if (seededCap == null) {
            seededCap = new ArrayList<Capability>();
        }
        // Example: own (USER, CREATE) and (ROLE, VIEW), with store (USER, CREATE), give the
        // store's (USER, CREATE) plus the own (ROLE, VIEW). When the store returns nothing, the
        // role's own list is kept as it is.
        if (cap != null && cap.size() > 0) {
            for (Capability capAlreadyWithAdminRole : seededCap) {
                Boolean hasSeededCapToBeAdded = true;
                for (Capability capFromPolicyStore : cap) {
                    if (capAlreadyWithAdminRole.getResourceName().equals(capFromPolicyStore.getResourceName()) &&
                        capAlreadyWithAdminRole.getActionName().equals(capFromPolicyStore.getActionName())) {
                        hasSeededCapToBeAdded = false;
                        capsToBeAdded.add(capFromPolicyStore);
                    }
                }
                if (hasSeededCapToBeAdded) {
                    capsToBeAdded.add(capAlreadyWithAdminRole);
                }
            }
            capsToBeAdded.addAll(cap);
            hasAnyCapSeededInPolicyStore = true;
        }
        List<Capability> finalCapsToBeAddedList;
        if (hasAnyCapSeededInPolicyStore) {
            finalCapsToBeAddedList = new ArrayList<Capability>(capsToBeAdded);
        } else {
            finalCapsToBeAddedList = new ArrayList<Capability>(seededCap);
        }
        adminRole.setCapabilities(finalCapsToBeAddedList);
    
        // Touches the new list so that it is loaded.
        adminRole.getCapabilities().size();
    }
    /**
     * Returns the list of users assigned statically and internally for an admin role
     * @param adminRoleId
     * @param retAttrs
     * @param configParams
     * @return set of user
     */
    public List<String> getUsersAssigned(String adminRoleId, Set<String> retAttrs, HashMap<String,Object>configParams){
         return getUsersAssignedWithScope(adminRoleId, retAttrs, configParams, null);
     }
     /**
         * Returns the list of users assigned statically and internally for an admin role
         * @param adminRoleId
         * @param retAttrs
         * @param configParams
         * @param scopeId
         * @return set of user
         */
        public List<String> getUsersAssignedWithScope(String adminRoleId, Set<String> retAttrs, HashMap<String,Object>configParams, String scopeId){
            // An unknown role id returns null.
            AdminRole adminRole =  getAdminRoleForID(adminRoleId);
            List<String> userAssignedList =  null;
            
            if(adminRole == null){
                return null;
            }            
                
            
            Set<String> usersKeySet = new HashSet<String>();
            List<String> lstUsrIds = new ArrayList<String>();
            MEMBERSHIP_TYPE membershipType = MEMBERSHIP_TYPE.ALL;
            
            // configParams must not be null. ARMType defaults to ALL.
            if(configParams.containsKey("ARMType")){
                membershipType = (MEMBERSHIP_TYPE)configParams.get("ARMType");
            }
                    
            AdminRoleServiceInternal adminService =  Platform.getService( AdminRoleServiceInternal.class );     
            // ALL and DYNAMIC read the role's flat memberships for all users through the service,
            // with the ARMType from configParams applied by the query and an optional root scope.
            // Users are then de-duplicated in a set, so their order is not kept.
            if(membershipType != MEMBERSHIP_TYPE.STATIC){
                userAssignedList = new ArrayList<String>();
                List<AdminRoleMembership> members = adminService.listUsersMembership(lstUsrIds, adminRole.getRoleName(), scopeId, false, configParams);
                if(members != null && members.size() > 0){
                    for(AdminRoleMembership member:members){
                        // With a scope given, memberships whose own scope id differs are skipped
                        // as well.
                        if(scopeId != null && !scopeId.equals(member.getScopeId())) continue;
                        usersKeySet.add(member.getUserId());
    
                    }
                }
                userAssignedList.addAll(usersKeySet);
            }
            else{
                // STATIC returns the users that are statically assigned in every rule scope of the
                // role.
                userAssignedList = getStaticallyAssignedUserList(adminRole);
            }
                      
            return userAssignedList;

       }
    

       private List<String> getStaticallyAssignedUserList(AdminRole adminRole){
            AdminRoleServiceInternal adminService =  Platform.getService( AdminRoleServiceInternal.class ); 
            // Intersects the static members of each rule scope. Scope 1 with {u1, u2} and scope 2
            // with {u2, u3} give {u2}. A role without scopes gives an empty list.
            List<AdminRoleRuleScope> scopes = adminRole.getMemRuleScopes();
            List<AdminRoleMembership> userMembership = null;
            List<String> userAssignedStatic=new ArrayList<String>();
            List<String> userAssignedTemp=new ArrayList<String>();
            boolean added=false;
            if(scopes !=null && scopes.size()>0){
                for(AdminRoleRuleScope s:scopes){
                 userAssignedTemp=new ArrayList<String>();
                 userMembership=adminService.listMembershipsInScope(s.getScopeId()+"", adminRole.getRoleName(), false, null);
                 for(AdminRoleMembership member:userMembership){
                     // The cast holds because the scope listing asks for the flat view.
                     if(!((AdminRoleMembershipWithoutHierarchy)member).isRuleBased()){
                         // The first scope seeds the result, and later scopes only narrow it.
                         if(!added){
                             userAssignedStatic.add(member.getUserId());
                         }              
                     userAssignedTemp.add(member.getUserId());
                 }              
            }
                 // The first pass intersects the seeded list with itself, which only removes
                 // duplicates.
                 userAssignedStatic =intersection(userAssignedStatic,userAssignedTemp);
                 added=true;
            }
        }
        return userAssignedStatic;
       }
       
       /**
        * Gives the AdminRoleVo object by adding AdminRole Object along with its SoC, Capabilities and Organisation Publication  
        * @param adminRoleId
        * @return AdminRoleVO object
        */
       public AdminRoleVO getAdminRoleVO(String adminRoleId){
       
           // An unknown role id returns null before any authorization check.
           AdminRole adminRole= getAdminRoleForID(adminRoleId);
           if(adminRole==null){
               return null;
           }

       if (isAuthorizationRequired()) {
           String loggedUserKey =
               (String)ContextManager.getUserPreference(ContextManager.USERDETAILS.KEY.getKey());
           AuthorizationService m_authOpssService =
               Platform.getService(AuthorizationService.class);

           // Needs VIEW_SEARCH on this role id, on top of the check that search makes during the
           // lookup.
           AuthorizationResult authzResult =
               m_authOpssService.hasAccess(loggedUserKey, Resources.ADMIN_ROLES, adminRoleId, 
                                           AdminRoleActions.VIEW_SEARCH);
           if (!authzResult.isAllowed()) {
               AuthOpssLogger.LOGGER.log(Level.WARNING,
                             LRB.DEFAULT.getString("IAM-1011026",
                             new Object[] { AuthOpssUtils.getCurrentUser(),
                                            AdminRoleActions.VIEW_SEARCH.getId(),
                                            Resources.ADMIN_ROLES.getId(), adminRoleId }));

               Serializable[] errParams =
                   { AuthOpssUtils.getCurrentUser(),
                                                   AdminRoleActions.VIEW_SEARCH.getId(),
                                                   Resources.ADMIN_ROLES.getId(), adminRoleId };
               throw new AccessDeniedException("IAM-1011026", LRB.DEFAULT.getString("IAM-1011026",
                                                                                  new Object[] { AuthOpssUtils.getCurrentUser(),
                                                                                                 AdminRoleActions.VIEW_SEARCH.getId(),
                                                                                                 Resources.ADMIN_ROLES.getId(),
                                                                                                 adminRole.getRoleName() }),
                                               errParams, null);

           }
       }
            // Merges the policy-store capabilities into the role before it is wrapped.
            updateAdminRoleForCapabilities(adminRole);
            
            AdminRoleVO adminRoleVO=new AdminRoleVO(adminRole);
            EntityPublicationServiceInternal publicationService =
             Platform.getService(EntityPublicationServiceInternal.class);
            List<EntityPublication> publicationList =
            publicationService.listEntityPublications(Resources.ADMIN_ROLES, adminRoleId, null);
            adminRoleVO.setAdminRolePublication(publicationList);
            // The static users are those present in every rule scope of the role.
            adminRoleVO.setUserAssignedStatic(getStaticallyAssignedUserList(adminRoleVO.getAdminRole()));
            try{
            // A plugin fills in owner and organization scoping; a PluginException is logged and
            // reported as IAM-1011061 without its cause.
            AuthorizationServiceUtil.updateAdminRoleForOwnerAndOrganizationScoping(adminRoleVO);
            }
            catch(PluginException e){
                
                AuthOpssLogger.LOGGER.log(Level.SEVERE, "IAM-1011061",e);
                throw getException(LRB.DEFAULT.getString("IAM-1011061"),"IAM-1011061",null,null);
            }
            return adminRoleVO;
       }

    /**
     * Intersection of two list.
     * @param <T>
     * @param list1
     * @param list2
     * @return List common in both list
     */
    public <T> List<T> intersection(List<T> list1, List<T> list2) {
            // Keeps list1's order, drops duplicates and matches elements by equals. Both lookups
            // scan lists, so the cost grows with the product of the sizes.
            List<T> list = new ArrayList<T>();

            for (T t : list1) {
                if(list2.contains(t) && !list.contains(t)) {
                    list.add(t);
                }
            }
            return list;
        }
    /**
     * updateAdminRoleMembership uses this key to pair stored and requested memberships; user u1,
     * scope 5 and role 12 give u1:5:12.
     */
    private String getAdmRoleMemStringWithoutHier(AdminRoleMembershipWithoutHierarchy admRoleMem){
        // This lookup key joins the user id, scope id and role id as text, separated by ":".
        return admRoleMem.getUserId()+":"+admRoleMem.getScopeIdAsLong()+":"+admRoleMem.getAdminRole().getRoleId();
    }

    // Touches the rule scopes of each membership's admin role so they get loaded
    private List<AdminRoleMembership> fetchMemRuleScope(List<AdminRoleMembership> adminRoleMembershipList) {
        // A null or empty list is returned as is. Otherwise each role's rule-scope list is touched
        // once, and the same list comes back.
        if (adminRoleMembershipList == null || adminRoleMembershipList.isEmpty()) {
            return adminRoleMembershipList;
        }
      for(AdminRoleMembership arm : adminRoleMembershipList) {
          AdminRole ar = arm.getAdminRole();
          if (ar != null && ar.getMemRuleScopes() != null) {
              ar.getMemRuleScopes().size();
          }
      }
      return adminRoleMembershipList;
    }
}
