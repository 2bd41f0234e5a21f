// Stand-in for the host platform's transaction callback.
package oracle.iam.platform.tx;

import org.springframework.transaction.TransactionStatus;

public interface OIMTransactionCallback<T> {
    T process(TransactionStatus txStatus) throws Throwable;
}
