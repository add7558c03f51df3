/*
 * Plans an alarm for one object. onAttach takes the repository and message bus from the hosting
 * MainActivity. onCreateView then reads the object id from saved state or the arguments and calls
 * updateDisplay, which fills the labels, prefills the date and time fields, fills both spinners
 * and wires the insert button. The button rejects a planned time before now, asks for
 * confirmation, then gathers the remark, the surveillant contact id, the received timestamp and
 * the notifier id for Repository.InsertAlarm and navigates back. Android calls onAttach before
 * onCreateView, which updateDisplay relies on for mMainActivity and mRepository.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.AlarmNotificationType;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.datasources.AlarmNotificationTypeDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class InsertAlarmFragment extends SintomFragment {

    private static final String TAG = "InsertAlarm";

    /**
     * Set in onAttach by casting the context. It is the context for every picker dialog, adapter
     * and string lookup in updateDisplay.
     */
    private MainActivity mMainActivity;
    /**
     * Null until onAttach. Every object, notifier and contact lookup goes through it.
     */
    private Repository mRepository = null;
    /**
     * Zero means no object. getCurrentObject only queries the repository when this is above 0.
     */
    private long mObjectId;
    /**
     * Caches the object loaded by getCurrentObject so repeated calls hit the repository once. The
     * qualified name avoids a clash with java.lang.Object.
     */
    private com.fenvelio.sintom.dao.Object mObject = null;
    /**
     * Kept so the inflated layout can be returned and passed to updateDisplay.
     */
    private View mRoot;

    // Used for events
    private Bus mBus = null;

    public InsertAlarmFragment() {
        // Required empty public constructor
    }

    /**
     * Sets type 21, the same value getType returns, so both ways of reading the type agree.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set fragment type
        setType(21);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRoot = inflater.inflate(R.layout.insert_alarm_fragment, container, false);

        // A saved id takes precedence over the arguments bundle, so a recreated fragment keeps its
        // object.
        if (savedInstanceState != null && savedInstanceState.containsKey("object_id")) {

            // Restore object-id
            mObjectId = savedInstanceState.getLong("object_id");

        } else {

            // Without a saved id, the id comes from the arguments. A missing key leaves 0, so no
            // object labels are filled.
            Bundle args = getArguments();

            // Extract object-id from bundle
            if (args.containsKey("object_id")) {
                // The id is read before updateDisplay runs, because getCurrentObject depends on
                // it.
                mObjectId = args.getLong("object_id");
            } else
                mObjectId = 0;
        }

        // Display object
        updateDisplay(mRoot);

        // The listeners set up in updateDisplay are attached to views inside this root.
        return mRoot;
    }

    // Called when the fragment is first attached to its context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "Attach");

        // Only an Activity context is used, and it is treated as MainActivity to reach the
        // repository and bus.
        if (context instanceof Activity) {
            mMainActivity = (MainActivity) context;

            // Get access to the underlying repository
            if (mRepository == null)
                mRepository = mMainActivity.getRepository();

            // The null check stops a repeated attach from registering twice. onDetach clears mBus,
            // so the next attach registers again.
            if (mBus == null) {
                mBus = mMainActivity.getMessageBus();
                mBus.register(this);
            }
        }
    }

    // Called when the fragment is detached from its context
    @Override
    public void onDetach() {
        // Unregistering stops the bus from delivering events to a detached fragment. Nulling mBus
        // lets onAttach register again.
        if (mBus != null) {
            mBus.unregister(this);
            mBus = null;
        }
        super.onDetach();
    }

    // Get the currently selected object, if any.
    public com.fenvelio.sintom.dao.Object getCurrentObject() {
        // Loads lazily and caches the result. With id 0, or no match, it returns null and
        // updateDisplay leaves the object labels untouched.
        if (mObject == null && mObjectId > 0)
            mObject = mRepository.getObject(mObjectId, true);

        return mObject;
    }

    // Update the display based on objectid
    //
    private void updateDisplay(final View root) {

        Log.i(TAG, "Display object for alarmplanning: " + mObjectId);

        TextView tvObjectNumber = root.findViewById(R.id.lbl_insert_alarm_object_number);
        TextView tvObjectName = root.findViewById(R.id.lbl_insert_alarm_object_name);
        TextView tvLocationName = root.findViewById(R.id.lbl_insert_alarm_location_name);
        TextView tvRelationName = root.findViewById(R.id.lbl_insert_alarm_relation_name);
        final TextView tvSurveillant = root.findViewById(R.id.lbl_insert_alarm_surveillant);
        // Shown or hidden below depending on whether rounds are enabled for round type 1.
        final Spinner mSurveillantSpin = root.findViewById(R.id.spn_insert_alarm_surveillant);

        final Spinner spinner = root.findViewById(R.id.spn_insert_alarm_received_by);
        final EditText tvDate = root.findViewById(R.id.edt_insert_alarm_date);
        final EditText tvTime = root.findViewById(R.id.edt_insert_alarm_time);
        final EditText edReceivedDate = root.findViewById(R.id.edt_insert_alarm_received_date);
        final EditText edReceivedTime = root.findViewById(R.id.edt_insert_alarm_received_time);

        // When no object is found, the labels keep their layout defaults. The date, spinner and
        // button setup still runs.
        com.fenvelio.sintom.dao.Object o = getCurrentObject();

        if (o != null) {

            // Display basic info
            tvObjectNumber.setText(getCurrentObject().getObjectNumber());
            tvObjectName.setText(getCurrentObject().getObjectName());
            // Number and name are joined with a single space into one label. The relation label
            // below uses the same scheme.
            tvLocationName.setText(getCurrentObject().getLocationNumber() + " " + getCurrentObject().getLocationName());
            tvRelationName.setText(getCurrentObject().getRelationNumber() + " " + getCurrentObject().getRelationName());

        }

        // Defaults for the pickers
        final Calendar myDefCalendar = Calendar.getInstance();

        // Date Listener
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {

            // Get the selected date
            Calendar selectedCal = Calendar.getInstance();
            // A fresh Calendar keeps the current time of day. Only the date fields are replaced,
            // and only the date part is formatted.
            selectedCal.set(Calendar.YEAR, year);
            selectedCal.set(Calendar.MONTH, monthOfYear);
            selectedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // This format must match the date half of the "dd-MM-yyyy HH:mm" pattern parsed by the
            // insert button.
            tvDate.setText(Helper.dateToString("dd-MM-yyyy", selectedCal.getTime()));
        };

        // The dialog opens at myDefCalendar, captured once when the view was built, not at the
        // date currently in the field.
        tvDate.setOnClickListener(v -> {

            // Create and show a dialog
            new DatePickerDialog(mMainActivity,
                    date,
                    myDefCalendar.get(Calendar.YEAR),
                    myDefCalendar.get(Calendar.MONTH),
                    myDefCalendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        });

        // Time Listener
        final TimePickerDialog.OnTimeSetListener time = (view, hourOfDay, minute) -> {

            // Get the selected time
            Calendar selectedCal = Calendar.getInstance();
            // Seconds stay at their current value, but the HH:mm format drops them.
            selectedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedCal.set(Calendar.MINUTE, minute);

            // A 24-hour "HH:mm" text is what the insert button appends after the date before
            // parsing.
            tvTime.setText(Helper.dateToString("HH:mm", selectedCal.getTime()));
        };
        tvTime.setOnClickListener(v -> {

            // Create and show a dialog
            new TimePickerDialog(mMainActivity,
                    time,
                    myDefCalendar.get(Calendar.HOUR_OF_DAY),
                    myDefCalendar.get(Calendar.MINUTE),
                    true)
                    .show();

        });

        // Received Date Listener
        final DatePickerDialog.OnDateSetListener receivedDate = (view, year, monthOfYear, dayOfMonth) -> {

            // Get the selected date
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.set(Calendar.YEAR, year);
            selectedCal.set(Calendar.MONTH, monthOfYear);
            selectedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            edReceivedDate.setText(Helper.dateToString("dd-MM-yyyy", selectedCal.getTime()));

        };

        edReceivedDate.setOnClickListener(v -> {

            // Create and show a dialog
            new DatePickerDialog(mMainActivity,
                    receivedDate,
                    myDefCalendar.get(Calendar.YEAR),
                    myDefCalendar.get(Calendar.MONTH),
                    myDefCalendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        });

        // Received Time Listener
        final TimePickerDialog.OnTimeSetListener receivedTime = (view, hourOfDay, minute) -> {

            // Get the selected time
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedCal.set(Calendar.MINUTE, minute);

            edReceivedTime.setText(Helper.dateToString("HH:mm", selectedCal.getTime()));
        };
        edReceivedTime.setOnClickListener(v -> {

            // Create and show a dialog
            new TimePickerDialog(mMainActivity,
                    receivedTime,
                    myDefCalendar.get(Calendar.HOUR_OF_DAY),
                    myDefCalendar.get(Calendar.MINUTE),
                    true)
                    .show();
        });

        // Received now
        Calendar nowCalendar = Calendar.getInstance();
        // The received fields default to the moment the screen is built.
        edReceivedDate.setText(Helper.dateToString("dd-MM-yyyy", nowCalendar.getTime()));
        edReceivedTime.setText(Helper.dateToString("HH:mm", nowCalendar.getTime()));

        // Start with 5 minutes from now
        nowCalendar.setTimeInMillis(nowCalendar.getTimeInMillis() + 300000L);

        tvDate.setText(Helper.dateToString("dd-MM-yyyy", nowCalendar.getTime()));
        tvTime.setText(Helper.dateToString("HH:mm", nowCalendar.getTime()));

        //
        // Setup the "received by" spinner with the master data
        //

        // Create list to display
        List<String> list = new ArrayList<>();

        // Selection message
        list.add(mMainActivity.getString(R.string.lbl_message_make_choice));

        // The same datasource is captured by the insert handler, which maps the chosen name back
        // to an id.
        AlarmNotificationTypeDatasource naDS = new AlarmNotificationTypeDatasource(mRepository.getDatabase());
        // Only entries with status 1 are listed.
        List<AlarmNotificationType> notifAdded = naDS.getAllByStatus(1L);
        AlarmNotificationType not;

        // Names follow the prompt entry, so spinner position n corresponds to notifAdded.get(n -
        // 1), and position 0 means no choice.
        for (int x = 0; x < notifAdded.size(); x++) {
            not = notifAdded.get(x);
            list.add(not.getName());
        }

        // Create adapter
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mMainActivity, android.R.layout.simple_spinner_item, list);
        // Sets the dropdown row layout, separate from the closed-spinner layout passed to the
        // constructor.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(dataAdapter);

        //
        // Setup the surveillant
        //
        RoundType rt = mRepository.getRoundType(1L);

        // With rounds enabled for round type 1, the label is swapped for a spinner. Position 0
        // means all guards and position 1 is the user's own display name.
        if (rt != null && rt.getRoundEnabled()) {

            // Hide label
            tvSurveillant.setVisibility(View.GONE);

            // Create list to display
            List<String> list2 = new ArrayList<>();

            // All surveillants
            list2.add(mMainActivity.getString(R.string.insertalarm_fragment_all_security_guards));

            // My name for security guard round profiles
            list2.add(mRepository.getDisplayName());

            // Create adapter
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(mMainActivity, android.R.layout.simple_spinner_item, list2);

            // Specify the layout to use when the list of choices appears
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            mSurveillantSpin.setAdapter(dataAdapter2);

            // The spinner replaces the hidden label only in round mode. The else branch does the
            // reverse.
            mSurveillantSpin.setVisibility(View.VISIBLE);

        } else {
            // No RC mode active
            tvSurveillant.setVisibility(View.VISIBLE);
            // When not in round mode, the insert handler never reads the spinner, because it tests
            // rt again.
            mSurveillantSpin.setVisibility(View.GONE);
        }

        //
        // Setup the insert button
        //
        final Button btnInsert = root.findViewById(R.id.btn_insert_alarm);

        // Reads the fields at click time, so manual edits and picker choices both count.
        btnInsert.setOnClickListener(v -> {

            // Check that the start time is not in the past
            Date currentTime = new Date();
            // The parsed time has zero seconds. If now is 15:03:20 and the field says 15:03, it
            // parses to 15:03:00, which is before now, so the error dialog is shown.
            Date myDate = Helper.strToDate("dd-MM-yyyy HH:mm", tvDate.getText() + " " + tvTime.getText());
            // Equal times pass. Only a strictly earlier time is rejected.
            if (myDate.compareTo(currentTime) >= 0) {

                // Ask user for confirmation
                DialogHandler.Confirm(getActivity(),
                        getResources().getString(R.string.plan_alarm_title),
                        getResources().getString(R.string.plan_alarm_msg),
                        getResources().getString(R.string.plan_alarm_no),
                        getResources().getString(R.string.plan_alarm_yes),
                        () -> {

                            // Store the remark
                            EditText myRemarks = root.findViewById(R.id.edt_insert_alarm_remark);
                            // Starts as an empty string so a missing text still yields a non-null
                            // remark for InsertAlarm.
                            String myRemarkText = "";
                            if (myRemarks.getText() != null)
                                myRemarkText = myRemarks.getText().toString();

                            //
                            // Check current operation mode
                            //
                            long ContactRowId = 0;

                            // Uses the rt captured during setup, so the decision matches how the
                            // spinner was shown.
                            if (rt != null && rt.getRoundEnabled()) {

                                // Surveillant selected?
                                if (mSurveillantSpin.getSelectedItemPosition() > 0) {
                                    // Yes

                                    // Get assigned surveillant
                                    Contact surveillant = mRepository.getContactByUserId(mRepository.getUserId());
                                    // Only when position 1, the user's own name, is selected is
                                    // the current user's contact looked up. Choosing all guards or
                                    // having no contact leaves 0.
                                    if (surveillant != null) {
                                        // The contact row id is what InsertAlarm receives, not the
                                        // user id.
                                        ContactRowId = surveillant.getRid();
                                    }

                                }
                            }

                            // Get the received date
                            Date dReceivedOn = Helper.strToDate("dd-MM-yyyy HH:mm", edReceivedDate.getText() + " " + edReceivedTime.getText());

                            // Stays 0 when the prompt is selected or the name has no match.
                            long notifierId = 0;

                            // This is the same view as the spinner filled above, looked up again
                            // through root.
                            Spinner s = root.findViewById(R.id.spn_insert_alarm_received_by);
                            // Position 0 is the make-a-choice prompt and yields no notifier.
                            if (s.getSelectedItemPosition() > 0) {

                                // Get relevant notifierid if it is an external source
                                AlarmNotificationType notifier = naDS.getByName(s.getSelectedItem().toString());
                                // The selection is mapped back by name. The id then goes to
                                // InsertAlarm with the object, contact, planned time, remark and
                                // received time, and the back dispatcher closes the screen.
                                if (notifier != null)
                                    notifierId = notifier.getRId();
                            }

                            // Insert planned alarm
                            mRepository.InsertAlarm(getCurrentObject(),
                                    ContactRowId,
                                    myDate,
                                    myRemarkText,
                                    dReceivedOn,
                                    notifierId);

                            // Return back to parent
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();

                        },
                        null);
            } else {
                // Display error
                DialogHandler.OkDialog(getActivity(),
                        getResources().getString(R.string.plan_alarm_error_starttime_title),
                        getResources().getString(R.string.plan_alarm_error_starttime_msg),
                        getResources().getString(R.string.plan_alarm_error_starttime_ok),
                        null);
            }


        });

    }

    // For returning the fragmenttype identifier
    @Override
    public int getType() {
        // Must stay equal to the value passed to setType in onCreate.
        return 21;
    }

}
