package com.lorrilio.gamedev.engine.common;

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
        read= new SynchronizedLock(rwLock.readLock());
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
    
}
