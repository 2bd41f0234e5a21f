// Stand-in for the host orchestration kernel: an orchestration that runs only post-process handlers.
package oracle.iam.platform.kernel.vo;

public class PostProcessOnlyOrchestration extends AbstractGenericOrchestration {
    public PostProcessOnlyOrchestration(String operation, boolean async, OrchestrationTarget target) {
        super(operation, target);
    }
}
