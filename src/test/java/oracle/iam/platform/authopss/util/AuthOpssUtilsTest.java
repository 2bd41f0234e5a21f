/*
 * Checks the static helpers of AuthOpssUtils against the host tables of the test database, where
 * role keys 1 and 2 are SYSTEM ADMINISTRATORS and ADMINISTRATORS, org 2 is Sales and org 1 is the
 * top organization. enrich fills in the names and categories of role publications through a role
 * resolver, and transform then swaps role names in entity ids for keys, so the tests call them in
 * that order. Other tests cover id conversion, the resolver switch read from a system property,
 * legacy role grants written to USG and host name lookups. The rest turn STARTROW, ENDROW,
 * SORTEDBY and SORTORDER into row bounds, SQL ordering text and EclipseLink query settings.
 */
package oracle.iam.platform.authopss.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import oracle.iam.platform.authopss.AdminRoleTestBase;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.EntityPublication;
import oracle.iam.platform.authopss.vo.RolePublication;
import oracle.iam.platform.entitymgr.spi.entity.Searchable;
import oracle.iam.platform.utils.entityresolver.IExternalEntity.EntityType;
import oracle.iam.platform.utils.entityresolver.IExternalEntityResolver;

import org.eclipse.persistence.queries.ReadAllQuery;
import org.junit.Test;

/** The helpers for publications, host entities, legacy roles, plugins and paging. */
public class AuthOpssUtilsTest extends AdminRoleTestBase {
    /**
     * Each grant as a user key and a role key joined by a colon, sorted, so the grant table reads
     * back as a list such as 11:1, 11:2.
     */
    private static final String USG = "SELECT USR_KEY || ':' || UGP_KEY FROM USG ORDER BY 1";
    /**
     * A list holding just the role resolver, the form that enrich, transform and
     * convertEntityIdToLong take; orgResolver is a resolver of another type that those calls must
     * pass over.
     */
    private final List<IExternalEntityResolver> roleResolver = Arrays.asList(EntityResolverUtil.getRoleResolver());
    private final IExternalEntityResolver orgResolver = EntityResolverUtil.getOrgResolver();

    /**
     * Generic so the caller keeps the subclass type, such as RolePublication with its role
     * getters, while the entity type is set from the resource's id.
     */
    private static <T extends EntityPublication> T pub(T publication, Resources type, String id) {
        publication.setEntityType(type.getId());
        publication.setEntityId(id);
        return publication;
    }

    @Test
    public void enrichAndTransformFillRolePublicationsFromTheRoleStore() {
        RolePublication byKey = pub(new RolePublication(), Resources.ROLE, "1");
        RolePublication byName = pub(new RolePublication(), Resources.ROLE, "ADMINISTRATORS");
        EntityPublication other = pub(new EntityPublication(), Resources.ADMIN_ROLES, "50");
        List<EntityPublication> pubs = new ArrayList<EntityPublication>(Arrays.asList(byKey, byName, other));
        // enrich changes the publications in place and returns the same list.
        assertSame(pubs, AuthOpssUtils.enrich(pubs, roleResolver));
        // A numeric id is looked up as a key, so 1 gives SYSTEM ADMINISTRATORS.
        assertEquals("SYSTEM ADMINISTRATORS", byKey.getRoleName());
        // A name used as the id is looked up by name, which brings its category Default with id 1.
        assertEquals("ADMINISTRATORS", byName.getRoleName());
        assertEquals("Default", byName.getRoleCategoryName());
        assertEquals(Long.valueOf(1), byName.getRoleCategoryId());
        // Until transform runs, the id is still the text ADMINISTRATORS, which has no Long form.
        assertNull(byName.getEntityIdAsLong());

        AuthOpssUtils.transform(pubs, roleResolver);
        // transform replaces the role name with its key, 2, while numeric ids of either type stay
        // as they are.
        assertEquals(Long.valueOf(2), byName.getEntityIdAsLong());
        assertEquals(Long.valueOf(1), byKey.getEntityIdAsLong());
        assertEquals(Long.valueOf(50), other.getEntityIdAsLong());
    }

