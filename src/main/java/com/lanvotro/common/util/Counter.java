/*
 * Holds a long tally that callers step by one or by an int delta, which may be negative; nothing
 * is synchronized.
 */
package com.lanvotro.common.util;

/**
 * a mutable counter
 */
public final class Counter {
    private long count = 0;

    public void add(){
        count ++;
    }

    public void add(int delta){
        count += delta;
    }

    public long getCount(){
        return(count);
    }

    public String toString(){
        return String.valueOf(count);
    }
}
