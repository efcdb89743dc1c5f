/*
 * Declares one accessor for a label string.
 */
package com.velvelor.breezeptt.state;

public interface Labeled {
    String getLabel();
}
