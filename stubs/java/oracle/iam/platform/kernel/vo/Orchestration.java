// Stand-in for the host orchestration kernel: an operation with its named parameters.
package oracle.iam.platform.kernel.vo;

import java.util.Map;

public interface Orchestration {
    String getOperation();

    void addParameter(String name, Object value);

    Map<String, Object> getParameters();
}
