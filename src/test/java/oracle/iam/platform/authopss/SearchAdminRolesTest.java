/*
 * Exercises the admin role service's search and lookup calls on three roles created next to the
 * seeded ones: HelpDesk, HelpLine and Auditor. Every test except errors calls createRoles first.
 * Results are compared as sorted, space-joined names through names, so order counts only where the
 * paging test compares lists. Criteria are built by find and name, which nest criteria under AND
 * or OR and pass no paging parameters. The caller's grants are reset through pdp and grantAll to
 * show that visibility follows the organizations a role is published to.
 */
package oracle.iam.platform.authopss;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.iam.platform.authopss.exception.AccessDeniedException;
import oracle.iam.platform.authopss.util.AuthOpssUtils;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleVO;
import oracle.iam.platform.authopss.vo.EntityPublication;
import oracle.iam.platform.entitymgr.spi.entity.Searchable;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.platform.entitymgr.vo.SearchCriteria.Operator;
import oracle.iam.platform.utils.SuperRuntimeException;

import org.junit.Test;

/** Search and lookups of admin roles, beside the seeded global roles. */
public class SearchAdminRolesTest extends AdminRoleTestBase {
    /**
     * The six role names in alphabetical order with single spaces, which is the exact form names
     * produces; other expectations cut one name and its neighbouring space out of it, so replace("
     * HelpDesk", "") leaves five names.
     */
    private static final String ALL = "Auditor CertificationAdministrator HelpDesk HelpLine SystemAdministrator"
        + " SystemConfigurator";
    /**
     * Key of the created HelpDesk role, set by createRoles and compared with the ids that search
     * and lookup return.
     */
    private Long helpDesk;

    /** HelpDesk (scoped, published to Sales), HelpLine (global, West), Auditor (scoped, admin's Top). */
    private void createRoles() {
        helpDesk = create("HelpDesk", true, "2");
        create("HelpLine", false, "4");
        // Auditor is created without any publication list.
        create("Auditor", true, null);
    }

    /**
     * Builds the role with one permission, attaches a single publication rooted at org when org is
     * given, creates the role and returns the key the service assigned.
     */
    private Long create(String name, boolean scoped, String org) {
        AdminRoleVO vo = newRole(name, scoped, "User.ADD_ADMIN_ROLE");
        if (org != null) {
            EntityPublication pub = new EntityPublication();
            pub.setRootScopeId(org);
            vo.setAdminRolePublication(new ArrayList<EntityPublication>(Arrays.asList(pub)));
        }
        return service.createAdminRole(vo).getAdminRole().getRoleId();
    }

    /**
     * A TreeSet sorts the names and drops duplicates, so results compare the same whatever order
     * the service returns; an empty list gives an empty string.
     */
    private static String names(List<AdminRole> roles) {
        return String.join(" ", new TreeSet<String>(roleNames(roles)));
    }

    /**
     * Operands are either an attribute name and a value or two criteria joined by op; null
     * parameters mean no paging or sorting.
     */
    private String find(Object first, Object second, Operator op) throws Exception {
        return names(service.search(new SearchCriteria(first, second, op), null));
    }

    private static SearchCriteria name(Operator op, String value) {
        return new SearchCriteria("role_name", value, op);
    }

    @Test
    public void searchFindsCreatedRole() throws Exception {
        createRoles();
        List<AdminRole> found = service.search(name(Operator.EQUAL, "HelpDesk"), null);
        assertEquals(1, found.size());
        assertEquals(helpDesk, found.get(0).getRoleId());
        assertTrue(found.get(0).isScoped() && found.get(0).isCustom());
        // getAdminRoles returns the created and the seeded roles together, six names in all.
        assertEquals(ALL, names(service.getAdminRoles()));
    }

    @Test
    public void operatorsAndConjunctions() throws Exception {
        createRoles();
        // Name matching ignores case, so lowercase helpdesk finds HelpDesk.
        assertEquals("HelpDesk", find("role_name", "helpdesk", Operator.EQUAL));
        // The attribute name also ignores case; "admin" occurs inside CertificationAdministrator
        // and SystemAdministrator only.
        assertEquals("CertificationAdministrator SystemAdministrator", find("ROLE_NAME", "admin", Operator.CONTAINS));
        assertEquals("HelpDesk HelpLine", find("role_name", "help", Operator.BEGINS_WITH));
        assertEquals(ALL.replace(" HelpDesk", ""), find("role_name", "HelpDesk", Operator.NOT_EQUAL));
        // A trailing * acts as a wildcard even under NOT_EQUAL, which drops both Help roles.
        assertEquals(ALL.replace(" HelpDesk HelpLine", ""), find("role_name", "help*", Operator.NOT_EQUAL));
        // A leading * with EQUAL matches by suffix, again ignoring case.
        assertEquals("HelpLine", find("role_name", "*line", Operator.EQUAL));
        // scoped "1" keeps only scoped roles, so of the two Help roles only HelpDesk remains.
        assertEquals("HelpDesk", find(name(Operator.BEGINS_WITH, "help"), new SearchCriteria("scoped", "1",
                                      Operator.EQUAL), Operator.AND));
        assertEquals("Auditor HelpDesk", find(name(Operator.EQUAL, "HelpDesk"), name(Operator.EQUAL, "auditor"),
                                              Operator.OR));
        // A nested OR keeps its grouping inside an AND.
        assertEquals("SystemAdministrator", find(new SearchCriteria(name(Operator.EQUAL, "HelpDesk"),
            name(Operator.EQUAL, "SystemAdministrator"), Operator.OR), new SearchCriteria("scoped", "0", Operator.EQUAL),
            Operator.AND));
        // A blank side adds no condition.
        assertEquals("HelpLine", find(name(Operator.EQUAL, "HelpLine"), name(Operator.EQUAL, " "), Operator.AND));
    }

