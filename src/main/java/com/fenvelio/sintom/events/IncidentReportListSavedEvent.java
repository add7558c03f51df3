/*
 * Bundles the data of a saved incident report list: the answers, the caller fragment type, the
 * round type and planned round, a barcode, the planned shift and a start time. It also holds a
 * callback and flags for terminating the application, coming from the lock screen and clearing
 * data. The class has no setters, so each value is fixed once constructed, though the list and the
 * runnable are shared references.
 */
package com.fenvelio.sintom.events;

import com.fenvelio.sintom.dao.IncidentReportListAnswer;

import java.util.List;

public class IncidentReportListSavedEvent {
    private List<IncidentReportListAnswer> answers;
    private long mCallerFragmentType;
    private long mSelectedRoundType;
    private long mPlannedRoundId;
    private String mBarcode;
    private boolean mTerminateApplication;
    private boolean mFromLockscreen;
    private String mStartTime;
    private long mplannedShiftId;
    private Runnable mOnFinishedRunnable;
    private boolean mCleardata;

    /**
     * Argument order differs from field order: answers come fifth, and plannedShiftId comes before
     * startTime, so callers must follow this signature.
     */
    public IncidentReportListSavedEvent(long callerFragmentType, long selectedRoundType, long plannedRoundId, String barcode, List<IncidentReportListAnswer> answers, boolean terminateApplication, boolean fromLockscreen, long plannedShiftId, String startTime, Runnable onFinishedRunnable, boolean cleardata) {
        this.answers = answers;
        this.mCallerFragmentType = callerFragmentType;
        this.mSelectedRoundType = selectedRoundType;
        this.mPlannedRoundId = plannedRoundId;
        this.mBarcode = barcode;
        this.mTerminateApplication = terminateApplication;
        this.mFromLockscreen = fromLockscreen;
        this.mplannedShiftId = plannedShiftId;
        this.mStartTime = startTime;
        this.mOnFinishedRunnable = onFinishedRunnable;
        this.mCleardata = cleardata;
    }

    /**
     * Returns the stored list itself, so changes made by a receiver are visible to the sender.
     */
    public List<IncidentReportListAnswer> getAnswers() { return this.answers; }
    public long getCallerFragmentType() { return this.mCallerFragmentType; }
    public long getSelectedRoundType() { return this.mSelectedRoundType; }
    public long getPlannedRoundId() { return this.mPlannedRoundId; }
    public String getBarcode() { return this.mBarcode; }
    public boolean getTerminateApplication() { return this.mTerminateApplication; }
    public boolean getFromLockscreen() { return this.mFromLockscreen; }
    public long getPlannedShiftId() { return this.mplannedShiftId; }
    public String getStartTime() { return this.mStartTime; }
    public Runnable getOnFinishedRunnable() { return this.mOnFinishedRunnable; }
    public boolean getCleardata() { return this.mCleardata; }
}
