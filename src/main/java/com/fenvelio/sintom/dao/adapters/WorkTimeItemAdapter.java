/*
 * Shows editable work-time rows for one round and lets the user change each task's time in
 * one-minute steps. Each getView first recalculates its row's start and end through setTimes,
 * which chains a row's start to the previous item's end and row 0 to the round's start; correct
 * times therefore depend on the earlier rows having been worked out first. The minus and plus
 * buttons change the item's task time and call notifyDataSetChanged, which redraws the rows and so
 * recalculates all times. Plus is only allowed while the buffer item at index mBufferItemArrayId
 * holds more than one minute. The context must be a MainActivity, which supplies the repository
 * and the focused view.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.db.Repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkTimeItemAdapter extends BaseAdapter {
    public static final String TAG = "WorkTimeItemAdapter";

    private List<WorkTimeListItem> mListItems = new ArrayList<WorkTimeListItem>();
    private final Context mContext;
    private final int mRowResourceId;
    private Repository mRepository;
    private CurrentRound mRound;
    private long mRoundId;
    private int mBufferItemArrayId;

    public WorkTimeItemAdapter(Context context, int rowResourceId, List<WorkTimeListItem> objects, long roundId, int bufferItemArrayId) {
        mContext = context;
        mListItems = objects;
        mRowResourceId = rowResourceId;
        // The cast requires a MainActivity context; any other context throws ClassCastException
        // here.
        mRepository = ((MainActivity) context).getRepository();
        mRoundId = roundId;
        mRound = null;
        mBufferItemArrayId = bufferItemArrayId;
    }

    /**
     * get current round, loading it once by its RoundId
     * @return the current round
     */
    private CurrentRound getRound() {
        // The round is looked up at most once and then cached. A negative round id throws at once;
        // when no round is found, mRound stays null and an exception is thrown, so the next call
        // queries again. Either exception stops setTimes and getView.
        if (mRound == null) {
            if (mRoundId > -1) {
                // get current round with RoundId
                CurrentRound round = mRepository.getCurrentRoundByRoundId2(mRoundId);
                mRound = round;
                if (round != null) {
                    return round;
                } else {
                    throw new RuntimeException("Unable to show worktimes. No CurrentRound with Id " + mRoundId + " found!");
                }
            } else {
                throw new RuntimeException("Unable to show worktimes. RoundId expected!");
            }
        } else {
            return mRound;
        }
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mListItems.get(position).getRid();
    }

    public List<WorkTimeListItem> getItems() {
        return mListItems;
    }

    /**
     * Works out the start and end time of the item at the position. Row 0 takes its start from the
     * round; every other row takes the previous item's end time as stored at this moment.
     */
    public void setTimes(int position) {
        // This initial value is always replaced by one of the two branches below.
        Date startTime = new Date();
        if (position > 0) {
            startTime = mListItems.get(position - 1).getEndtime();
        } else {
            startTime = getRound().getStartDateAsDate();
        }
        // getRound is called again here, but after the first load it returns the cached round
        // without a query.
        mListItems.get(position).setTime(getRound(), startTime);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // kill off keyboard if focus was on previous item
        MainActivity activity = (MainActivity) mContext;
        // The focused view may sit in a row that is about to be replaced, so focus is cleared
        // before the new row is built.
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        // The row is inflated fresh on each call, and its button listeners below capture this
        // position's item.
        View rowView = inflater.inflate(this.mRowResourceId, parent, false);

        TextView workTimeTask = rowView.findViewById(R.id.lbl_work_time_task);
        TextView workTimeStartTime = rowView.findViewById(R.id.lbl_work_time_starttime);
        TextView workTimeEndTime = rowView.findViewById(R.id.lbl_work_time_endtime);
        EditText workTimeTime = rowView.findViewById(R.id.edt_time);
        ImageButton workTimeMinus = rowView.findViewById(R.id.btn_time_min);
        ImageButton workTimePlus = rowView.findViewById(R.id.btn_time_plus);

        // get list item
        final WorkTimeListItem item = mListItems.get(position);
        if (item != null) {

            // update calculated times of item
            setTimes(position);

            workTimeTask.setText(item.getTaskName());
            workTimeTime.setText(item.getTaskTimeAsString());
            workTimeStartTime.setText(mContext.getString(R.string.worktime_adapter_lbl_starttime, item.getStarttimeAsString()));
            workTimeEndTime.setText(mContext.getString(R.string.worktime_adapter_lbl_endtime, item.getEndtimeAsString()));

            // disable buttons for buffer
            if (item.getIsBuffer() == 1) {
                workTimeMinus.setVisibility(View.INVISIBLE);
                workTimePlus.setVisibility(View.INVISIBLE);
            } else {
                workTimeMinus.setVisibility(View.VISIBLE);
                workTimePlus.setVisibility(View.VISIBLE);

                // minus clicked
                workTimeMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Takes off 60000 ms but never goes below zero: 90 s becomes 30 s, while
                        // 60 s or 45 s become 0.
                        if ((item.getTasktime() - (60 * 1000)) > 0) {
                            item.setTasktime(item.getTasktime() - (60 * 1000));
                        } else {
                            item.setTasktime(0);
                        }
                        notifyDataSetChanged();
                    }
                });

                // plus clicked
                workTimePlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // get time of buffer
                        WorkTimeListItem bufferItem = mListItems.get(mBufferItemArrayId);

                        // The test is strict, so a buffer of exactly 60000 ms blocks the increase;
                        // notifyDataSetChanged runs either way.
                        if (bufferItem.getTasktime() > (60 * 1000)) {
                            item.setTasktime(item.getTasktime() + (60 * 1000));
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }

        return rowView;
    }
}
