/*
 * Lets the user write and send a report about one object, with a report type, free text,
 * predefined texts, images and an optional incident report checklist. onAttach registers on the
 * activity's message bus, and onDetach unregisters. onCreate restores the report type and images;
 * onCreateView restores the remaining fields from saved state or arguments, loads the object and
 * wires the handlers. Choosing a report type (selectReportType, setSelectedReportType,
 * enableIncidentReport) rebuilds the checklist adapter shown in the ListView between its header
 * and footer. Images and saved checklist answers arrive as bus events. DoSend checks the
 * checklist, asks for confirmation and hands everything to Repository.storeReport.
 */
package com.fenvelio.sintom.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.activities.ReportImageViewActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.ReportImage;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.adapters.ImageAdapter;
import com.fenvelio.sintom.dao.adapters.IncidentReportListItemAdapter;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.PredefinedTextDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.ImageDeliveredEvent;
import com.fenvelio.sintom.events.IncidentReportListSavedEvent;
import com.fenvelio.sintom.events.PopBackStackEvent;
import com.fenvelio.sintom.events.ReportImageStatusUpdateEvent;
import com.fenvelio.sintom.lib.controls.ExpandGridView;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The header (object details, type button) and footer (texts, image grid, buttons) are separate
 * views added to one ListView, so any adapter set on it is wrapped in a HeaderViewListAdapter.
 */
public class ReportFragment extends SintomFragment {

    /**
     * Scan this report belongs to; -1 means none, and DoSend then creates one through the activity
     * when sending.
     */
    private long mScanId = -1;
    private ExpandGridView mGrid;
    private ImageAdapter mImageAdapter;
    /**
     * Set by text edits, image deliveries and predefined text picks; together with the checklist
     * adapter's flag it decides whether back and send ask for confirmation.
     */
    private boolean mChanged = false;
    private Bus mBus;
    /**
     * Holds the predefined texts in the same order as the rows of the open selection dialog, so a
     * row index maps straight to its text.
     */
    private final List<PredefinedText> mPredefinedFilteredTextList = new ArrayList<>();
    /**
     * Texts checked in the currently open selection dialog; cleared each time the dialog opens.
     */
    private final List<PredefinedText> mPredefinedSelectionList = new ArrayList<>();
    /**
     * Accumulates every text accepted with OK over all dialogs, including duplicates; DoSend
     * reduces it to distinct codes and onSaveInstanceState stores only the codes.
     */
    private List<PredefinedText> mReportSelectionList = new ArrayList<>();
    /**
     * Code of the chosen report type; -1 means none is chosen and DoSend refuses to send.
     */
    private long mSelectedReportType = -1;
    private ListView lvIncidentReport = null;
    /**
     * Answers of the checklist; null tells selectIncidentReport to build a fresh, empty answer per
     * list item.
     */
    private List<IncidentReportListAnswer> incidentReportListAnswers = null;
    private long mIncidentReportListId = -1;
    private IncidentReportList mIncidentReportList = null;
    /**
     * While true, onCreateView opens the report type dialog; setSelectedReportType clears it and
     * it is saved in state so a recreated view does not ask again.
     */
    private boolean firstRedirect = true;
    /**
     * True when the object's location is in the authorised location list; passed to storeReport.
     */
    private boolean storeAsConcept = false;
    /**
     * Changed flag handed to a newly built checklist adapter; restored from state and reset when a
     * new type is chosen.
     */
    private boolean isIRChanged = false;
    private View root;
    View header = null;
    View footer = null;
    private com.fenvelio.sintom.dao.Object mObject;
    private long mObjectId;
    private static final String TAG = "ReportFragment";

