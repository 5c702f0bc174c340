/*
 * Wraps one Condition so a holder of its lock can wait on it or wake its waiters; SynchronizedLock
 * builds one from its own lock and forwards its wait and wake calls here.
 */
package com.lorrilio.gamedev.engine.common;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

public class LockedCode {

    // condition of the owning lock
    private Condition condition;

    public LockedCode(Condition condition) {
        this.condition= condition;
    }

    public void releaseLockAndWait() throws InterruptedException {
        condition.await();
    }

    public void releaseLockAndWaitUninterruptibly() {
        condition.awaitUninterruptibly();
    }

    /**
     * The time is in milliseconds; the result is false if it ran out before a wake.
     */
    public boolean releaseLockAndWait(long time) throws InterruptedException {
        return condition.await(time, TimeUnit.MILLISECONDS);
    }

    public boolean releaseLockAndWait(Date timeout) throws
        InterruptedException {

        return condition.awaitUntil(timeout);
    }

    /**
     * Wakes one waiter; wakeAll wakes every waiter.
     */
    public void wake() {
        condition.signal();
    }

    public void wakeAll() {
        condition.signalAll();
    }

    public Condition getCondition() {
        return condition;
    }

}
