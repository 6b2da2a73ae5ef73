/*
 * Factory that turns a ResultCallback into a single-use OutcomeReceiver for platform callbacks.
 */
package app.locale;

import android.os.OutcomeReceiver;

import callback.ResultCallback;

public abstract class OutcomeReceiverKt {
    public static final <T> OutcomeReceiver<T, Throwable> asOutcomeReceiver(ResultCallback continuation) {
        return new ContinuationOutcomeReceiver(continuation);
    }
}
