// Stand-in for the host platform's organization resolver, over the ACT table.
package oracle.iam.platform.utils.entityresolver.impl;

import oracle.iam.platform.utils.entityresolver.IExternalEntity.Attribute;
import oracle.iam.platform.utils.entityresolver.IExternalEntity.EntityType;

public class OrganizationResolver extends HostEntityResolver {
    public OrganizationResolver() {
        super(EntityType.ORGANIZATION, "ACT", "ACT_KEY", null, "ACT_NAME, ACT_STATUS",
              Attribute.ORG_NAME, Attribute.ORG_STATUS);
    }
}
