// Stand-in for the host platform's resolver of identity entities by key.
package oracle.iam.platform.utils.entityresolver;

import java.util.List;
import java.util.Map;

public interface IExternalEntityResolver {
    enum Transform { ID_STRING_TO_LONG }

    IExternalEntity.EntityType getExternalEntityType();

    /** The entities found for the keys, by key; keys with no entity are left out. */
    Map<String, IExternalEntity> getExternalEntities(List<String> keys);

    IExternalEntity getExternalEntity(String key);

    Object transform(Transform transform, IExternalEntity entity);
}
