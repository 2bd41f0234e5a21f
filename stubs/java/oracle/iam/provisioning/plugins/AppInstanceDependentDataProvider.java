// Stand-in for the host provisioning module's dependent data provider of application instances.
package oracle.iam.provisioning.plugins;

import oracle.iam.platform.authopss.api.IDependentDataProvider;

public class AppInstanceDependentDataProvider implements IDependentDataProvider {
}
