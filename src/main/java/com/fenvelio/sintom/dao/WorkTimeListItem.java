/*
 * Models one task in a work time list whose duration comes from a CurrentRound. setTime stores the
 * start and fills tasktime in milliseconds: for buffer items it is the time left until the round
 * ends, and for other items it is a percentage share of the whole round. The end time is the start
 * plus tasktime. setTime must run before any start or end getter, because those dereference
 * starttime.
 */
package com.fenvelio.sintom.dao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WorkTimeListItem {

    private long id;
    private long rid;
    private long listId;
    private String taskName;
    private int percentage;
    private int isBuffer;
    private int order;
    private Date starttime;
    /**
     * -1 marks a duration not yet computed, and setTime tests for it.
     */
    private long tasktime=-1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getIsBuffer() {
        return isBuffer;
    }

    public void setIsBuffer(int isBuffer) {
        this.isBuffer = isBuffer;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Date getStarttime() {
        return starttime;
    }

    public String getStarttimeAsString() {
        // Formats in the JVM default time zone on a 24-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(this.starttime);
    }

    public String getStarttimeAsDateTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d HH:mm");
        return dateFormat.format(this.starttime);
    }

    public Date getEndtime() {
        long endtimeUnix = this.starttime.getTime() + this.tasktime;
        Date endtime = new Date(endtimeUnix);
        return endtime;
    }

    public String getEndtimeAsString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(this.getEndtime());
    }

    public String getEndtimeAsDateTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d HH:mm");
        return dateFormat.format(this.getEndtime());
    }

    public long getTasktime() {
        return tasktime;
    }

    public void setTasktime(long tasktime) {
        this.tasktime = tasktime;
    }

    public String getTaskTimeAsString() {
        // Whole hours plus the leftover minutes, with seconds dropped: 5,430,000 ms is 1 hour and
        // 90 minutes, minus 60, giving 01:30. Hours are not wrapped at 24.
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(this.tasktime),
                TimeUnit.MILLISECONDS.toMinutes(this.tasktime) -  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this.tasktime))
        );
    }

    public void setTime(CurrentRound round, Date starttime) {
        this.starttime = starttime;

        // Task time is only computed when not yet set, or always for buffer items
        if (this.tasktime == -1 || this.isBuffer == 1) {
            Date endtime = new Date();

            // Without a round end date, the current time stands in as the end.
            if (round.getEndDate() != null) {
                endtime = round.getEndDateAsDate();
            }

            if (this.isBuffer == 1) {

                // Uses this item's start rather than the round start, so a new start passed to
                // setTime changes the result.
                tasktime = endtime.getTime() - this.starttime.getTime();

            } else {
                // Behaviour for predefined time percentages

                Date startDate = round.getStartDateAsDate();
                long difference = endtime.getTime() - startDate.getTime();
                // Integer division comes first. A 2 hour round is 7,200,000 ms, giving 72,000 ms
                // per percent, so 25 percent yields 1,800,000 ms, or 30 minutes; any remainder
                // under 100 ms is dropped.
                difference = difference / 100;
                tasktime = difference * this.percentage;

            }
        }
    }
}
