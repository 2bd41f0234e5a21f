// Stand-in for the host orchestration kernel: a handler registered (through java.util.ServiceLoader)
// for one operation.
package oracle.iam.platform.kernel.spi;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

public interface PostProcessHandler {
    String getOperation();

    void execute(AbstractGenericOrchestration orchestration);
}
