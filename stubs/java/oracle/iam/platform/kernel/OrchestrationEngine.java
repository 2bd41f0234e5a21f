// Stand-in for the host orchestration kernel's engine.
package oracle.iam.platform.kernel;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

public interface OrchestrationEngine {
    void orchestrate(AbstractGenericOrchestration orchestration);
}