    /**
     * Sorted descending by name, the roles are SystemConfigurator, SystemAdministrator, HelpLine,
     * HelpDesk, CertificationAdministrator and Auditor; rows 2 to 3 give the second and third, so
     * STARTROW and ENDROW are 1-based and inclusive.
     */
    @Test
    public void pagesAndSorts() throws Exception {
        createRoles();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SORTEDBY", "role_name");
        params.put("SORTORDER", AuthOpssUtils.SortOrder.DESCENDING);
        params.put("STARTROW", 2);
        params.put("ENDROW", 3);
        assertEquals(Arrays.asList("SystemAdministrator", "HelpLine"), roleNames(service.search(null, params)));
        // The service accepts the sort order from either SortOrder enum and gives the same result.
        params.put("SORTORDER", Searchable.SortOrder.DESCENDING);
        assertEquals(Arrays.asList("SystemAdministrator", "HelpLine"), roleNames(service.search(null, params)));
        params.put("SORTORDER", Searchable.SortOrder.ASCENDING);
        // Ascending, rows 1 to 3 are the first three names alphabetically.
        params.put("STARTROW", 1);
        assertEquals(Arrays.asList("Auditor", "CertificationAdministrator", "HelpDesk"),
                     roleNames(service.search(null, params)));
        // A bound criterion value goes before the row limits.
        assertEquals(Arrays.asList("CertificationAdministrator", "HelpDesk", "HelpLine"),
                     roleNames(service.search(name(Operator.NOT_EQUAL, "Auditor"), params)));
    }

    /**
     * After revokeAll and a grant on org 2 alone, only HelpDesk, which is published there, is
     * visible; Auditor and HelpLine are hidden from every call, and getAdminRole returns null
     * rather than failing.
     */
    @Test
    public void callerLimitedToOrganizationsSeesRolesPublishedThere() throws Exception {
        createRoles();
        pdp.revokeAll();
        grantAll(ADMIN, Arrays.asList("2"));
        assertEquals("HelpDesk", names(service.getAdminRoles()));
        assertEquals("HelpDesk", find("role_name", "HELPDESK", Operator.EQUAL));
        assertNull(service.getAdminRole("HelpLine"));
        pdp.revokeAll();
        grantAll(ADMIN, Arrays.asList("2", "4"));
        assertEquals("HelpDesk HelpLine", names(service.getAdminRoles()));
        // The filter works within the visible set: excluding HelpDesk leaves HelpLine, not the
        // four other roles.
        assertEquals("HelpLine", find("role_name", "HelpDesk", Operator.NOT_EQUAL));
        assertEquals("HelpDesk HelpLine", find(name(Operator.EQUAL, "HelpDesk"), name(Operator.EQUAL, "HelpLine"),
                                               Operator.OR));
    }

    @Test
    public void lookups() throws Exception {
        createRoles();
        // Scoped and global lookups split the six roles: Auditor and HelpDesk are scoped, and the
        // other four are global.
        assertEquals("Auditor HelpDesk", names(service.getScopedAdminRoles()));
        assertEquals(ALL.replace("Auditor ", "").replace("HelpDesk ", ""), names(service.getGlobalAdminRoles()));
        // Org 1 sees all six roles and org 2 only the two scoped ones, including Auditor, which
        // has no publication.
        assertEquals(ALL, names(service.getAdminRoles("1")));
        assertEquals("Auditor HelpDesk", names(service.getAdminRoles("2")));
        assertEquals(helpDesk, service.getAdminRole("helpdesk").getRoleId());
        assertNull(service.getAdminRole("Nobody"));
        // Lookup by key takes the key as text; an unknown key returns null.
        assertEquals("HelpDesk", service.getAdminRoleForID(helpDesk + "").getRoleName());
        assertNull(service.getAdminRoleForID("999999"));
    }

    /**
     * The bad attribute is checked before revokeAll, while the caller's grants still stand.
     */
    @Test
    public void errors() throws Exception {
        try {
            // An attribute name containing a space makes search throw SuperRuntimeException with
            // this code.
            service.search(new SearchCriteria("role name", "x", Operator.EQUAL), null);
            fail();
        } catch (SuperRuntimeException e) {
            assertEquals("IAM-1011053", e.getErrorCode());
        }
        pdp.revokeAll();
        try {
            service.getAdminRoles();
            fail();
        } catch (RuntimeException e) {
            // With no grants, the denial comes wrapped in a RuntimeException; the cast on the
            // following line requires AccessDeniedException to be a SuperRuntimeException subtype.
            assertTrue(e.getCause() instanceof AccessDeniedException);
            assertEquals("IAM-1011044", ((SuperRuntimeException)e.getCause()).getErrorCode());
        }
    }
}
