// Stand-in for the host platform's user resolver, over the USR table.
package oracle.iam.platform.utils.entityresolver.impl;

import oracle.iam.platform.utils.entityresolver.IExternalEntity.Attribute;
import oracle.iam.platform.utils.entityresolver.IExternalEntity.EntityType;

public class UserResolver extends HostEntityResolver {
    public UserResolver() {
        super(EntityType.USER, "USR", "USR_KEY", null, "USR_LOGIN", Attribute.USER_NAME);
    }
}
