package oracle.iam.platform.authopss.api;

/**
 * Plug-in point of the providers of an entity type's dependent data.
 */
public interface IDependentDataProvider {
}
