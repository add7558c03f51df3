/*
 * Carries a saved work-time item list with the caller fragment type and the list and round ids;
 * the values are set once in the constructor and read through getters.
 */
package com.fenvelio.sintom.events;

import com.fenvelio.sintom.dao.WorkTimeListItem;

import java.util.List;

public class WorkTimeListSavedEvent {
    private List<WorkTimeListItem> mItems;
    private long mCallerFragmentType;
    private long mListId;
    private long mRoundId;

    /**
     * The list is kept by reference, not copied.
     */
    public WorkTimeListSavedEvent(long callerFragmentType, List<WorkTimeListItem> items, long listId, long roundId) {
        this.mCallerFragmentType = callerFragmentType;
        this.mItems = items;
        this.mListId = listId;
        this.mRoundId = roundId;
    }

    /**
     * Hands back the very list passed in, so edits by a receiver also reach the sender's list.
     */
    public List<WorkTimeListItem> getItems() { return mItems; }
    public long getRoundId() { return mRoundId; }
    public long getListId() { return mListId; }
    public long getCallerFragmentType() { return mCallerFragmentType; }

}
