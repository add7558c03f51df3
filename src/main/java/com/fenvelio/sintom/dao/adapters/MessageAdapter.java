/*
 * Backs a list of messages: getView builds each row from a Message, formatting its date range,
 * visible time window, HTML body and sender. Each row takes one of three states: read, plain
 * unread with a checkbox, or unread and tied to a planning round with planning buttons. The
 * planning buttons, wired in bindPlanningButtons, call updateMessagePlanningStatus. That method
 * marks the message read, persists it through MessageDatasource and the Repository, and lowers the
 * unread counter. Accepting now hands control to the hosting MainActivity or MessageActivity, so
 * the start and toast paths only act when the adapter's Context is one of those.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.activities.MessageActivity;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    /**
     * Replaced by the list passed to the constructor, so the adapter holds the caller's list
     * itself and edits made through getItem change the caller's Message objects.
     */
    private List<Message> mMessageList = new ArrayList<>();
    private final Context mContext;
    /**
     * Inflated for every row in getView; the layout must contain every view id looked up there and
     * in bindPlanningButtons.
     */
    private final int mRowResourceId;

    public static final String TAG = "MessageAdapter";

    public MessageAdapter(Context context, int rowResourceId, List<Message> messages) {
        mContext = context;
        mMessageList = messages;
        mRowResourceId = rowResourceId;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessageList.get(position);
    }

    /**
     * Returns the backing list itself, so callers see the in-memory read flags, read dates and
     * edited flags set by the checkbox listener and the planning buttons.
     */
    public List<Message> getItems() {
        return mMessageList;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 only when no list was supplied; otherwise the row id is the message's own id.
        if(mMessageList != null) {
            return mMessageList.get(position).getmId();
        }else{
            return 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // inflate the layout
        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is ignored, so each row starts
        // from the layout defaults and the branches below only hide or change what differs.
        View messageRowView = inflater.inflate(mRowResourceId, parent, false);


        TextView lblId = messageRowView.findViewById(R.id.lbl_message_id);
        TextView txtSubject = messageRowView.findViewById(R.id.cr_message_subject);
        CheckBox checkboxAccepted = messageRowView.findViewById(R.id.cb_message_accepted);
        TextView lblAccepted = messageRowView.findViewById(R.id.lbl_message_accepted);
        TextView lblMakeChoice = messageRowView.findViewById(R.id.lbl_message_make_choice);
        TextView dateDate = messageRowView.findViewById(R.id.cr_message_date);
        TextView txtTimespan = messageRowView.findViewById(R.id.cr_message_timespan);
        TextView txtSender = messageRowView.findViewById(R.id.cr_message_sender);
        TextView txtMessage = messageRowView.findViewById(R.id.cr_message_text);
        ImageView imgRequired = messageRowView.findViewById(R.id.img_message_required);

        Message curMessage = getItem(position);
        StringBuilder date;

        if (curMessage != null) {
            lblId.setText(mContext.getString(R.string.message_adapter_message_id, curMessage.getmId()));
            txtSubject.setText(curMessage.getSubject());
            // Dates arrive as "yyyy-MM-dd HH:mm:ss" strings and are shown as "dd-MM-yyyy". An end
            // date is appended after " t/m " only when a start date exists, and the whole date
            // line is hidden when the start date is empty.
            if (curMessage.getStartDate().isEmpty() == false) {
                date = new StringBuilder(String.format(mContext.getString(R.string.message_from), Helper.dateToString("dd-MM-yyyy", Helper.strToDate("yyyy-MM-dd HH:mm:ss", curMessage.getStartDate()))));
                if (curMessage.getEndDate().isEmpty() == false) {
                    date.append(" t/m ");
                    date.append(Helper.dateToString("dd-MM-yyyy", Helper.strToDate("yyyy-MM-dd HH:mm:ss", curMessage.getEndDate())));

                }
                dateDate.setText(date.toString());
            } else {
                dateDate.setVisibility(View.GONE);
            }

            // Start time and timespan are minutes since midnight, turned into clock text by
            // Helper.minutesToTime.
            StringBuilder timespan = new StringBuilder(String.format(mContext.getString(R.string.message_visible_from), Helper.minutesToTime(curMessage.getStartTime())));
            int endTime = curMessage.getStartTime() + curMessage.getTimespan();
            // Wraps a window that runs past midnight into the next day: start 1380 (23:00) plus a
            // 120-minute timespan gives 1500, reduced to 60 and shown as 01:00. A sum of exactly
            // 1440 is not reduced.
            if (endTime > 1440) {
                endTime = endTime - 1440;
            }
            timespan.append(" t/m ");
            timespan.append(Helper.minutesToTime(endTime));
            txtTimespan.setText(timespan.toString());

            // Flattens table markup before Html.fromHtml: table and row-start tags are dropped and
            // each row end becomes a line break, so table rows render as separate lines; cell tags
            // are left in place.
            txtMessage.setText(Html.fromHtml(curMessage.getMessage().replace("<table>", "").replace("</table>", "").replace("<tr>", "").replace("</tr>", "<br/>")));

            // The sender is resolved from the message's createdBy user id; without a matching
            // contact the sender line stays empty.
            Contact contact = Repository.getInstance(mContext).getDatabase().getContactByuserId(curMessage.getCreatedBy());
            StringBuilder senderText = new StringBuilder();
            if (contact != null) {
                StringBuilder name = new StringBuilder();
                name.append(contact.getFirstname().trim());
                name.append(" ");
                name.append(contact.getInfix());
                name = new StringBuilder(name.toString().trim());
                name.append(" ");
                name.append(contact.getLastname());
                senderText.append(String.format(mContext.getString(R.string.message_created_by), name.toString()));
            }
            txtSender.setText(senderText.toString().trim());

            if (curMessage.getRequired() != 1) {
                imgRequired.setVisibility(View.GONE);
            }
            // Set before the listener is attached further down, so restoring the checked state
            // does not fire MyCheckedChangeListener and re-stamp the read date.
            checkboxAccepted.setChecked(curMessage.getIsRead() == 1);
            // Read messages show only the read date; the checkbox keeps its space as INVISIBLE and
            // cannot be toggled.
            if (curMessage.getIsRead() == 1) {
                // Message read
                messageRowView.findViewById(R.id.ll_planning_buttons).setVisibility(View.GONE);
                checkboxAccepted.setEnabled(false);
                checkboxAccepted.setVisibility(View.INVISIBLE);
                lblMakeChoice.setVisibility(View.GONE);

                StringBuilder dateRead = new StringBuilder("");
                // An empty read date fills the message_read placeholder with an empty string.
                if (curMessage.getDateRead().isEmpty() == false) {
                    dateRead.append(Helper.dateToString("dd-MM-yyyy HH:mm", Helper.strToDate("yyyy-MM-dd HH:mm:ss", curMessage.getDateRead())));
                }

                lblAccepted.setText(String.format(mContext.getString(R.string.message_read), dateRead));
                txtMessage.setBackgroundResource(R.drawable.border_closed_message);
            } else {
                txtMessage.setBackgroundResource(R.drawable.border_open_message);

                // A nonzero planning round id marks a planning request, whose accept and reject
                // buttons replace the checkbox.
                if (curMessage.getPlanningRoundId() != 0) {
                    lblAccepted.setVisibility(View.GONE);
                    checkboxAccepted.setVisibility(View.GONE);
                    messageRowView.findViewById(R.id.ll_planning_buttons).setVisibility(View.VISIBLE);
                    bindPlanningButtons(messageRowView, position);
                } else {
                    // Not a planning, but an unread message
                    lblAccepted.setVisibility(View.GONE);
                    lblMakeChoice.setVisibility(View.GONE);
                    messageRowView.findViewById(R.id.ll_planning_buttons).setVisibility(View.GONE);
                }
            }
            // Attached for every row, including read rows whose checkbox is disabled.
            checkboxAccepted.setOnCheckedChangeListener(new MyCheckedChangeListener(position));
        }

        return messageRowView;
    }

    /**
     * Looks the planned round up once to enable or disable the two accept buttons, then looks it
     * up again inside each accept handler. A round that disappears after binding therefore still
     * reaches the not-found log and toast instead of being started. The reject button is always
     * enabled and needs no planned round.
     */
    public void bindPlanningButtons(View rowView, int position) {
        Button btnAcceptNow = rowView.findViewById(R.id.btn_start_round_now);
        Button btnAcceptLater = rowView.findViewById(R.id.btn_start_round_later);
        Button btnReject = rowView.findViewById(R.id.btn_reject_round);

        PlanningRound round = Repository.getInstance(mContext).getPlannedRoundbyOriginalRoundId(getItem(position).getPlanningRoundId());
        if(round == null) {
            // It does not exist, disable both accept buttons
            btnAcceptNow.setEnabled(false);
            btnAcceptLater.setEnabled(false);
        } else {
            btnAcceptNow.setEnabled(true);
            btnAcceptLater.setEnabled(true);
        }

        btnAcceptNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Repository mRepository = Repository.getInstance(mContext);
                PlanningRound plannedRound = mRepository.getPlannedRoundbyOriginalRoundId(getItem(position).getPlanningRoundId());
                if (plannedRound != null) {
                    // Status codes written by these handlers are 1 for accept now, 2 for accept
                    // later and -1 for reject. The message is marked read and stored before any
                    // round is started.
                    updateMessagePlanningStatus(position, 1);
                    if (mContext instanceof MainActivity) {
                        btnPlanningAcceptNowMainActivity(plannedRound);
                    }

                    // MessageActivity receives the original planning round id, not the planned
                    // round's own id.
                    if (mContext instanceof MessageActivity) {
                        ((MessageActivity) mContext).CloseAndStartPlanning(getItem(position).getPlanningRoundId());
                    }
                } else {
                    Log.e(TAG, "Cannot start planning with id " + getItem(position).getPlanningRoundId() + ". Planning not found on device");
                    showToast(mContext.getString(R.string.message_planning_not_found), Toast.LENGTH_LONG, Color.RED);
                }
            }
        });

        btnAcceptLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Repository mRepository = Repository.getInstance(mContext);
                PlanningRound plannedRound = mRepository.getPlannedRoundbyOriginalRoundId(getItem(position).getPlanningRoundId());
                if (plannedRound != null) {
                    updateMessagePlanningStatus(position, 2);
                    // Accepting later only records the status and triggers a planning sync; no
                    // round is started here.
                    mRepository.SyncPlanning(false);
                } else {
                    Log.e(TAG, "Cannot start planning with id " + getItem(position).getPlanningRoundId() + ". Planning not found on device");
                    showToast(mContext.getString(R.string.message_planning_not_found), Toast.LENGTH_LONG, Color.RED);
                }
            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMessagePlanningStatus(position, -1);

                Repository mRepository = Repository.getInstance(mContext);
                mRepository.getPlannedRoundbyOriginalRoundId(getItem(position).getPlanningRoundId());

                mRepository.SyncPlanning(false);
            }
        });
    }

    /**
     * Stops whatever round MainActivity is running. In the callback it tries to start the planned
     * round through DoStartPlannedRoundIncidentReport, using the planned round's own id and round
     * type. If that call returns false, a confirmation dialog is shown with the No and Yes labels,
     * a runnable that calls DoStartRoundPlanned with the extra argument 1, and null as the last
     * action.
     */
    private void btnPlanningAcceptNowMainActivity(final PlanningRound prevInconclusivePlannedRound) {


        // Start the actual planned round immediately
        ((MainActivity) mContext).StopRoundAndRun(new Runnable() {
            @Override
            public void run() {

                // All other rounds stopped, start the planned round
                if (!((MainActivity) mContext).DoStartPlannedRoundIncidentReport(prevInconclusivePlannedRound.getId(), prevInconclusivePlannedRound.getRoundType())) {
                    DialogHandler.Confirm((MainActivity) mContext,
                            mContext.getString(R.string.message_dlg_start_round_title),
                            mContext.getString(R.string.message_dlg_start_round_msg),
                            mContext.getString(R.string.btnNo),
                            mContext.getString(R.string.btnYes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) mContext).DoStartRoundPlanned(prevInconclusivePlannedRound.getId(), prevInconclusivePlannedRound.getRoundType(), 1);
                                }
                            },
                            null);
                }
            }
        });

    }

    /**
     * Method called from adapter for a message
     *
     * @param position, contains the position of the item clicked in the list
     * @param accepted, the planning accepted status to set
     */
    public void updateMessagePlanningStatus(int position, int accepted) {

        // The in-memory message is updated before it is written, so updateMessage and
        // storeAcceptedMessage both receive the final status, read flag and read timestamp.
        Repository repository = Repository.getInstance(mContext);

        Intent messageBeepIntent = new Intent("com.fenvelio.sintom.event.messagebeep");
        // The beep broadcast carries the value 2 and is sent before the message is updated.
        messageBeepIntent.putExtra("beepvalue", 2);
        mContext.sendBroadcast(messageBeepIntent);

        getItem(position).setPlanningAcceptedStatus(accepted);
        getItem(position).setIsRead(1);
        getItem(position).setDateRead(Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
        getItem(position).setIsEdited(true);

        MessageDatasource ds = new MessageDatasource(repository.getDatabase());
        ds.updateMessage(getItem(position).getId(), getItem(position));

        repository.storeAcceptedMessage(getItem(position), true);

        // Update unread message count
        int messageCount = repository.getConfig().getUnreadMessages();
        // The counter never drops below zero: 3 unread becomes 2, while 0 is written back as 0.
        if (messageCount > 0) {
            messageCount--;
        }
        repository.getConfig().setUnreadMessages(messageCount);
    }

    /**
     * Keeps the row position it was created for. A toggle changes only the in-memory Message: the
     * read flag, a read date stamped with the current time, and the edited flag. Nothing is
     * written to the database or the unread counter here.
     */
    public class MyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        int position;

        public MyCheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            getItem(position).setIsRead((isChecked) ? 1 : 0);
            getItem(position).setDateRead(Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            getItem(position).setIsEdited(true);
        }
    }

    /**
     * Forwards to the host activity's own Toast method; with any other Context nothing is shown.
     */
    public void showToast(CharSequence text, int duration, int color) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).Toast(text, duration, color);
        }
        if (mContext instanceof MessageActivity) {
            ((MessageActivity) mContext).Toast(text, duration, color);
        }
    }
}
