// Stand-in for the host platform's role resolver, over the UGP table (by key or by role name).
package oracle.iam.platform.utils.entityresolver.impl;

import oracle.iam.platform.utils.entityresolver.IExternalEntity.Attribute;
import oracle.iam.platform.utils.entityresolver.IExternalEntity.EntityType;

public class RoleResolver extends HostEntityResolver {
    public RoleResolver() {
        super(EntityType.ROLE, "UGP", "UGP_KEY", "UGP_NAME", "UGP_NAME, UGP_CATEGORY_NAME, UGP_CATEGORY_KEY",
              Attribute.ROLE_NAME, Attribute.ROLE_CATEGORY_NAME, Attribute.ROLE_CATEGORY_KEY);
    }
}