    /**
     * Both orientation branches hide the activity's button bar; onDetach shows it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        MainActivity ma = (MainActivity) getActivity();
        if(Helper.getScreenOrientation(requireActivity())==Configuration.ORIENTATION_LANDSCAPE){
            //-- landscape mode
            ma.displayButtonBar(false);
        } else {
            ma.displayButtonBar(false);
        }

        root = inflater.inflate(R.layout.report_fragment, container, false);

        // Header and footer are inflated without a parent so they can be added to the list below.
        this.header = View.inflate(this.getActivity(), R.layout.report_header, null);
        this.footer = View.inflate(this.getActivity(), R.layout.report_footer, null);
        lvIncidentReport = root.findViewById(R.id.lv_incident_report);
        lvIncidentReport.addHeaderView(header);
        lvIncidentReport.addFooterView(footer);
        // When a row holding focus scrolls out and is recycled, focus is dropped and, for answer
        // rows with an edit field, the soft keyboard is hidden so typing cannot continue into a
        // reused row.
        lvIncidentReport.setRecyclerListener(recycledView -> {
            if(recycledView.hasFocus()) {
                recycledView.clearFocus();
                if(recycledView.findViewById(R.id.edt_answer_text) instanceof EditText) {
                    InputMethodManager imm =  (InputMethodManager) recycledView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recycledView.getWindowToken(), 0);
                }
            }
        });

        ArrayList<String> images = null;
        long objectId = 0;
        // Saved state takes precedence over the fragment arguments; only arguments can supply
        // report_type_id, while a saved report type was already restored in onCreate.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("object_id"))
                objectId = savedInstanceState.getLong("object_id");
            if (savedInstanceState.containsKey("images"))
                images = savedInstanceState.getStringArrayList("images");
            if(savedInstanceState.containsKey("firstredirect"))
                firstRedirect = savedInstanceState.getBoolean("firstredirect");
            if (savedInstanceState.containsKey("incident_report_answers"))
                incidentReportListAnswers = (List) savedInstanceState.getStringArrayList("incident_report_answers");
            if(savedInstanceState.containsKey("predefined_text_selection")){
                ArrayList<String> codes = savedInstanceState.getStringArrayList("predefined_text_selection");
                mReportSelectionList = new ArrayList<>();
                // Selections are saved as codes and looked up again; a code with no matching text
                // is skipped.
                for(int i=0; i < Objects.requireNonNull(codes).size(); i++){
                    PredefinedTextDatasource dataSource = new PredefinedTextDatasource(Repository.getInstance(getContext()).getDatabase());
                    PredefinedText predefinedText = dataSource.getItemByCode(codes.get(i));
                    if(predefinedText != null) mReportSelectionList.add(predefinedText);
                }
            }
            // The texts are restored before the text watchers are attached further down, so
            // restoring does not raise mChanged; the saved flag is restored separately.
            if (savedInstanceState.containsKey("report_external"))
                ((EditText) footer.findViewById(R.id.edt_client_report)).setText(savedInstanceState.getString("report_external"));
            if (savedInstanceState.containsKey("report_internal"))
                ((EditText) footer.findViewById(R.id.edt_internal_report)).setText(savedInstanceState.getString("report_internal"));
            if (savedInstanceState.containsKey("changed"))
                mChanged = savedInstanceState.getBoolean("changed");
            if (savedInstanceState.containsKey("ir_changed"))
                isIRChanged = savedInstanceState.getBoolean("ir_changed");
            if (savedInstanceState.containsKey("scan_id"))
                mScanId = savedInstanceState.getLong("scan_id");
        } else {
            //--- Haal eventuele argumenten op
            Bundle b = getArguments();
            if (b != null) {
                if (b.containsKey("object_id"))
                    objectId = b.getLong("object_id");
                if (b.containsKey("images"))
                    images = b.getStringArrayList("images");
                if (b.containsKey("firstredirect"))
                    firstRedirect = b.getBoolean("firstredirect");
                if (b.containsKey("scan_id"))
                    mScanId = b.getLong("scan_id");
                if(b.containsKey("report_type_id"))
                    mSelectedReportType = b.getLong("report_type_id");
            }
        }
        // Answers parked on the activity win over restored ones and are cleared so they are taken
        // only once.
        if(ma.tempReportAnwers != null) {
            incidentReportListAnswers = ma.tempReportAnwers;
            ma.tempReportAnwers = null;
        }
        mGrid = footer.findViewById(R.id.report_image_grid);
        // When not logged in, or without a positive object id, the bare layout is returned with no
        // data and no click handlers.
        if (Repository.getInstance(getContext()).isLoggedIn()) {
            mObjectId = objectId;
            if (objectId > 0) {
                Log.i("Detail", "Loading " + objectId);
                mObject = Repository.getInstance(getContext()).getObject(mObjectId);

                List<RoundType> reportTypes = Repository.getInstance(getContext()).GetReportTypes();
                // With no type given but a running round, the round's type is preselected when it
                // is among the report types.
                if(mSelectedReportType == -1 && Repository.getInstance(getContext()).getCurrentRoundId() > -1){
                    //-- search for a current report type in this type of roundlist
                    for(int i=0; i < reportTypes.size(); i++){
                        if(Repository.getInstance(getContext()).getCurrentRoundTypeId() == reportTypes.get(i).getCode()) {
                            mSelectedReportType = Repository.getInstance(getContext()).getCurrentRoundTypeId();
                            break;
                        }
                    }
                }

                View conceptTextView = root.findViewById(R.id.tvConcept);
                conceptTextView.setVisibility(View.GONE);
                Config config = Config.getInstance(ma.getApplicationContext());
                // With the feature enabled, the object's location id is looked up in the comma
                // separated authorised list, compared exactly as text; for example list "12,40"
                // and location 40 marks the report as a concept and shows the concept label.
                if(config.getWREnabled() == 1) {
                    String wrlocations = "";
                    if(Repository.getInstance(getContext()).getDatabase().getCurrentLocationAuthorizations() != null){
                        wrlocations = Repository.getInstance(getContext()).getDatabase().getCurrentLocationAuthorizations().getWRLocations();
                    }
                    if(!wrlocations.isEmpty()){
                        List<String> wrLocationsList = new ArrayList<String>(Arrays.asList(wrlocations.split(",")));
                        if(mObject != null) {
                            if(wrLocationsList.contains(Long.toString(mObject.getLocationId()))){
                                storeAsConcept = true;
                                conceptTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // A preset type colours the button, shows code and name, and builds the checklist
                // for that type.
                if(mSelectedReportType > -1){
                    Button reportTypeButton = header.findViewById(R.id.btn_report_select_reporttype);
                    reportTypeButton.setBackgroundColor(Color.rgb(33, 108, 0));
                    RoundType roundType = Repository.getInstance(getContext()).getReportType(mSelectedReportType);
                    if(roundType != null) {
                        reportTypeButton.setText(getString(R.string.report_fragment_btn_reporttype, roundType.getCode(), roundType.getName()));
                        enableIncidentReport(roundType.getCode());
                    }
                }

                // Runs after any preset type is applied, so the dialog opens with that type
                // already checked.
                if (firstRedirect) selectReportType(true);
                if (mObject != null) {
                    Relation relation = Repository.getInstance(getContext()).getRelation(mObject.getRelationId());
                    Location location = Repository.getInstance(getContext()).getLocation(mObject.getLocationId());
                    Helper.setTextViewValue(header.findViewById(R.id.object_number), mObject.getObjectNumber());
                    Helper.setTextViewValue(header.findViewById(R.id.object_name), mObject.getObjectName());

                    if (location != null)
                        Helper.setTextViewValue(header.findViewById(R.id.location_name), location.toString());
                    else
                        Helper.setTextViewValue(header.findViewById(R.id.location_name), "");

                    if (relation != null) {
                        Helper.setTextViewValue(header.findViewById(R.id.relation_name), relation.toString());
                        Helper.setTextViewValue(header.findViewById(R.id.contact_name), "");
                        // The primary contact row is shown only when the repository enables it and
                        // the contact can be loaded.
                        if(Repository.getInstance(getContext()).showPrimaryContact() && relation.getPrimaryContactId() > 0) {
                            Contact contact = Repository.getInstance(getContext()).getContact(relation.getPrimaryContactId() );
                            if (contact != null) {
                                Helper.setTextViewValue(header.findViewById(R.id.contact_name), contact.toString());
                                header.findViewById(R.id.tr_primary_contact).setVisibility(View.VISIBLE);
                            } else
                                header.findViewById(R.id.tr_primary_contact).setVisibility(View.GONE);

                        } else {
                            header.findViewById(R.id.tr_primary_contact).setVisibility(View.GONE);
                        }
                    }
                    else {
                        Helper.setTextViewValue(header.findViewById(R.id.relation_name), "");
                        Helper.setTextViewValue(header.findViewById(R.id.contact_name), "");
                    }

                    // onCreate normally creates the adapter first, so this only runs when it is
                    // still missing; images added here get status 1.
                    if (mImageAdapter == null) {
                        mImageAdapter = new ImageAdapter(getActivity());
                        if (images != null)
                            mImageAdapter.append(images, 1);
                    }
                    if (mGrid != null) {
                        mGrid.setAdapter(mImageAdapter);
                        mGrid.setOnItemClickListener((parent, v, position, id) -> {
                            ReportImage img = (ReportImage) mImageAdapter.getItem(position);
                            // Grid entries with an empty file name are not opened.
                            if(img != null) if(!img.getFilename().isEmpty()) {
                                previewImage(position, img);
                            }
                        });
                    }
                    if(mGrid != null) mGrid.setExpanded(true);

                    // Without a scan the change button is offered and posts a fragment change
                    // event on the bus; with a scan the whole row is hidden.
                    if(mScanId<0) {
                        Button btnChange = root.findViewById(R.id.btn_report_change_object);
                        if( Repository.getInstance(getContext()).searchListMode()==1) btnChange.setText(R.string.cd_report_change_location);
                        btnChange.setOnClickListener(view -> {
                            Log.i(TAG, "Andere locatie voor rapport");
                            Object[] filters = {0, 2};
                            FragmentChangeEvent onFragmentChangeEvent = new FragmentChangeEvent(2, filters, false);
                            mBus.post(onFragmentChangeEvent);
                        });
                    } else root.findViewById(R.id.tableRowChangeButton).setVisibility(View.GONE);



                    ((EditText) root.findViewById(R.id.edt_internal_report)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (!mChanged)
                                mChanged = true;
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {}
                    });

                    ((EditText) root.findViewById(R.id.edt_client_report)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (!mChanged)
                                mChanged = true;
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {}
                    });
                    bindClickHandlers(root);
                }
            }
        }
        return root;
    }

    /**
     * Unwraps the checklist adapter from the header wrapper; returns null while no adapter has
     * been set on the list.
     */
    private IncidentReportListItemAdapter getIRAdaper() {
        HeaderViewListAdapter hlv = (HeaderViewListAdapter) lvIncidentReport.getAdapter();
        IncidentReportListItemAdapter listItemAdapter = null;
        if (hlv != null) {
            listItemAdapter = (IncidentReportListItemAdapter) hlv.getWrappedAdapter();
        }
        return listItemAdapter;
    }
    /**
     * Reuses answers already held (restored, parked or delivered by event) and otherwise creates
     * one empty answer per item of the list mIncidentReportListId, then installs a new adapter
     * carrying the object id, the type name and the changed flag.
     */
    private void selectIncidentReport(View root) {



        if(incidentReportListAnswers == null) {
            IncidentReportListDatasource dsList = new IncidentReportListDatasource(Repository.getInstance(getContext()).getDatabase());
            IncidentReportList lstIncidentReport = dsList.getItem(mIncidentReportListId);

            IncidentReportListItemDatasource dsListItem = new IncidentReportListItemDatasource(Repository.getInstance(getContext()).getDatabase());
            List<IncidentReportListItem> arrItems = dsListItem.getItemsByListId(lstIncidentReport.getRid());

            incidentReportListAnswers = new ArrayList<>();
            for (int i = 0; i < arrItems.size(); i++) {
                IncidentReportListAnswer answer = new IncidentReportListAnswer();
                answer.setListId(lstIncidentReport.getRid());
                answer.setListItem(arrItems.get(i));
                incidentReportListAnswers.add(answer);
            }
        }

        lvIncidentReport.setAdapter(
            new IncidentReportListItemAdapter(getContext(),
                    R.layout.lv_incident_report_item,
                    mObjectId,
                    Repository.getInstance(getContext()).getReportType(mSelectedReportType).getName(),
                    incidentReportListAnswers,
                    isIRChanged));
    }


