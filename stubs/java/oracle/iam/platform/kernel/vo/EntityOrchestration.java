// Stand-in for the host orchestration kernel: an entity type as the orchestration's target.
package oracle.iam.platform.kernel.vo;

public class EntityOrchestration implements OrchestrationTarget {
    private final String type;

    public EntityOrchestration(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
