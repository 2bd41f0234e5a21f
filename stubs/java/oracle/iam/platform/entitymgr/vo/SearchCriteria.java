// Stand-in for the host platform's entity-manager search criterion: a column (or a nested
// criterion) compared with a value (or a nested criterion) by an operator.
package oracle.iam.platform.entitymgr.vo;

import java.io.Serializable;

public class SearchCriteria implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Operator {
        AND, OR, EQUAL, NOT_EQUAL, BEGINS_WITH, ENDS_WITH, CONTAINS, DOES_NOT_CONTAIN,
        DOES_NOT_BEGIN_WITH, DOES_NOT_END_WITH, GREATER_THAN, LESS_THAN
    }

    private final Object firstArgument;
    private final Object secondArgument;
    private final Operator operator;

    public SearchCriteria(Object firstArgument, Object secondArgument, Operator operator) {
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
        this.operator = operator;
    }

    public Object getFirstArgument() {
        return firstArgument;
    }

    public Object getSecondArgument() {
        return secondArgument;
    }

    public Operator getOperator() {
        return operator;
    }
}
