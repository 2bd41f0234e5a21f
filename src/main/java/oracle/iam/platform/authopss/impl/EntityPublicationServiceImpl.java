/*
 * Stores and reads ENTITY_PUBLICATION rows through the platform's EclipseLink session. Writes and
 * deletes go through inUnitOfWork, so they join a unit of work already active on the session, or
 * else commit at once. Reads select by entity type id and numeric entity id. autoPublish finds the
 * subject's organization in USR and passes one publication per entity to addEntityPublications.
 */
package oracle.iam.platform.authopss.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.EntityPublicationServiceInternal;
import oracle.iam.platform.authopss.api.PolicyConstants.Resources;
import oracle.iam.platform.authopss.util.AuthOpssUtils;
import oracle.iam.platform.authopss.vo.EntityPublication;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.DirectReadQuery;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Publications of entities to organizations, stored in ENTITY_PUBLICATION.
 */
public class EntityPublicationServiceImpl implements EntityPublicationServiceInternal {

    public List<EntityPublication> addEntityPublications(List<EntityPublication> publications) {
        // Callers get back the unit of work's registered working copies, not the list they passed
        // in.
        return (List<EntityPublication>)inUnitOfWork(work -> work.registerAllObjects(publications));
    }

    public void autoPublish(String subjectId, List<String> entityIds, Resources entityType) {
        // The subject's organization is its USR.ACT_KEY; for alice (USR_KEY 11) that is 2.
        DirectReadQuery query = new DirectReadQuery(new SQLCall("SELECT ACT_KEY FROM USR WHERE USR_KEY = #usr_key"));
        query.addArgument("usr_key");
        List<?> orgs = (List<?>)Platform.getToplinkSession().executeQuery(query, Collections.singletonList(subjectId));
        // A subject without an organization publishes nowhere.
        if (orgs.isEmpty() || orgs.get(0) == null) {
            return;
        }
        // Whatever numeric type the driver returns, the key becomes plain digits, for example 2
        // becomes "2", which is then stored as rootScopeId.
        String orgId = String.valueOf(((Number)orgs.get(0)).longValue());
        List<EntityPublication> publications = new ArrayList<EntityPublication>();
        for (String entityId : entityIds) {
            EntityPublication publication = new EntityPublication();
            publication.setEntityType(entityType.getId());
            // Entity ids must be numeric strings, because listEntityPublications compares
            // ENTITY_ID with Long.valueOf(entityId), and a non-numeric id throws
            // NumberFormatException there.
            publication.setEntityId(entityId);
            publication.setRootScopeId(orgId);
            publications.add(publication);
        }
        addEntityPublications(publications);
    }

    public List<EntityPublication> listEntityPublications(Resources entityType, String entityId,
                                                          Map<String, Object> controlParams) {
        ExpressionBuilder builder = new ExpressionBuilder();
        // The type is matched by Resources.getId(), the enum name such as "ADMIN_ROLES", which is
        // the same value autoPublish stores and SearchAuthorizationUtil filters on.
        ReadAllQuery query = new ReadAllQuery(EntityPublication.class,
            builder.get("entityType").equal(entityType.getId())
                .and(builder.get("entityIdAsLong").equal(Long.valueOf(entityId))));
        // The control parameters add the sorting and paging; refreshObject passes null here.
        AuthOpssUtils.massageQueryWithAdditionalParams(query, controlParams);
        return (List<EntityPublication>)Platform.getToplinkSession().executeQuery(query);
    }

    public void removeEntityPublications(List<EntityPublication> publications) {
        inUnitOfWork(work -> {
            work.deleteAllObjects(publications);
            return null;
        });
    }

    public void refreshObject(String entityId, Resources entityType) {
        Session session = Platform.getToplinkSession();
        for (EntityPublication publication : listEntityPublications(entityType, entityId, null)) {
            // Each publication just listed is re-read from the database into that same object.
            session.refreshObject(publication);
        }
    }

    /** Runs the job in the session's active unit of work, or else in a new one that it commits. */
    private static Object inUnitOfWork(Function<UnitOfWork, Object> job) {
        Session session = Platform.getToplinkSession();
        UnitOfWork work = session.getActiveUnitOfWork();
        // When a unit of work is already active, the job's changes reach the database only when
        // that unit of work's owner commits. Only a unit of work acquired here is committed here.
        boolean own = (work == null);
        if (own) {
            work = session.acquireUnitOfWork();
        }
        Object result = job.apply(work);
        if (own) {
            work.commit();
        }
        return result;
    }
}
