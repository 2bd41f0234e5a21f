// Stand-in for the host orchestration kernel: what an orchestration acts on.
package oracle.iam.platform.kernel.vo;

public interface OrchestrationTarget {
}
