// Stand-in for the host platform's view of an identity entity (role, organization, user).
package oracle.iam.platform.utils.entityresolver;

public interface IExternalEntity {
    enum Attribute { ROLE_NAME, ROLE_CATEGORY_NAME, ROLE_CATEGORY_KEY, ORG_STATUS, ORG_NAME, USER_NAME }

    enum EntityType { ROLE, ORGANIZATION, USER }

    enum Status { ACTIVE, DISABLED }

    String resolve(Attribute attribute);
}
