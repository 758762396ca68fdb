/*
 * Retry predicate whose final test delegates to the overridable canRetry, which by default allows
 * a retry for every error.
 */
package com.obtania.forummaoyt.meet.base.retrofit;

import io.reactivex.functions.Predicate;

public class RetryStrategy implements Predicate<Throwable> {

    protected boolean canRetry(Throwable throwable) {
        return true;
    }

    @Override
    public final boolean test(Throwable throwable) throws Exception {
        return canRetry(throwable);
    }
}
