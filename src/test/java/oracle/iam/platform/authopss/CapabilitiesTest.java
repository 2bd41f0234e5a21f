/*
 * Reads capabilities from the seeded catalogue through the admin-role service by resource and
 * type, by action, by id and by admin role. Results are compared through ids, which turns them
 * into a sorted, space-joined set so the order the service returns does not matter. The role
 * checks build a custom role through the service or write a policy directly with PDPServiceUtil.
 */
package oracle.iam.platform.authopss;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import oracle.iam.platform.authopss.api.PolicyConstants.AdminRoleActions;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.api.PolicyConstants.UserActions;
import oracle.iam.platform.authopss.util.PDPServiceUtil;
import oracle.iam.platform.authopss.vo.Capability;
import oracle.iam.platform.authopss.vo.Capability.Type;

import org.junit.Test;

/** Capabilities from the seeded catalogue, by resource, action, id and admin role. */
public class CapabilitiesTest extends AdminRoleTestBase {

    /**
     * The TreeSet sorts the ids and drops duplicates, and an empty list gives "".
     */
    private static String ids(List<Capability> capabilities) {
        TreeSet<String> ids = new TreeSet<String>();
        for (Capability capability : capabilities) {
            ids.add(capability.getCapabilityId());
        }
        return String.join(" ", ids);
    }

    @Test
    public void capabilitiesOfResource() throws Exception {
        // The single-argument form by resource returns these three ids for USER.
        assertEquals("User.ADD_ADMIN_ROLE User.MODIFY_ADMIN_ROLE User.REMOVE_ADMIN_ROLE",
                     ids(service.getCapabilitiess(Resources.USER)));
        // Hidden ones are left out.
        assertEquals("AdminRole.CREATE_ADMIN_ROLE AdminRole.DELETE_ADMIN_ROLE AdminRole.MODIFY_ADMIN_ROLE"
                     + " AdminRole.VIEW_SEARCH", ids(service.getCapabilities(Resources.ADMIN_ROLES, Type.ADMIN)));
        // VIEW_ADMIN_USER is the USER capability of type SELF_SERVICE, and with Type.ALL all four
        // come back.
        assertEquals("User.VIEW_ADMIN_USER", ids(service.getCapabilities(Resources.USER, Type.SELF_SERVICE)));
        assertEquals(4, service.getCapabilities(Resources.USER, Type.ALL).size());
        // With a null resource and type ADMIN, the ids match every row of the CAPABILITY table.
        assertEquals(String.join(" ", new TreeSet<String>(query("SELECT CAPABILITY_ID FROM CAPABILITY"))),
                     ids(service.getCapabilities(null, Type.ADMIN)));
    }

    @Test
    public void capabilitiesByActionAndId() {
        assertEquals("AdminRole.ADD_MEMBERSHIP",
                     ids(service.getCapabilitiess(Resources.ADMIN_ROLES, AdminRoleActions.ADD_MEMBERSHIP)));
        // An action of one resource asked for under another resource gives an empty list, not
        // null.
        assertTrue(service.getCapabilitiess(Resources.ROLE, UserActions.VIEW_ADMIN_USER).isEmpty());
        // Action names the resource does not have, such as VIEW_SEARCH, are skipped.
        assertEquals("User.ADD_ADMIN_ROLE User.VIEW_ADMIN_USER", ids(service.getCapabilities(Resources.USER,
                     Arrays.asList("VIEW_ADMIN_USER", "ADD_ADMIN_ROLE", "VIEW_SEARCH"))));
        // By action list, a null resource gives an empty result.
        assertTrue(service.getCapabilities(null, Arrays.asList("VIEW_ADMIN_USER")).isEmpty());
        assertEquals("Organization.ADD_ADMIN", service.getCapability("Organization", "ADD_ADMIN").getCapabilityId());
        // An action the resource lacks gives null.
        assertNull(service.getCapability("Organization", "ADD_ADMIN_ROLE"));
        // A hidden capability is still found by its id, and only its visible flag is false.
        Capability hidden = service.getCapabilityForID("AdminRole.REMOVE_MEMBERSHIP");
        assertEquals("AdminRole REMOVE_MEMBERSHIP ADMIN false",
                     hidden.getResourceName() + " " + hidden.getActionName() + " " + hidden.getType() + " "
                     + hidden.isVisible());
        assertNull(service.getCapabilityForID("User.NONE"));
    }

    @Test
    public void capabilitiesOfAdminRole() throws Exception {
        service.createAdminRole(newRole("HelpDesk", true, "User.ADD_ADMIN_ROLE", "Organization.VIEW_ADMIN"));
        assertEquals("Organization.VIEW_ADMIN User.ADD_ADMIN_ROLE", ids(service.getCapabilitiess("HelpDesk")));
        Capability capability = service.getCapabilityForID("Organization.VIEW_SEARCH");
        // A policy written directly for a seeded role makes the capability part of that role.
        PDPServiceUtil.createOESPolicy(capability, "SystemConfigurator");
        assertEquals("Organization.VIEW_SEARCH", ids(service.getCapabilitiess("SystemConfigurator")));
        // A role with no capabilities gives null rather than an empty list.
        assertNull(service.getCapabilitiess("CertificationAdministrator"));
        // SystemAdministrator holds every catalogue capability, hidden ones included.
        List<Capability> all = service.getCapabilitiess("SystemAdministrator");
        assertEquals(query("SELECT CAPABILITY_ID FROM CAPABILITY").size(), all.size());
        assertTrue(ids(all).contains("AdminRole.REMOVE_MEMBERSHIP"));
    }
}
