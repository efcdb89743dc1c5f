/*
 * Wraps one int count fixed at construction and read back through getCount.
 */
package com.velvelor.breezeptt.event;

public class ValueHolder {
    public ValueHolder(int count) {
        this.count = count;
    }

    int count;

    public int getCount() {
        return count;
    }
}
