/*
 * Builds the EclipseLink project for the module's mapped classes in a single constructor. The
 * descriptor helper gives every class its table and key, no identity map, database existence
 * checks and an optional native sequence. The membership helper adds the fields that both
 * membership classes share, so the table form and the view form keep the same attribute-to-column
 * layout. Boolean attributes go through addBoolean, which stores them as 1 or 0.
 */
package oracle.iam.platform.authopss.impl;

import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.AdminRoleMembershipWithoutHierarchy;
import oracle.iam.platform.authopss.vo.AdminRoleRuleScope;
import oracle.iam.platform.authopss.vo.Capability;
import oracle.iam.platform.authopss.vo.EntityPublication;

import org.eclipse.persistence.descriptors.RelationalDescriptor;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.mappings.ManyToManyMapping;
import org.eclipse.persistence.mappings.OneToManyMapping;
import org.eclipse.persistence.mappings.OneToOneMapping;
import org.eclipse.persistence.mappings.converters.ObjectTypeConverter;
import org.eclipse.persistence.mappings.converters.SerializedObjectConverter;
import org.eclipse.persistence.sequencing.NativeSequence;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.Project;

/**
 * The persistence of the module (tables in authopss-schema.sql). Memberships are written to
 * ADMIN_ROLE_MEMBERSHIP as AdminRoleMembershipWithoutHierarchy and read with hierarchy from the
 * view ADMIN_ROLE_MEMBERSHIP_V as AdminRoleMembership: one row for each organization a membership
 * covers (ROOT_SCOPE_ID), beside the organization it was given in (SCOPE_ID). No object is kept in
 * a shared cache, so every read gives fresh objects that callers may change. Capabilities are a
 * seeded catalogue that is only read.
 */
public class AuthOpssProject extends Project {
    private static final long serialVersionUID = 1L;

    public AuthOpssProject() {
        setName("authopss");
        // The login is set before any descriptor is built, because descriptor() registers each
        // sequence on getLogin().
        setLogin(new DatabaseLogin());

        // No sequence is given here, because capability ids come from the seeded rows and are
        // never generated.
        RelationalDescriptor capability = descriptor(Capability.class, "CAPABILITY", "CAPABILITY_ID", null);
        capability.addDirectMapping("capabilityId", "CAPABILITY_ID");
        capability.addDirectMapping("resourceName", "RESOURCE_NAME");
        capability.addDirectMapping("actionName", "ACTION_NAME");
        addBoolean(capability, "visible", "VISIBLE");
        capability.addDirectMapping("type", "TYPE");
        // As a default read-only class, Capability is never registered for change in a unit of
        // work, so a role's capability list can point at catalogue rows without inserting or
        // updating them.
        addDefaultReadOnlyClass(Capability.class);

        RelationalDescriptor role = descriptor(AdminRole.class, "ADMIN_ROLE", "ROLE_ID", "ADMIN_ROLE_SEQ");
        role.addDirectMapping("roleId", "ROLE_ID");
        role.addDirectMapping("roleName", "ROLE_NAME");
        role.addDirectMapping("roleDisplayName", "ROLE_DISPLAY_NAME");
        role.addDirectMapping("roleDescription", "ROLE_DESCRIPTION");
        addBoolean(role, "custom", "CUSTOM");
        addBoolean(role, "scoped", "SCOPED");
        addBoolean(role, "evaluateMembershipRuleLater", "DELAYED_EVALUATION");
        // The rule is stored as the Java-serialized bytes of the object, a SearchCriteria in
        // AdminRoleExample, so its class must stay serializable and readable by later reads of old
        // rows.
        DirectToFieldMapping rule = (DirectToFieldMapping)role.addDirectMapping("membershipRule", "MEMBERSHIP_RULE");
        rule.setConverter(new SerializedObjectConverter(rule));
        // Capabilities are linked through the ADMIN_ROLE_CAPABILITY join table, one row for each
        // (ROLE_ID, CAPABILITY_ID) pair, and are loaded through a transparent indirect list on
        // first access.
        ManyToManyMapping capabilities = new ManyToManyMapping();
        capabilities.setAttributeName("capabilities");
        capabilities.setReferenceClass(Capability.class);
        capabilities.setRelationTableName("ADMIN_ROLE_CAPABILITY");
        capabilities.addSourceRelationKeyFieldName("ADMIN_ROLE_CAPABILITY.ROLE_ID", "ADMIN_ROLE.ROLE_ID");
        capabilities.addTargetRelationKeyFieldName("ADMIN_ROLE_CAPABILITY.CAPABILITY_ID", "CAPABILITY.CAPABILITY_ID");
        capabilities.useTransparentList();
        role.addMapping(capabilities);
        // Rule scopes are owned through the foreign key ROLE_ID in ADMIN_ROLE_RULE_SCOPE, which
        // the scope descriptor also maps as adminRoleId. For example, new AdminRoleRuleScope(2L,
        // true) applies the rule in Sales and, being hierarchical, below it.
        OneToManyMapping scopes = new OneToManyMapping();
        scopes.setAttributeName("memRuleScopes");
        scopes.setReferenceClass(AdminRoleRuleScope.class);
        scopes.addTargetForeignKeyFieldName("ADMIN_ROLE_RULE_SCOPE.ROLE_ID", "ADMIN_ROLE.ROLE_ID");
        scopes.useTransparentList();
        role.addMapping(scopes);

        RelationalDescriptor scope =
            descriptor(AdminRoleRuleScope.class, "ADMIN_ROLE_RULE_SCOPE", "ARRS_KEY", "ADMIN_ROLE_RULE_SCOPE_SEQ");
        scope.addDirectMapping("arrsKey", "ARRS_KEY");
        scope.addDirectMapping("adminRoleId", "ROLE_ID");
        scope.addDirectMapping("scopeId", "SCOPE_ID");
        addBoolean(scope, "hierarchicalScope", "HIERARCHICAL_SCOPE");

        RelationalDescriptor stored = membership(AdminRoleMembershipWithoutHierarchy.class, "ADMIN_ROLE_MEMBERSHIP",
                                                 "ADMIN_ROLE_MEMBERSHIP_SEQ");
        // SCOPE_ID is mapped twice here, writably as scopeIdAsLong through membership() and
        // read-only as rootScopeIdAsLong. A stored membership therefore reads back with its root
        // equal to its scope: one given in East (3) has root 3.
        stored.addDirectMapping("rootScopeIdAsLong", "SCOPE_ID").setIsReadOnly(true);
        // Only the stored form maps RULE_BASED, which separates memberships given by the rule from
        // static ones.
        addBoolean(stored, "ruleBased", "RULE_BASED");

        // The view gets no sequence because rows are never inserted through it.
        RelationalDescriptor withHierarchy = membership(AdminRoleMembership.class, "ADMIN_ROLE_MEMBERSHIP_V", null);
        // ROOT_SCOPE_ID joins ROLE_MEMBERSHIP_ID in the key because one membership yields a row
        // for each organization it covers. A hierarchical grant in Sales (2) reads as two objects,
        // with roots 2 and 3.
        withHierarchy.addPrimaryKeyFieldName("ROOT_SCOPE_ID");
        withHierarchy.addDirectMapping("rootScopeIdAsLong", "ROOT_SCOPE_ID");

        RelationalDescriptor publication = descriptor(EntityPublication.class, "ENTITY_PUBLICATION",
                                                      "ENTITY_PUBLICATION_ID", "ENTITY_PUBLICATION_SEQ");
        publication.addDirectMapping("entityPublicationId", "ENTITY_PUBLICATION_ID");
        publication.addDirectMapping("entityType", "ENTITY_TYPE");
        publication.addDirectMapping("entityIdAsLong", "ENTITY_ID");
        publication.addDirectMapping("rootScopeId", "ROOT_SCOPE_ID");
    }

