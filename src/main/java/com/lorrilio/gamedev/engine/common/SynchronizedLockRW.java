package com.lorrilio.gamedev.engine.common;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lock for read / write situation.
 *
 */
public class SynchronizedLockRW extends SynchronizedLock {
    
	private ReadWriteLock rwLock;
    public final SynchronizedLock read;

    public SynchronizedLockRW(ReadWriteLock rwLock) {
    	// The inherited lock(), unlock() and conditions use the write lock, so they are exclusive.
    	// Shared access goes through read.
    	super(rwLock.writeLock());
        this.rwLock= rwLock;
        read= new SynchronizedLock(rwLock.readLock()) {
            @Override
            protected Condition newCondition() {
                // a shared read lock makes no condition of its own
                return new ReadCondition(getInternalLock());
            }
        };
    }
    
    public SynchronizedLockRW() {
    	// Fair by default, like SynchronizedLock.
    	this(new ReentrantReadWriteLock(true));
    }
    
    public SynchronizedLockRW(boolean fair) {
    	this(new ReentrantReadWriteLock(fair));
    }
    
    
    // ------------------------------------------------------------------------

    /** Add locked code and returns this lock. */
    @Override
	public SynchronizedLockRW addLockedCode() {
        // The condition belongs to the write lock, so waits on it must hold that lock.
        super.createLockedCode();
        return this;
    }
    
    /** Add reading locked code and returns this lock. */    
    public SynchronizedLockRW addReadLockedCode() {
        read.addLockedCode();
        return this;
    }


    public ReadWriteLock getInternalReadWriteLock() {
        return rwLock;
    }

    /**
     * Condition for the read lock: a waiter gives up its read lock inside this object's monitor, so
     * a wake made after that, under the read or the write lock, reaches it. It takes the read lock
     * again after the wait, outside the monitor.
     */
    private static class ReadCondition implements Condition {

        private final Lock lock;

        ReadCondition(Lock lock) {
            this.lock= lock;
        }

        /** Waits at most millis, 0 meaning without limit; false if the time ran out. */
        private boolean waitFor(long millis) throws InterruptedException {
            long end= System.currentTimeMillis() + millis;
            try {
                synchronized(this) {
                    lock.unlock();
                    wait(millis);
                }
            } finally {
                lock.lock();
            }
            return millis == 0 || System.currentTimeMillis() < end;
        }

        public void await() throws InterruptedException {
            waitFor(0);
        }

        public void awaitUninterruptibly() {
            try {
                waitFor(0);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public long awaitNanos(long nanos) throws InterruptedException {
            long start= System.nanoTime();
            waitFor(Math.max(1, TimeUnit.NANOSECONDS.toMillis(nanos)));
            return nanos - (System.nanoTime() - start);
        }

        public boolean await(long time, TimeUnit unit) throws InterruptedException {
            return waitFor(Math.max(1, unit.toMillis(time)));
        }

        public boolean awaitUntil(Date deadline) throws InterruptedException {
            long millis= deadline.getTime() - System.currentTimeMillis();
            return millis > 0 && waitFor(millis);
        }

        public synchronized void signal() {
            notify();
        }

        public synchronized void signalAll() {
            notifyAll();
        }
    }
    
}
