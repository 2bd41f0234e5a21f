// Stand-in for the host orchestration kernel's engine: runs at once, in the caller's thread and
// transaction, every handler registered (through java.util.ServiceLoader) for the operation.
package oracle.iam.platform.kernel;

import java.util.ServiceLoader;

import oracle.iam.platform.kernel.spi.PostProcessHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

public class OrchestrationEngineImpl implements OrchestrationEngine {
    public void orchestrate(AbstractGenericOrchestration orchestration) {
        for (PostProcessHandler handler : ServiceLoader.load(PostProcessHandler.class)) {
            if (handler.getOperation().equals(orchestration.getOperation())) {
                handler.execute(orchestration);
            }
        }
    }
}
