// Stand-in for androidx.room:room-rxjava2's RxRoom, which no registry here serves.
// Only the member that the DAOs call, handing on to RxJava 2.
package androidx.room;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public final class RxRoom {

    private RxRoom() {
    }

    /**
     * A Single that runs the callable on each subscription and emits its result or its error.
     */
    public static <T> Single<T> createSingle(final Callable<? extends T> callable) {
        return Single.fromCallable(callable);
    }
}
