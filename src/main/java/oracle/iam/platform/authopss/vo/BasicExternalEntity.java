/*
 * Describes an entity by its id and a set of attributes added step by step, for callers of
 * IExternalEntity.resolve.
 */
package oracle.iam.platform.authopss.vo;

import java.util.EnumMap;
import java.util.Map;

import oracle.iam.platform.utils.entityresolver.IExternalEntity;

/**
 * An identity entity known by its id, with the attributes a resolver found for it.
 */
public class BasicExternalEntity implements IExternalEntity {
    private final String id;
    /**
     * Each attribute holds at most one value.
     */
    private final Map<Attribute, String> attributes = new EnumMap<Attribute, String>(Attribute.class);

    private BasicExternalEntity(String id) {
        this.id = id;
    }

    public static BasicExternalEntity getInstance(String id) {
        return new BasicExternalEntity(id);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this so that calls can be chained, and a repeated attribute replaces its earlier
     * value.
     */
    public BasicExternalEntity with(Attribute attribute, String value) {
        attributes.put(attribute, value);
        return this;
    }

    /**
     * Returns null for an attribute that was never set.
     */
    public String resolve(Attribute attribute) {
        return attributes.get(attribute);
    }
}
