/*
 * Wraps ArrayList so that each of the six overridden operations holds the list's own monitor while
 * it runs; methods inherited unchanged, such as iteration, set or addAll, take no lock.
 */
package com.talravik.sineemobile.Utils;

import java.util.ArrayList;

/**
 * List whose element operations lock the list, so threads can share it.
 */
public class SyncList<E> extends ArrayList<E> {
    @Override
    public synchronized boolean add(E e) {
        return super.add(e);
    }

    @Override
    public synchronized E get(int index) {
        return super.get(index);
    }

    @Override
    public synchronized E remove(int index) {
        return super.remove(index);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
