// Stand-in for the host platform's entity resolvers: the lookup they share, one identity-store row by key.
package oracle.iam.platform.utils.entityresolver.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.vo.BasicExternalEntity;
import oracle.iam.platform.utils.SuperRuntimeException;
import oracle.iam.platform.utils.entityresolver.IExternalEntity;
import oracle.iam.platform.utils.entityresolver.IExternalEntity.Attribute;
import oracle.iam.platform.utils.entityresolver.IExternalEntity.EntityType;
import oracle.iam.platform.utils.entityresolver.IExternalEntityResolver;

abstract class HostEntityResolver implements IExternalEntityResolver {
    private final EntityType type;
    private final String select;
    private final String keyColumn;
    private final String nameColumn;
    private final Attribute[] attributes;

    /**
     * Reads the key column and then the given columns, one per attribute, from the table. A key
     * that is not a number is looked up in the name column, or not found when there is none.
     */
    HostEntityResolver(EntityType type, String table, String keyColumn, String nameColumn, String columns,
                       Attribute... attributes) {
        this.type = type;
        this.select = "SELECT " + keyColumn + ", " + columns + " FROM " + table + " WHERE ";
        this.keyColumn = keyColumn;
        this.nameColumn = nameColumn;
        this.attributes = attributes;
    }

    public EntityType getExternalEntityType() {
        return type;
    }

    /**
     * The entity with this key (its id is the numeric key as text); for an unknown key, one that
     * holds the key and no attributes.
     */
    public BasicExternalEntity getExternalEntity(String key) {
        BasicExternalEntity entity = find(key);
        return (entity == null) ? BasicExternalEntity.getInstance(key) : entity;
    }

    /** The entity with this key (its id is the numeric key as text), or null. */
    private BasicExternalEntity find(String key) {
        String column = keyColumn;
        Object value;
        try {
            value = Long.valueOf(key);
        } catch (NumberFormatException e) {
            if (nameColumn == null || key == null) {
                return null;
            }
            column = nameColumn;
            value = key;
        }
        try (Connection con = Platform.getOperationalDS().getConnection();
             PreparedStatement ps = con.prepareStatement(select + column + " = ?")) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                BasicExternalEntity entity = BasicExternalEntity.getInstance(rs.getString(1));
                for (int i = 0; i < attributes.length; i++) {
                    entity.with(attributes[i], rs.getString(i + 2));
                }
                return entity;
            }
        } catch (SQLException e) {
            throw new SuperRuntimeException(e.getMessage(), e);
        }
    }

    public Map<String, IExternalEntity> getExternalEntities(List<String> keys) {
        Map<String, IExternalEntity> found = new HashMap<String, IExternalEntity>();
        for (String key : keys) {
            IExternalEntity entity = find(key);
            if (entity != null) {
                found.put(key, entity);
            }
        }
        return found;
    }

    /** ID_STRING_TO_LONG: the numeric key of the entity that the given entity's id names, or null. */
    public Object transform(Transform transform, IExternalEntity entity) {
        BasicExternalEntity found = find(((BasicExternalEntity)entity).getId());
        return found == null ? null : Long.valueOf(found.getId());
    }
}
