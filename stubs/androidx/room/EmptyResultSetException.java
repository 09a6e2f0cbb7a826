// Stand-in for androidx.room:room-rxjava2's EmptyResultSetException, which no registry here serves.
package androidx.room;

/**
 * Thrown by a DAO's Single when its query returns no row.
 */
public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
