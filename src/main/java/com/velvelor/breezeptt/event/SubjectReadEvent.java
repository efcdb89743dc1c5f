package com.velvelor.breezeptt.event;

/**
 * Posted by the thread reader when a thread's read state changes: allRead is true once every
 * article of the thread titled title has been read, and newPushItemCount counts the articles
 * with pushes. The board list updates the matching subject row.
 */
public class SubjectReadEvent {
    public SubjectReadEvent(String title, boolean allRead, int newPushItemCount) {
        this.title = title;
        this.allRead = allRead;
        this.newPushItemCount = newPushItemCount;
    }

    String title;
    boolean allRead;
    int newPushItemCount;

    public String getTitle() {
        return title;
    }

    public boolean isAllRead() {
        return allRead;
    }

    public int getNewPushItemCount() {
        return newPushItemCount;
    }
}
