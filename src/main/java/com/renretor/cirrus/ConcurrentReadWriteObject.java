/*
 * Gives subclasses lock and unlock helpers over one static read-write lock that all instances of
 * all subclasses share, so a writer anywhere blocks every reader. Each lock needs a matching
 * unlock on the same thread.
 */
package com.renretor.cirrus;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ConcurrentReadWriteObject {

    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final Lock readLock = readWriteLock.readLock();
    private static final Lock writeLock = readWriteLock.writeLock();

    protected void readLock() {
        readLock.lock();
    }

    protected void readUnlock() {
        readLock.unlock();
    }

    protected void writeLock() {
        writeLock.lock();
    }

    protected void writeUnlock() {
        writeLock.unlock();
    }
}
