// Stand-in for the host orchestration kernel: an entity type as the orchestration's target.
package oracle.iam.platform.kernel.vo;

public class EntityOrchestration implements OrchestrationTarget {
    public EntityOrchestration(String entityType) {
    }
}
