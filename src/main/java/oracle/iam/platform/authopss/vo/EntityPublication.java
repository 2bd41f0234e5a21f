package oracle.iam.platform.authopss.vo;

import java.io.Serializable;

import oracle.iam.platform.authopss.api.PolicyConstants.Resources;

/**
 * The publication of an entity (such as an admin role) to an organization (its root scope),
 * which makes the entity visible to those whose grants are limited to that organization.
 */
public class EntityPublication implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long entityPublicationId;
    private String entityType;
    /** The entity id as stored. */
    private Long entityIdAsLong;
    /** The entity id as given, which a non-numeric (external) id keeps. */
    private String entityId;
    private String rootScopeId;
    private String rootScopeName;

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Resources getEntityTypeAsEnum() {
        return (entityType == null) ? null : Resources.valueOf(entityType);
    }

    public String getEntityId() {
        if (entityId != null) {
            return entityId;
        }
        return (entityIdAsLong == null) ? null : entityIdAsLong.toString();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
        try {
            this.entityIdAsLong = Long.valueOf(entityId);
        } catch (NumberFormatException e) {
            this.entityIdAsLong = null;
        }
    }

    public Long getEntityIdAsLong() {
        return entityIdAsLong;
    }

    public void setEntityIdAsLong(Long entityIdAsLong) {
        this.entityIdAsLong = entityIdAsLong;
    }

    public String getRootScopeId() {
        return rootScopeId;
    }

    public void setRootScopeId(String rootScopeId) {
        this.rootScopeId = rootScopeId;
    }

    public String getRootScopeName() {
        return rootScopeName;
    }

    public void setRootScopeName(String rootScopeName) {
        this.rootScopeName = rootScopeName;
    }

    public String toString() {
        return "EntityPublication[" + entityType + " " + getEntityId() + " in " + rootScopeId
            + (rootScopeName == null ? "" : " (" + rootScopeName + ")") + "]";
    }
}