    private void selectReportType() {
        selectReportType(false);
    }

    /**
     * With isBackActionAllowed, the fragment is left when the user cancels or no type exists, and
     * a single available type is picked without a dialog; without it, the dialog is always shown.
     */
    private void selectReportType(final boolean isBackActionAllowed) {
        final MainActivity ma = (MainActivity) getActivity();
        final int fragmentId = getType();
        final Repository repository = Repository.getInstance(getActivity());
        final List<RoundType> reportList = repository.GetReportTypes(true);
        // Example: exactly one type with code 5 is selected at once; zero types shows a message
        // whose OK pops this fragment.
        if (reportList.size() <= 1 && isBackActionAllowed == true) {
            if(reportList.size() == 1){
                mSelectedReportType = reportList.get(0).getCode();
                setSelectedReportType(reportList.get(0));
            } else {
                DialogHandler.Confirm(getActivity(),
                        getString(R.string.raport_fragment_dlg_no_report_type),
                        getString(R.string.raport_fragment_dlg_no_report_type_msg),
                        null, getString(R.string.btnOk),
                        () -> ma.getMessageBus().post(new PopBackStackEvent(fragmentId)),
                        null);
            }
            return;
        }

        String[] rounds = new String[reportList.size()];
        List<Long> items = new ArrayList<>();
        for (int k = 0; k < reportList.size(); k++) {
            RoundType roundtype = reportList.get(k);
            // Each row reads as code padded to two digits, an IR marker when the type has
            // checklists, and the name; code 7 without checklists gives "07    Name".
            rounds[k] = String.format("%02d", roundtype.getCode()) + " " + ((roundtype.getIncidentReportListCount()) > 0 ? "IR" : "  ") + " " + roundtype.getName();
            items.add(k, roundtype.getCode());
        }

        MainActivity mMainActivity = (MainActivity) getActivity();
        if(!requireActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The Long list is searched for the boxed current code; -1 or an unknown code gives
            // index -1, so no row is checked.
            int roundIndex = items.indexOf(mSelectedReportType);
            // Captured so Cancel can undo a pick made in the list before OK.
            final long previousReportType = mSelectedReportType;
            builder.setTitle(R.string.report_fragment_select_report_type);
            builder.setSingleChoiceItems(rounds, roundIndex, ((dialog, which) -> {
                // Picking an item writes the code to mSelectedReportType at once, before OK is
                // pressed. Cancel restores the earlier value.
                if (which > -1) mSelectedReportType = items.get(which);
            }));

            builder.setPositiveButton(R.string.btnOk, (dialog, which) -> {

                // OK with nothing picked explains the problem and reopens the dialog with back
                // allowed.
                if (mSelectedReportType > -1) {
                    RoundType roundType = repository.getRoundType(mSelectedReportType);
                    // A new type starts with an unchanged checklist; setSelectedReportType also
                    // drops the old answers.
                    isIRChanged = false;
                    setSelectedReportType(roundType);
                } else if (getActivity() != null) {
                    DialogHandler.Confirm(getActivity(),
                            getString(R.string.raport_fragment_dlg_select_type_title),
                            getString(R.string.report_fragment_dlg_select_type_message),
                            null,
                            getString(R.string.btnOk),
                            () -> selectReportType(true),
                            null);
                }
            });
            builder.setNegativeButton(R.string.btnCancel, (dialog, which) -> {
                mSelectedReportType = previousReportType;
                if (isBackActionAllowed == true) {
                    mMainActivity.getMessageBus().post(new PopBackStackEvent(fragmentId));
                }

            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Marks the type button as set, discards the old answers so a fresh checklist is built, and
     * stops the automatic dialog from reopening.
     */
    private void setSelectedReportType(RoundType roundType){
        Button reportTypeButton = root.findViewById(R.id.btn_report_select_reporttype);
        reportTypeButton.setBackgroundColor(Color.rgb(33, 108, 0));
        reportTypeButton.setText(getString(R.string.report_fragment_btn_reporttype, roundType.getCode(), roundType.getName()));
        incidentReportListAnswers = null;
        firstRedirect = false;
        enableIncidentReport(roundType.getCode());
    }

    /**
     * Shows the incident report list of the given report type when incident reports are enabled,
     * otherwise an empty list.
     */
    private void enableIncidentReport(long selectedReporttype) {
        // Both settings count as on only when their value is exactly "1"; a missing setting counts
        // as off.
        Setting incidentReportSetting =  Repository.getInstance(getActivity()).getSetting("SETTING_INCIDENT_RAPPORT");
        Setting externalReportDisabledSetting = Repository.getInstance(getActivity()).getSetting("SETTING_INCIDENT_RAPPORT_EXTERNAL_REPORT_DISABLED");
        boolean bIsExternalHidden = externalReportDisabledSetting != null && Objects.requireNonNull(externalReportDisabledSetting).getValue().equals("1");

        // The external report is shown by default and hidden only when a checklist is found and
        // the hiding setting is on.
        root.findViewById(R.id.vw_external_report).setVisibility(View.VISIBLE);

        boolean bSet=false;
        if(incidentReportSetting != null && Objects.requireNonNull(incidentReportSetting).getValue().equals("1")) {
            IncidentReportList incidentReportList = Repository.getInstance(getActivity()).getIncidentReportListForReportWithType(selectedReporttype);
            if(incidentReportList != null){
                bSet=true;
                mIncidentReportListId = incidentReportList.getRid();
                mIncidentReportList = incidentReportList;
                selectIncidentReport(root);
                if (bIsExternalHidden) root.findViewById(R.id.vw_external_report).setVisibility(View.GONE);
            }
        }

        // Without an enabled checklist for this type, the list gets an adapter over an empty
        // answer list, which clears any earlier checklist.
        if(!bSet){
            mIncidentReportListId = -1;
            mIncidentReportList = null;
            incidentReportListAnswers = new ArrayList<>();

            lvIncidentReport.setAdapter(
                    new IncidentReportListItemAdapter(getActivity(),
                            R.layout.lv_incident_report_item,
                            mObjectId,
                            Repository.getInstance(getActivity()).getReportType(mSelectedReportType).getName(),
                            incidentReportListAnswers,
                            isIRChanged));
        }
    }

    private void bindClickHandlers(View root) {
        if (root == null) return;
        final MainActivity mainActivity = (MainActivity) getActivity();
        Button reportTypeButton = root.findViewById(R.id.btn_report_select_reporttype);
        // Changing type while checklist answers were edited asks first, because choosing a new
        // type discards them.
        reportTypeButton.setOnClickListener(v -> {
            IncidentReportListItemAdapter listItemAdapter = null;
            if (lvIncidentReport != null)
                listItemAdapter = getIRAdaper();

            if (listItemAdapter != null && listItemAdapter.getChanged())
                DialogHandler.Confirm(getActivity(),
                        getString(R.string.report_fragment_dlg_change_type_title),
                        getString(R.string.report_fragment_dlg_change_type_message),
                        getString(R.string.btnNo),
                        getString(R.string.btnYes),
                        ReportFragment.this::selectReportType,
                        null);
            else
                selectReportType();
        });

        root.findViewById(R.id.btn_report_send).setOnClickListener(v -> DoSend(mainActivity, root));

        // The request code 102 comes back in OnImageDelivered.
        root.findViewById(R.id.btn_report_take_picture).setOnClickListener(view -> mainActivity.requestCameraPermissions(3, 102));


        // With the storage permission the picker is opened with request code 104; otherwise only
        // the permission is requested and this handler opens nothing until tapped again.
        root.findViewById(R.id.btn_report_select_image).setOnClickListener(view -> {
            if (Helper.CheckAppPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                mainActivity.selectImage(104, null);
            else {
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8);
            }
        });
        root.findViewById(R.id.btn_report_select_text).setOnClickListener(view -> {
            // Predefined texts need a type to filter by, taken from the running round or the
            // chosen type.
            if(Repository.getInstance(getContext()).getCurrentRoundTypeId()<=-1 && mSelectedReportType<=-1)
                showSelectReportTypeFirstDialog();
            else
                displayPredefinedTextSelectionDialog();
        });
    }

    private void showSelectReportTypeFirstDialog(){
        if(!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.report_dialog_title));
            builder.setMessage(getResources().getString(R.string.select_report_type_first));
            builder.setNegativeButton(R.string.btnOk, null);
            builder.show();
        }
    }

    private void showNoItemsForThisReportType(){
        if(!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.report_dialog_title));
            builder.setMessage(getResources().getString(R.string.no_predefined_texts_found_for_report_type));
            builder.setNegativeButton(R.string.btnOk, null);
            builder.show();
        }
    }
    /**
     * Lists texts of the chosen type plus texts marked -1 for all types, sorted by item order;
     * picks go to mPredefinedSelectionList, and OK appends their text to the external report.
     */
    private void displayPredefinedTextSelectionDialog() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        List<PredefinedText> predefinedTextList = Repository.getInstance(getContext()).getPredefinedTextList();
        Collections.sort(predefinedTextList, new PredefinedTextComparator());
        mPredefinedSelectionList.clear();
        mPredefinedFilteredTextList.clear();
        ArrayList<CharSequence> items = new ArrayList<>();
        for (PredefinedText predefinedText : predefinedTextList) {
            if((predefinedText.getRoundTypeId() == mSelectedReportType) || (predefinedText.getRoundTypeId() == -1)) {
                items.add(predefinedText.getText() + " (" + predefinedText.getCode() + ")");
                mPredefinedFilteredTextList.add(predefinedText);
            }
        }
        if(items.isEmpty()){
            showNoItemsForThisReportType();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.report_fragment_dlg_predefined_text_title);
            builder.setCancelable(true);
            // No rows start checked; checking a row marks the report changed even if the dialog is
            // later cancelled.
            builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), null, (dialog, which, isChecked) -> {
                PredefinedText txtObj = mPredefinedFilteredTextList.get(which);
                if (isChecked) {
                    if (!mPredefinedSelectionList.contains(txtObj)) {
                        mPredefinedSelectionList.add(txtObj);
                        if (!mChanged) mChanged = true;
                    }
                } else mPredefinedSelectionList.remove(txtObj);
            });

            builder.setPositiveButton(R.string.btnOk, (dialog, which) -> {
                EditText edt = footer.findViewById(R.id.edt_client_report);
                String text = "";

                Setting setDisplayOption = mainActivity.getRepository().getSetting("SETTING_REPORT_INSERT_CODE_IN_TEXT");
                // When the setting is "1", each text is followed by its code in brackets.
                boolean insertCode = (setDisplayOption != null && "1".compareTo(setDisplayOption.getValue())==0);

                List<PredefinedText> list = mPredefinedSelectionList;
                // Example: one pick "Lamp broken" with code L1, code insertion on, and existing
                // text "Door open" appends "\nLamp broken (L1)\n".
                for (int i = 0; i < list.size(); i++) {
                    PredefinedText item =  list.get(i);
                    mReportSelectionList.add(item);
                    if (!mChanged) mChanged = true;

                    // Strip carriage returns from the predefined text
                    text += item.getText().replace("\r", "");
                    if(insertCode) text += " (" + item.getCode() + ")";
                    text += "\n";
                    Log.i(TAG, " Selected " + item.getCode());
                }

                if (edt != null) {
                    String currentReport = "";
                    if(edt.getText() != null) currentReport = edt.getText().toString();
                    // A newline is put in front only when the field already holds text, so the
                    // first text starts at the top.
                    if (!currentReport.isEmpty()) text = "\n" + text;

                    edt.append(text);
                }
            });
            builder.setNegativeButton(R.string.btnCancel, (dialog, which) -> {
            });
            if(!getActivity().isFinishing()) builder.show();
        }
    }

    public com.fenvelio.sintom.dao.Object getCurrentObject() {
        return mObject;
    }

    /**
     * Sorts by item order from high to low: orders 1 and 5 compare as 5 - 1 = 4, so the item with
     * 5 comes first.
     */
    public static class PredefinedTextComparator implements Comparator<PredefinedText> {
        @Override
        public int compare(PredefinedText lhs, PredefinedText rhs) {
            return rhs.getItemOrder() - lhs.getItemOrder();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Create");
        // This type is compared in OnIncidentReportListSaved and carried by the PopBackStackEvent
        // posted on send or cancel.
        setType(6);
        ArrayList<String> images = null;
        ArrayList<Integer> imageStatus = null;
        ArrayList<String> imageTimestamps = null;
        ArrayList imageLocations = null;
        if (savedInstanceState != null) {
            //--- Haal eventuele oude data op
            Log.i(TAG, "Restore data from saved instance");
            // The report type is restored here, before onCreateView, so its preset and dialog
            // preselection use the saved code.
            if(savedInstanceState.get("report_type") != null)
                mSelectedReportType = savedInstanceState.getLong("report_type");
            if (savedInstanceState.containsKey("images"))
                images = savedInstanceState.getStringArrayList("images");
            if (savedInstanceState.containsKey("imageStatus"))
                imageStatus = savedInstanceState.getIntegerArrayList("imageStatus");
            if (savedInstanceState.containsKey("imageTimestamps"))
                imageTimestamps = savedInstanceState.getStringArrayList("imageTimestamps");
            if (savedInstanceState.containsKey("imageLocations"))
                imageLocations = savedInstanceState.getParcelableArrayList("imageLocations");
            if(savedInstanceState.get("firstredirect") != null)
                firstRedirect = savedInstanceState.getBoolean("firstredirect");
            if (savedInstanceState.containsKey("incident_report_answers"))
                incidentReportListAnswers = (List) savedInstanceState.getStringArrayList("incident_report_answers");
        } else {
            mSelectedReportType = -1;
        }
        if (mImageAdapter == null) {
            mImageAdapter = new ImageAdapter(getActivity());
            // Images are rebuilt with status, time and location only when names, statuses and
            // locations were all saved; timestamps may be missing.
            if (images != null && imageStatus != null && imageLocations != null) {
                mImageAdapter.append(images, imageStatus,imageTimestamps,imageLocations);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "Save report information to instance state");
        // State is written only once an object is loaded; otherwise a recreated fragment finds no
        // keys and starts with defaults.
        if (mObjectId > 0) {
            outState.putLong("object_id", mObjectId);
            if (mImageAdapter != null) {
                List<ReportImage> allFiles = mImageAdapter.getItems();
                ArrayList<String> files = new ArrayList<>();
                ArrayList<Integer> imageStatus = new ArrayList<>();
                ArrayList<String> imageTimestamps = new ArrayList<>();
                ArrayList imageLocations = new ArrayList<>();
                for(ReportImage reportImage: allFiles)
                {
                    files.add(reportImage.getFilename());
                    imageStatus.add(reportImage.getStatus());
                    // Timestamps are stored as text in the pattern yyyy-MM-dd HH:mm:ss.
                    imageTimestamps.add(Helper.dateToString("yyyy-MM-dd HH:mm:ss", reportImage.getTimestamp()));
                    imageLocations.add(reportImage.getGPSLocation());
                }

                outState.putStringArrayList("images", files);
                outState.putIntegerArrayList("imageStatus", imageStatus);
                outState.putStringArrayList("imageTimestamps", imageTimestamps);
                outState.putParcelableArrayList("imageLocations", imageLocations);
            }else {
                outState.putStringArrayList("images", new ArrayList<String>());
                outState.putIntegerArrayList("imageStatus", new ArrayList<Integer>());
                outState.putStringArrayList("imageTimestamps", new ArrayList<String>());
                outState.putParcelableArrayList("imageLocations", new ArrayList<>());
            }

            // Current answers and the changed flag are taken from the live adapter so edits in the
            // checklist survive recreation.
            IncidentReportListItemAdapter listItemAdapter = getIRAdaper();
            if (lvIncidentReport != null && listItemAdapter != null) {
                incidentReportListAnswers = listItemAdapter.getItems();
                outState.putStringArrayList("incident_report_answers", (ArrayList) incidentReportListAnswers);
                outState.putBoolean("ir_changed", listItemAdapter.getChanged());
                isIRChanged = listItemAdapter.getChanged();
            }

            // Only codes are stored; onCreateView looks the texts up again by code.
            if(mReportSelectionList != null){
                ArrayList<String> list = new ArrayList<>();
                for(int i=0; i < mReportSelectionList.size(); i++){
                    list.add(mReportSelectionList.get(i).getCode());
                }
                outState.putStringArrayList("predefined_text_selection", list);
            }

            outState.putString("report_external", ((EditText) footer.findViewById(R.id.edt_client_report)).getText().toString());
            outState.putString("report_internal", ((EditText) footer.findViewById(R.id.edt_internal_report)).getText().toString());
            outState.putBoolean("changed", mChanged);
            outState.putLong("report_type", mSelectedReportType);
            outState.putBoolean("firstredirect", firstRedirect);
            outState.putLong("scan_id", mScanId);
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "Attach");        
        // Registration here is paired with unregister in onDetach, so events are received only
        // while attached.
        if (context instanceof Activity) {
            MainActivity ma = (MainActivity) context;
            mBus = ma.getMessageBus();
            mBus.register(this);
        }
    }

    @Subscribe
    public void OnReportImageStatusUpdate(ReportImageStatusUpdateEvent msg) {
        // Only preview results carry 114; imageId is the grid position that previewImage sent as
        // id.
        if(msg.requestCode == 114) {
            if (mImageAdapter != null) {
                ReportImage item = (ReportImage) mImageAdapter.getItem(msg.imageId);
                item.setStatus(msg.status);
                mImageAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Subscribe
    public void OnImageDelivered(ImageDeliveredEvent msg) {
        // Request codes 102 and 104 are the ones the camera and picker buttons use; other codes
        // are ignored here.
        switch(msg.requestCode) {
        case 102:
        case 104:
            mImageAdapter.append(msg.fileName, msg.timestamp,msg.gpsLocation);
            mImageAdapter.notifyDataSetChanged();
            if(mGrid != null) mGrid.setExpanded(true);
            if (!mChanged)
                mChanged = true;

            Log.i(TAG, "Image delivered to report");
        }        
    }

    @Subscribe
    public void OnIncidentReportListSaved(IncidentReportListSavedEvent msg) {
        // Only answers saved for this fragment's type are taken; they replace the field and are
        // the ones sent by DoSend.
        if (msg.getCallerFragmentType() == getType()){
            Log.i(TAG, "incident report saved by devuser " + msg);
            incidentReportListAnswers = msg.getAnswers();
        }
    }


    @Override
    public void onDetach() {
        Log.i(TAG, "Detach");
        ((MainActivity) getActivity()).displayButtonBar(true);
        // Pairs with the registration in onAttach.
        mBus.unregister(this);
        super.onDetach();
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        super.onDestroy();
    }

    /**
     * Returns false while the confirmation is shown so the caller does not leave yet; Yes pops the
     * back stack.
     */
    @Override
    public boolean onBackPressed() {
        if (IsChanged()) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            DialogHandler.Confirm(getActivity(),
                    getString(R.string.report_fragment_dlg_back_title),
                    getString(R.string.report_fragment_dlg_back_message),
                    getString(R.string.btnNo),
                    getString(R.string.btnYes),
                    () -> mainActivity.popFragmentBackstack(),
                    null);
            return false;
        } else return true;
    }

    /**
     * The local flag shadows the field: only mChanged and the live adapter's flag count, so an
     * unchanged report returns false.
     */
    public boolean IsChanged() {
        boolean isIRChanged = false;
        IncidentReportListItemAdapter listItemAdapter = getIRAdaper();

        if (lvIncidentReport != null && listItemAdapter != null)
            isIRChanged = listItemAdapter.getChanged();

        return mChanged || isIRChanged;
    }

    /**
     * Requires a report type, validates the checklist when it must be, and only when something
     * changed asks for confirmation; confirming stores the report and leaves the fragment. An
     * unchanged report with a valid state does nothing.
     */
    private void DoSend(final MainActivity mainActivity, View root) {
        final int fragmentType = getType();
        mainActivity.showKeyboard(false, null);


        if(mSelectedReportType > -1) {
            boolean isIRChanged = false;
            boolean isIRValid = true;
            boolean irRequired = false;
            IncidentReportListItemAdapter listItemAdapter = null;

            // Checklist flags are read only when a checklist list is active for the chosen type.
            if (lvIncidentReport != null && mIncidentReportList != null) {
                listItemAdapter = getIRAdaper();

                if (listItemAdapter != null) {
                    isIRChanged = listItemAdapter.getChanged();
                    isIRValid = listItemAdapter.IsValid();
                    irRequired = (mIncidentReportList.getRequired() == 1);
                }
            }

            // The incident report only has to be valid when it is required or has been changed
            boolean checkIR = irRequired || isIRChanged;

            // Example: a checklist that is not required and untouched is sent without validation;
            // a required one must pass IsValid.
            if (!checkIR || isIRValid) {
                if (IsChanged() && !getActivity().isFinishing())
                    DialogHandler.Confirm(getActivity(),
                            getString(R.string.report_fragment_dlg_send_title),
                            getString(R.string.report_fragment_dlg_send_message),
                            getString(R.string.btnNo),
                            getString(R.string.btnYes),
                            () -> {
                                final UUID reportGUID = UUID.randomUUID();
                                UUID scanGUID = null;

                                // With no scan yet, the activity records one for the object with
                                // this report's GUID and the repository's last scan id is used; an
                                // existing scan is linked to the report GUID instead.
                                if(mScanId<=0) {
                                    scanGUID = mainActivity.doGpsOk(mObject, true, reportGUID);

                                    mScanId = Repository.getInstance(getContext()).getLastScanId();
                                } else {
                                    Repository.getInstance(getContext()).updateScanWithReportGuid(mScanId, reportGUID);
                                }
                                android.location.Location loc = Repository.getLastKnownLocation();
                                String internal = Helper.getTextValue(footer.findViewById(R.id.edt_internal_report));
                                String external = "";
                                // External text is sent only when its view is shown, so a hidden
                                // external report sends an empty string.
                                if(root.findViewById(R.id.vw_external_report).getVisibility() == View.VISIBLE)
                                    external = Helper.getTextValue(footer.findViewById(R.id.edt_client_report));

                                ArrayList<ReportImage> reportImages = mImageAdapter.getItems();
                                ArrayList<String> predefinedText = new ArrayList<>();
                                // Codes are kept once each, in the order they were first picked.
                                Iterator it = mReportSelectionList.iterator();
                                while (it.hasNext()){
                                    String code = ((PredefinedText) it.next()).getCode();
                                    if(!predefinedText.contains(code))
                                        predefinedText.add(code);
                                }
                                // Distance between the object and the last known position is
                                // stored with the report.
                                double distance = Helper.calculateDistanceToObject(mObject, loc);


                                Repository.getInstance(getContext())
                                        .storeReport(
                                                mObject.getRid(),
                                                internal,
                                                external,
                                                loc,
                                                reportImages, 
                                                null,
                                                predefinedText,
                                                mScanId,
                                                mSelectedReportType,
                                                incidentReportListAnswers,
                                                storeAsConcept,
                                                reportGUID,
                                                distance,
                                                scanGUID
                                        );
                                mainActivity.Toast(R.string.report_fragment_toast_send, Toast.LENGTH_SHORT, Color.GREEN);
                                // Closes this fragment after storing; fragmentType was captured
                                // before the dialog.
                                mainActivity.getMessageBus().post(new PopBackStackEvent(fragmentType));
                            },
                            null);

            } else if (!getActivity().isFinishing()){
                // Shown when the checklist must be valid but is not; nothing is stored.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.report_IR_required_dlg_title))
                        .setMessage(getResources().getString(R.string.report_IR_required_dlg_message))
                        .setPositiveButton(getResources().getString(R.string.report_IR_required_dlg_OK_button) ,null)
                        .show();
            }
        } else {
            mainActivity.Toast(R.string.report_fragment_toast_no_type_selected, Toast.LENGTH_LONG, Color.RED);
        }
    }

    /**
     * position is the grid position. It is sent as "id" and comes back as imageId in the
     * status update for request code 114.
     */
    private void previewImage(int position, ReportImage image) {
        // The image is opened through the activity's result launcher so its result can report a
        // new status.
        Intent intent = new Intent(getActivity(), ReportImageViewActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", position);
        b.putString("image", image.getFilename());
        b.putInt("status", image.getStatus());
        intent.putExtras(b);
        intent.putExtra("requestCode", 114);
        ((MainActivity)requireActivity()).launchActivityForResult.launch(intent);
    }

}
