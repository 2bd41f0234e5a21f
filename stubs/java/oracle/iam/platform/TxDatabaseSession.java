// Stand-in for the host platform's database session: its active unit of work is that of the
// current thread's transaction (see OIMTransactionManager).
package oracle.iam.platform;

import oracle.iam.platform.tx.OIMTransactionManager;

import org.eclipse.persistence.internal.sessions.DatabaseSessionImpl;
import org.eclipse.persistence.sessions.Project;
import org.eclipse.persistence.sessions.UnitOfWork;

class TxDatabaseSession extends DatabaseSessionImpl {
    private static final long serialVersionUID = 1L;

    TxDatabaseSession(Project project) {
        super(project);
    }

    public UnitOfWork getActiveUnitOfWork() {
        return OIMTransactionManager.getActiveUnitOfWork();
    }
}