    /**
     * The role foreign key is prefixed with the given table name, so the same one-to-one mapping
     * joins from ADMIN_ROLE_MEMBERSHIP and from ADMIN_ROLE_MEMBERSHIP_V.
     */
    private RelationalDescriptor membership(Class<?> type, String table, String sequence) {
        RelationalDescriptor membership = descriptor(type, table, "ROLE_MEMBERSHIP_ID", sequence);
        membership.addDirectMapping("roleMembershipId", "ROLE_MEMBERSHIP_ID");
        membership.addDirectMapping("userId", "USR_KEY");
        membership.addDirectMapping("scopeIdAsLong", "SCOPE_ID");
        addBoolean(membership, "hierarchicalScope", "HIERARCHICAL_SCOPE");
        OneToOneMapping role = new OneToOneMapping();
        role.setAttributeName("adminRole");
        role.setReferenceClass(AdminRole.class);
        role.addForeignKeyFieldName(table + ".ROLE_ID", "ADMIN_ROLE.ROLE_ID");
        // Without indirection, each membership loads its AdminRole in the same read. With no
        // identity map, every read builds its own role object.
        role.dontUseIndirection();
        membership.addMapping(role);
        return membership;
    }

    private RelationalDescriptor descriptor(Class<?> type, String table, String key, String sequence) {
        RelationalDescriptor descriptor = new RelationalDescriptor();
        descriptor.setJavaClass(type);
        descriptor.addTableName(table);
        descriptor.addPrimaryKeyFieldName(key);
        descriptor.useNoIdentityMap();
        // Because no objects are cached, the database is asked whether an object exists when
        // deciding between insert and update.
        descriptor.getQueryManager().checkDatabaseForDoesExist();
        if (sequence != null) {
            descriptor.setSequenceNumberName(sequence);
            descriptor.setSequenceNumberFieldName(key);
            // An allocation size of 1 means each new object draws a single value from the named
            // database sequence into its key column.
            getLogin().addSequence(new NativeSequence(sequence, 1, false));
        }
        addDescriptor(descriptor);
        return descriptor;
    }

    /** Maps a boolean attribute to a NUMBER(1) column holding 1 or 0. */
    private static void addBoolean(RelationalDescriptor descriptor, String attribute, String column) {
        DirectToFieldMapping mapping = (DirectToFieldMapping)descriptor.addDirectMapping(attribute, column);
        ObjectTypeConverter converter = new ObjectTypeConverter(mapping);
        // The field classification makes writes bind an Integer, so setCustom(true) stores 1 in
        // CUSTOM and a stored 0 reads back as false.
        converter.setFieldClassification(Integer.class);
        converter.addConversionValue(Integer.valueOf(1), Boolean.TRUE);
        converter.addConversionValue(Integer.valueOf(0), Boolean.FALSE);
        mapping.setConverter(converter);
    }
}
