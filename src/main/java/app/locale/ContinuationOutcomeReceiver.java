/*
 * Adapts a platform OutcomeReceiver to a ResultCallback, turning a result into a successful
 * Outcome and an error into a failed one. The inherited AtomicBoolean records whether an outcome
 * has already been delivered.
 */
package app.locale;

import android.os.OutcomeReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import callback.ResultCallback;
import result.Failures;
import result.Outcome;

final class ContinuationOutcomeReceiver<T> extends AtomicBoolean implements OutcomeReceiver<T, Throwable> {
    private final ResultCallback continuation;

    public ContinuationOutcomeReceiver(ResultCallback continuation) {
        super(false);
        this.continuation = continuation;
    }

    @Override // android.os.OutcomeReceiver
    public void onResult(T result) {
        // compareAndSet lets only the first of onResult or onError complete the continuation;
        // later calls are ignored.
        if (compareAndSet(false, true)) {
            this.continuation.complete(Outcome.of(result));
        }
    }

    @Override // android.os.OutcomeReceiver
    public void onError(Throwable error) {
        if (compareAndSet(false, true)) {
            ResultCallback callback = this.continuation;
            Outcome.Companion companion = Outcome.Companion;
            callback.complete(Outcome.of(Failures.create(error)));
        }
    }

    public String toString() {
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ")";
    }
}
