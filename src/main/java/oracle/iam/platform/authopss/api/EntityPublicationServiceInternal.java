package oracle.iam.platform.authopss.api;

import java.util.List;
import java.util.Map;

import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.vo.EntityPublication;

/**
 * Publishes entities (such as admin roles) to organizations.
 */
public interface EntityPublicationServiceInternal {
    /** Stores the publications and returns the stored ones. */
    List<EntityPublication> addEntityPublications(List<EntityPublication> publications);

    /** Publishes each entity to the subject's own organization. */
    void autoPublish(String subjectId, List<String> entityIds, Resources entityType);

    /** The entity's publications, sorted and paged as the control parameters say. */
    List<EntityPublication> listEntityPublications(Resources entityType, String entityId,
                                                   Map<String, Object> controlParams);

    void removeEntityPublications(List<EntityPublication> publications);

    /** Reloads the entity's publications from the database. */
    void refreshObject(String entityId, Resources entityType);
}
