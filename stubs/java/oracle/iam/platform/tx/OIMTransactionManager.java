// Stand-in for the host platform's transaction manager: one transaction per thread, whose
// EclipseLink unit of work the session's getActiveUnitOfWork() returns. A call inside a
// transaction joins it (PROPAGATION_REQUIRED).
package oracle.iam.platform.tx;

import oracle.iam.platform.Platform;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.transaction.support.SimpleTransactionStatus;

public class OIMTransactionManager {
    private static final ThreadLocal<UnitOfWork> WORK = new ThreadLocal<UnitOfWork>();
    private static final ThreadLocal<SimpleTransactionStatus> STATUS = new ThreadLocal<SimpleTransactionStatus>();

    public static UnitOfWork getActiveUnitOfWork() {
        return WORK.get();
    }

    /** Only PROPAGATION_REQUIRED is offered: a call inside a transaction always joins it. */
    public void setPropagationBehavior(int propagationBehavior) {
    }

    /**
     * Runs the callback in the current transaction, or else in a new one whose unit of work is
     * committed when the callback returns and the transaction is not marked rollback-only, and
     * released otherwise. A runtime exception from the callback reaches the caller unchanged.
     */
    public <T> T execute(OIMTransactionCallback<T> callback) {
        if (WORK.get() != null) {
            return process(callback, STATUS.get());
        }
        UnitOfWork work = Platform.getToplinkSession().acquireUnitOfWork();
        // The database transaction starts now, so that work done through Platform.getOperationalDS()
        // meanwhile is committed or rolled back with the unit of work.
        work.beginEarlyTransaction();
        SimpleTransactionStatus status = new SimpleTransactionStatus(true);
        WORK.set(work);
        STATUS.set(status);
        try {
            T result = process(callback, status);
            if (status.isRollbackOnly()) {
                work.release();
            } else {
                work.commit();
            }
            return result;
        } catch (RuntimeException e) {
            work.release();
            throw e;
        } finally {
            WORK.remove();
            STATUS.remove();
        }
    }

    private static <T> T process(OIMTransactionCallback<T> callback, SimpleTransactionStatus status) {
        try {
            return callback.process(status);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