    @Test
    public void enrichActsOnlyWithARoleResolverOnRolePublications() {
        RolePublication kept = pub(new RolePublication(), Resources.ROLE, "2");
        kept.setRoleName("kept");
        List<EntityPublication> pubs = new ArrayList<EntityPublication>(Arrays.asList(kept));
        // With only an org resolver, nothing is enriched.
        AuthOpssUtils.enrich(pubs, Arrays.asList(orgResolver));
        // A plain EntityPublication of type ROLE placed first is passed over without an exception,
        // and the name already set on kept survives enrichment with the role resolver.
        pubs.add(0, pub(new EntityPublication(), Resources.ROLE, "1"));
        AuthOpssUtils.enrich(pubs, roleResolver);
        assertEquals("kept", kept.getRoleName());
        // A null list comes back as null.
        assertNull(AuthOpssUtils.enrich(null, roleResolver));
    }

    @Test
    public void enrichAndTransformLeaveOtherPublicationsWithTheSameIdAlone() {
        RolePublication role = pub(new RolePublication(), Resources.ROLE, "1");
        // Both publications carry id 1; only the ROLE one gets a role name, and transform leaves
        // the admin-role id at 1.
        EntityPublication adminRole = pub(new EntityPublication(), Resources.ADMIN_ROLES, "1");
        List<EntityPublication> pubs = new ArrayList<EntityPublication>(Arrays.asList(role, adminRole));
        AuthOpssUtils.enrich(pubs, roleResolver);
        assertEquals("SYSTEM ADMINISTRATORS", role.getRoleName());
        AuthOpssUtils.transform(pubs, roleResolver);
        assertEquals(Long.valueOf(1), adminRole.getEntityIdAsLong());
    }

