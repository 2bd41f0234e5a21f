// Stand-in for the host orchestration kernel: the state every orchestration keeps.
package oracle.iam.platform.kernel.vo;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractGenericOrchestration implements Orchestration {
    private final String operation;
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    protected AbstractGenericOrchestration(String operation, OrchestrationTarget target) {
        // Drops the target, unlike the host class, whose getTarget() returns it.
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
