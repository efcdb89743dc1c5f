/*
 * Does no terminal work: execute completes at once, and the tag only shows in toString to tell
 * instances apart.
 */
package com.velvelor.breezeptt.command;

public class EmptyHolderCommand extends PttCommand{
    String tag;

    public EmptyHolderCommand(String tag) {
        this.tag = tag;
    }

    @Override
    public void execute(Object target) {
        complete();
    }

    @Override
    public String toString() {
        return "EmptyHolderCommand(Tag=" + tag + ")";
    }
}
