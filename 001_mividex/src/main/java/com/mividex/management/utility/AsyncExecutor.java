/*
 * Declares a prepare hook, a step producing a T result, and a completion hook that takes that
 * result.
 */
package com.mividex.management.utility;

public interface AsyncExecutor<T> {
    public void executePrepare();

    public T asyncExecute();

    public void executeComplete(T result);
}