    @Test
    public void convertEntityIdToLong() {
        // Numeric text is parsed directly and needs no resolver.
        assertEquals(Long.valueOf(7), AuthOpssUtils.convertEntityIdToLong("7", Resources.ROLE, null));
        // A name is resolved by whichever role resolver the list holds, and the org resolver ahead
        // of it is skipped.
        assertEquals(Long.valueOf(2), AuthOpssUtils.convertEntityIdToLong("ADMINISTRATORS", Resources.ROLE,
                                                                          Arrays.asList(orgResolver, roleResolver.get(0))));
        // For a non-role type the text is parsed, even when a role resolver is given.
        assertEquals(Long.valueOf(5), AuthOpssUtils.convertEntityIdToLong("5", Resources.ORGANIZATION, roleResolver));
        assertNull(AuthOpssUtils.convertEntityIdToLong(null, Resources.ROLE, null));
        // Without a role resolver, whether the list is null or holds only an org resolver, the
        // name falls through to number parsing and throws NumberFormatException.
        for (List<IExternalEntityResolver> none : Arrays.asList(null, Arrays.asList(orgResolver))) {
            try {
                AuthOpssUtils.convertEntityIdToLong("ADMINISTRATORS", Resources.ROLE, none);
                fail();
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void resolversAndPluginsFollowTheSettingAndType() {
        // With the property unset there are no external resolvers at all, not an empty list.
        assertNull(AuthOpssUtils.getExternalResolvers());
        System.setProperty("oim.ldap.dataprovider", "true");
        try {
            List<IExternalEntityResolver> resolvers = AuthOpssUtils.getExternalResolvers();
            assertEquals(1, resolvers.size());
            assertEquals(EntityType.ROLE, resolvers.get(0).getExternalEntityType());
        } finally {
            // Cleared in finally, so later tests see the property unset even if an assertion
            // fails.
            System.clearProperty("oim.ldap.dataprovider");
        }
        assertEquals("oracle.iam.provisioning.plugins.AppInstanceDependentDataProvider",
                     AuthOpssUtils.getDependentDataProvider(Resources.APPLICATION_INSTANCE).getClass().getName());
        // A resource type without a plugin gives null.
        assertNull(AuthOpssUtils.getDependentDataProvider(Resources.ROLE));
    }

    @Test
    public void legacyRolesAreGrantedAndRevokedOnlyWhereNeeded() throws Exception {
        List<String> both = Arrays.asList("SYSTEM ADMINISTRATORS", "ADMINISTRATORS");
        // Grants report true; the role keys are 1 for SYSTEM ADMINISTRATORS and 2 for
        // ADMINISTRATORS.
        assertTrue(AuthOpssUtils.grantRole("11", Arrays.asList("ADMINISTRATORS")));
        // The role already held is skipped: granting it again would break the key of USG.
        assertTrue(AuthOpssUtils.grantRole("11", both));
        assertEquals(Arrays.asList("11:1", "11:2"), query(USG));
        assertTrue(AuthOpssUtils.revokeRole("11", Arrays.asList("SYSTEM ADMINISTRATORS")));
        // Revoking a role the user no longer holds still reports true and leaves the table
        // unchanged.
        assertTrue(AuthOpssUtils.revokeRole("11", Arrays.asList("SYSTEM ADMINISTRATORS")));
        assertEquals(Arrays.asList("11:2"), query(USG));

        AdminRole configurator = service.getAdminRoleForID("2");
        // Admin role 2 maps to both legacy roles, so its membership needs legacy handling.
        assertTrue(AuthOpssUtils.legacyRoleHandlingRequired(membership(configurator, "11", 1)));
        assertEquals(both, AuthOpssUtils.getLegacyRoleNameForNewRole(configurator));
        // Renaming the role to lowercase ends the mapping, so the legacy lookup compares role
        // names with case.
        configurator.setRoleName("systemconfigurator");
        assertFalse(AuthOpssUtils.legacyRoleHandlingRequired(membership(configurator, "11", 1)));
        assertNull(AuthOpssUtils.getLegacyRoleNameForNewRole(configurator));
    }

    @Test
    public void namesAndStatusComeFromTheHostTables() {
        assertEquals("Sales", AuthOpssUtils.getOrgName("2"));
        // The status lookup returns the status text of org 5.
        assertEquals("Disabled", AuthOpssUtils.getOrgStatus("5"));
        assertEquals("carol", AuthOpssUtils.getUserName("13"));
        // Keys with no organization, such as 99, are left out of the set.
        assertEquals(new HashSet<String>(Arrays.asList("Sales", "West")),
                     AuthOpssUtils.getOrgNames(Arrays.asList("2", "4", "99")));
        assertEquals(Long.valueOf(1), AuthOpssUtils.getTopOrgId());
    }

    @Test
    public void pagingHelpers() {
        // No parameters default to rows 1 to 100.
        assertEquals(Arrays.asList(1, 100), AuthOpssUtils.getPaginationParams(null));
        // STARTROW as text and ENDROW as a Long are both read as integers.
        assertEquals(Arrays.asList(11, 20), AuthOpssUtils.getPaginationParams(params("STARTROW", "11", "ENDROW", 20L)));
        // An end equal to the start is replaced by start plus 100, so 20 gives 120.
        assertEquals(Arrays.asList(20, 120), AuthOpssUtils.getPaginationParams(params("STARTROW", 20, "ENDROW", 20)));
        // The query arguments are the user key followed by the default row bounds.
        assertEquals(Arrays.asList("11", 1, 100), AuthOpssUtils.getArgsForAdminRolesQuery(null, "11"));
        // With no sort, or with a column it does not know, the ordering text falls back to 1.
        assertEquals("1", AuthOpssUtils.getSqlParamsToBeReplaced(null).get("db_sortcol_name_with_order"));
        assertEquals("1", AuthOpssUtils.getSqlParamsToBeReplaced(params("SORTEDBY", "nosuchcolumn")).get("db_sortcol_name_with_order"));
        // Column names match regardless of case and map to the column under the ar alias, with the
        // direction appended.
        assertEquals("ar.ROLE_NAME desc", AuthOpssUtils.getSqlParamsToBeReplaced(params("SORTEDBY", "Role_Name",
            "SORTORDER", Searchable.SortOrder.DESCENDING)).get("db_sortcol_name_with_order"));

        ReadAllQuery query = new ReadAllQuery(AdminRole.class);
        // Null parameters leave the query untouched and return it.
        assertSame(query, AuthOpssUtils.massageQueryWithAdditionalParams(query, null));
        AuthOpssUtils.massageQueryWithAdditionalParams(query, params("STARTROW", 11, "ENDROW", 20, "SORTEDBY", "roleName"));
        // Start 11 becomes first result 10, counted from 0, and max rows is the end row 20, which
        // gives rows 11 to 20; SORTEDBY adds one ordering.
        assertEquals(Arrays.asList(10, 20, 1), Arrays.asList(query.getFirstResult(), query.getMaxRows(),
                                                             query.getOrderByExpressions().size()));
        AuthOpssUtils.massageQueryWithAdditionalParams(query, params("STARTROW", 50, "ENDROW", 10));
        // An end below the start is replaced: max rows 149 with first result 49 reads the 100 rows
        // 50 to 149.
        assertEquals(Arrays.asList(49, 149), Arrays.asList(query.getFirstResult(), query.getMaxRows()));
    }
}
