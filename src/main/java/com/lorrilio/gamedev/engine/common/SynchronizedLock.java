package com.lorrilio.gamedev.engine.common;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps a Lock plus at most one current LockedCode, which the wait and wake methods use. Those
 * methods throw NullPointerException until addLockedCode or createLockedCode has been called.
 */
public class SynchronizedLock {
    
    // ------------------------------------------------------------------------
    
    /** Represent synchronized code for this lock. */
    private LockedCode lockedCode;

    /** Represent synchronized lock. */
    private Lock lock;
    
    // ------------------------------------------------------------------------
    
    public SynchronizedLock(Lock lock) {
        this.lock= lock;
    }
    
    public SynchronizedLock() {
        // Fair by default, so waiting threads acquire in arrival order.
        this(new ReentrantLock(true));
    }
    
    public SynchronizedLock(boolean fair) {
    	this(new ReentrantLock(fair));
    }
    
    // ------------------------------------------------------------------------
    
    /** Blocking until this lock is acquired. */
    public void lock() {
        lock.lock();
    }

    public void lockInterruptibly() throws InterruptedException {
        lock.lockInterruptibly();
    }
    
    public boolean acquireLock() {
        try {
            // A zero timeout, unlike plain tryLock(), still honours a fair lock's queue. An
            // interrupt while trying is rethrown unchecked.
            return lock.tryLock(0L, TimeUnit.SECONDS);
        }
        catch (InterruptedException e ) {
            throw new RuntimeException(e);
        }
    }
    /** Acquire lock within the specified time in milliseconds. */
    public boolean acquireLock(long time) {
        try {
            return lock.tryLock(time, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e ) {
            throw new RuntimeException(e);
        }
    }
    /** Releases this lock. */
    public void unlock() {
        lock.unlock();
    }
    // ------------------------------------------------------------------------

	public SynchronizedLock addLockedCode() {
        createLockedCode();
        return this;
    }

    public LockedCode createLockedCode() {
        // Replaces any earlier condition. Threads still waiting on the old one are no longer
        // reached by wake or wakeAll here.
        lockedCode= new LockedCode(newCondition());
        return lockedCode;
    }

    /** The condition of a new locked code: the lock's own. */
    protected Condition newCondition() {
        return lock.newCondition();
    }
    
	/**
	 * Wait this lock into the waiting pools.
	 * @throws InterruptedException
	 */
    public void releaseLockAndWait() throws InterruptedException {
        lockedCode.releaseLockAndWait();
    }

    public void releaseLockAndWaitUninterruptibly() {
        lockedCode.releaseLockAndWaitUninterruptibly();
    }
    
	/**
	 * Wait this lock into the waiting pools for specified time.
	 * @throws InterruptedException
	 */
    public boolean releaseLockAndWait(long time) throws InterruptedException {
        return lockedCode.releaseLockAndWait(time);
    }

    public boolean releaseLockAndWait(Date timeout) throws InterruptedException {
        return lockedCode.releaseLockAndWait(timeout);
    }

    /**
     * Acquires this lock, wakes up one thread waiting on the locked code and
     * releases the lock again.
     */
    public void wakeNow() {
    	// A condition can be signalled only by the lock holder, hence the lock around the signal.
    	lock();try{lockedCode.wake();}finally{unlock();}
    }

    public boolean wakeNowTry() {
    	// Returns false without signalling if the lock is not free right now.
    	if(!acquireLock())return false;
    	try{lockedCode.wake();}finally{unlock();}
    	return true;
    }
    
    public boolean wakeNowTry(long time) {
    	if(!acquireLock(time))return false;
    	try{lockedCode.wake();}finally{unlock();}
    	return true;
    }
    
    public void wakeAllNow() {
    	lock();try{lockedCode.wakeAll();}finally{unlock();}
    }

    public boolean wakeAllNowTry() {
    	if(!acquireLock())return false;
    	try{lockedCode.wakeAll();}finally{unlock();}
    	return true;
    }
    
    public boolean wakeAllNowTry(long time) {
    	if(!acquireLock(time))return false;
    	try{lockedCode.wakeAll();}finally{unlock();}
    	return true;
    }
    
	/**
	 * Wake up this lock from standby state. Make sure at least this thread already gain the
	 * lock on this object.
	 */
    public void wake() {
        // Caller must already hold the lock.
        lockedCode.wake();
    }

    public void wakeAll() {
        lockedCode.wakeAll();
    }
    

    public Lock getInternalLock() {
        return lock;
    }
    
    public LockedCode getInternalLockedCode() {
        return lockedCode;
    }
}
