/*
 * Shows one record of the imported dao Object type, which shadows java.lang.Object in this file,
 * together with its location, relation and primary contact, all loaded from the Repository.
 * onAttach wires up the repository, the message bus and the key-data settings. onCreate and
 * onCreateView settle which object id to show, and updateDisplay then drives updateObjectDisplay
 * to fill the views and bindClickHandlers to hook up the image and document buttons. A static
 * Timer checks every ten seconds whether the configured timeout, in minutes, has passed and then
 * clears the back stack. NFC events on the bus can switch the shown object or offer to assign a
 * tag to it, and displayKeyData shows key data in a secure dialog, optionally only near the
 * object.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.Object;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.DataChangedEvent;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.NFCEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ObjectDetailFragment extends SintomFragment {
    private static final String TAG = "ObjectDetail";


    //region private variables
    private Repository mRepository = null;
    /**
     * Id of the object to show; onCreate sets it to -1 when there is no saved state, which lets
     * onCreateView take the id from the arguments.
     */
    private long mObjectId;
    /**
     * Last loaded object. The click handlers and the NFC dialog read this field when they run, so
     * replacing it redirects them.
     */
    private Object mObject=null;
    /**
     * Location of mObject, refreshed by updateObjectDisplay and read by displayKeyData; null when
     * the object has none.
     */
    private Location mLocation=null;
    private Context mContext;
    private boolean mKeydataUseLocation=false;
    /**
     * Maximum distance in meters for key data; -1 means no valid limit, which denies key data
     * whenever the location check is on.
     */
    private int mKeydataUseDistance=-1;
    private Bus mBus=null;
    private View mRoot;
    /**
     * Timeout in minutes read from the repository; 0 or less leaves the timer off.
     */
    private int mTimeout;
    /**
     * Static, so one timer and one start time are shared by every instance of this fragment.
     */
    private static Timer  mTimer;
    private static Date timerStart;
    /**
     * True when the fragment was opened from a start round; carried across recreation through the
     * saved state.
     */
    private boolean mFromStartRound=false;
    //endregion


    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,
                             final Bundle savedInstanceState) {
        Object ret;
        mRoot = inflater.inflate(R.layout.object_detail_fragment, container, false);
        long id=0;
        mFromStartRound=false;
        // Saved state takes precedence over the arguments, so a recreated fragment reuses the id
        // and flag stored in onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("object_id")) {
                id = savedInstanceState.getLong("object_id");
            }

            if (savedInstanceState.containsKey("from_start_round")) {
                mFromStartRound = savedInstanceState.getBoolean("from_start_round");
            }
        }else{
            Bundle args=getArguments();
            if (args.containsKey("object_id")) {
                id = args.getLong("object_id");
            }

            if (args.containsKey("from_start_round")) {
                mFromStartRound = args.getBoolean("from_start_round");
            }
        }
        // The id read here is used only when onCreate left the -1 sentinel; an id restored in
        // onCreate is kept.
        if (mObjectId <0 ) {
            mObjectId= id;
        }
        // Handlers are bound only when an object was found.
        ret = updateDisplay(mRoot);
        if (null != ret) {
            //region Bind clickhandlers
            bindClickHandlers(mRoot);
            //endregion
        }

        // Needs mRepository, which onAttach has already set.
        mTimeout=mRepository.objectDetailTimeout();

        boolean roundTimeout=mRepository.objectDetailTimeoutOnlyAfterStartRound();
        // Example: with a timeout of 5 and the start-round restriction on, the timer starts only
        // if from_start_round was true; a timeout of 0 never starts it.
        if (mTimeout > 0 && (!roundTimeout || mFromStartRound==true)) {
            // The activity is captured here on the main thread, so the timer thread never has to
            // call getActivity.
            MainActivity mainActivity=(MainActivity)getActivity();
            resetTimer();
            mTimer=new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick(mainActivity);
                }
            }, 0L, 1000L * 10);
            // Resetting after scheduling anchors the idle period to the moment the timer was set
            // up.
            resetTimer();
        }
        return mRoot;
    }

    /**
     * Runs on the Timer thread. Example: a timeout of 5 gives a limit of 300000 ms; a tick 300010
     * ms after the last reset cancels the timer and, if this fragment type is still current,
     * resets navigation.
     */
    private void onTimerTick(MainActivity mainActivity) {
        Date currentDate = Calendar.getInstance().getTime();
        // Guards against a missing start time by starting the count now, so the subtraction below
        // has a value.
        if (timerStart == null) {
            resetTimer();
        }

        // The cast to long makes the minutes-to-milliseconds product use long arithmetic.
        if ((currentDate.getTime() - timerStart.getTime()) > (long)mTimeout*60*1000) {
            Log.i(TAG,"Objectdetail timed out");
            if (mTimer!=null) {
                mTimer.cancel();
            }
            // Comparing with getType() stops a late timeout from resetting navigation after the
            // user has moved to another screen type.
            if (mainActivity.getCurrentFragmentType().getType()==getType()) {
                // Clearing the back stack and posting fragment change type 1 are done on the UI
                // thread, not the timer thread.
                mainActivity.runOnUiThread(() -> {
                    mainActivity.ClearBackstack();
                    mBus.post(new FragmentChangeEvent(1, 0, false, true, false));
                });
            }
        }
    }

    /**
     * Nothing else in this class calls this, so activity inside the fragment does not postpone the
     * timeout.
     */
    private void resetTimer() {
        timerStart = Calendar.getInstance().getTime();
    }

    /**
     * May return an object swapped in by an NFC scan; null before a successful load.
     */
    public Object getCurrentObject() {
        return mObject;
    }

    /**
     * Loads mObject by mObjectId when a repository is present and logged in. It returns null,
     * leaving the views as they were and skipping the drawer and button-bar updates, when no
     * object exists. It blanks the views and returns null when logged out or after onDetach has
     * nulled mRepository.
     */
    private Object updateDisplay(View root)
    {
        Log.i(TAG,"Display object: "+mObjectId);
        Object ret = null;
        if (mRepository!=null && mRepository.isLoggedIn()) {
            //region Find object
            mObject=mRepository.getObject(mObjectId);
            //endregion
            //region Fill form

            if (mObject!=null) {
                ret = mObject;
                updateObjectDisplay(root);
            }else{
                return null;
            }
            //endregion
            ((MainActivity) getActivity()).updateDrawers(3);
            ((MainActivity) getActivity()).displayButtonBar(true);

        }else{
            emptyFields(root);
            ret=null;
        }
        return ret;
    }


    @Override
    public void refreshView() {
        Object ret;
        Log.i(TAG,"Override refreshView");

        // Reloads the same id and rebinds the buttons; the timer is left running as it is.
        ret = updateDisplay(mRoot);
        if (null != ret) {
            //region Bind clickhandlers

            bindClickHandlers(mRoot);
            //endregion
        }



    }

    /**
     * Builds HTML text and shows it in a dialog. Example: with the location check on and a 50 m
     * limit, a last known position 42 m away allows key data, while 60 m away or no known position
     * shows the not-allowed text.
     */
    public void displayKeyData(){
        String keydata_text = "";

        if (mRepository.getConfig().getKeydataEnabled() == 1) {
            // Key data may only be shown when the user is close enough to the object
            boolean allowed = true;
            if (mKeydataUseLocation) {
                android.location.Location mapLoc = Repository.getLastKnownLocation();
                android.location.Location lobj = new android.location.Location("compare_location");
                Object obj = mObject;
                if (obj == null) {
                    keydata_text=getString(R.string.objectdetail_fragment_keydata_not_allowed);
                    allowed = false;
                } else {
                    lobj.setLatitude(obj.getLatitude());
                    lobj.setLongitude(obj.getLongitude());
                    float distance = 0;
                    // Without a last known position the distance stays 0, but the check below
                    // still denies access.
                    if (mapLoc != null) {
                        distance = lobj.distanceTo(mapLoc);
                    }
                    Log.i(TAG, "Approx. distance to object: " + distance + " meters, max distance required: " + mKeydataUseDistance + " meters");
                    // Access needs a known position, a limit of 0 or more, and a distance strictly
                    // below that limit; a limit of -1 always denies.
                    if (mapLoc == null || !(mKeydataUseDistance > -1 && distance < mKeydataUseDistance)) {
                        keydata_text=getString(R.string.objectdetail_fragment_keydata_not_allowed);
                        allowed = false;
                    }
                }
            }
            if (allowed) {
                // The text "null" counts as no key data. Location data comes first and object data
                // is appended after it.
                if (mLocation!=null && !mLocation.getKeyData().equals("null")) {
                    keydata_text=getString(R.string.objectdetail_fragment_keydata_location_content,
                                           mLocation.getLocationNumber(), mLocation.getLocationName(),
                                           mLocation.getKeyData());
                }
                if (mObject!=null && !mObject.getKeyData().equals("null")) {
                    keydata_text=keydata_text+
                                 getString(R.string.objectdetail_fragment_keydata_object_content,
                                           mObject.getObjectNumber(), mObject.getObjectName(),
                                           mObject.getKeyData());
                }
            }
            if (keydata_text.equals("null") || keydata_text.isEmpty()) {
                keydata_text=getString(R.string.objectdetail_fragment_keydata_not_entered);
            }
        }else{
            keydata_text=getString(R.string.objectdetail_fragment_keydata_no_access);

        }
        Dialog keydataDialog = new Dialog(this.getActivity());
        keydataDialog.setTitle(getResources().getString(R.string.keydata_dialog_title));

        keydataDialog.setContentView(R.layout.keydatadialog);
        TextView text = keydataDialog.findViewById(R.id.tvKeyData);
        // Key data is rendered as HTML, and phone numbers in it become tappable links.
        text.setText(Html.fromHtml(keydata_text));
        Linkify.addLinks(text, Linkify.PHONE_NUMBERS);

        Button button = keydataDialog.findViewById(R.id.btn_keydata_close);
        button.setOnClickListener(view -> keydataDialog.dismiss());
        // FLAG_SECURE keeps the dialog content out of screenshots and off non-secure displays.
        keydataDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        keydataDialog.setCancelable(true);
        keydataDialog.show();
    }

    public void createReport()
    {
        // Requests fragment type 6 over the bus, with the object id narrowed to int for the event.
        mBus.post(new FragmentChangeEvent(6,(int)mObjectId,true));
    }

    public void createComment()
    {
        // Same as createReport, but requests fragment type 7.
        mBus.post(new FragmentChangeEvent(7,(int)mObjectId,true));
    }

    //region Bind clickhandlers
    private void bindClickHandlers(View root) {
        if (mObject == null) {
            return;
        }

        //region Object images
        Button button = root.findViewById(R.id.btn_object_images);
        // The lambdas read mObject at click time, so they follow an object swapped in by an NFC
        // scan.
        button.setOnClickListener(view -> ((MainActivity) getActivity()).openObjectImages(mObject));
        //endregion

        //region Object documents
        button = root.findViewById(R.id.btn_object_documents);
        button.setOnClickListener(view -> ((MainActivity) getActivity()).openObjectDocuments(mObject));
        //endregion
    }
    //endregion

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG,"Attach");
        mContext=context;
        if (context instanceof Activity) {

            Activity a = (Activity) context;
            // An existing repository is kept; after onDetach it is null and is fetched from the
            // activity again.
            if (mRepository==null) {
                mRepository = ((MainActivity) a).getRepository();
            }
            mBus=mRepository.getMessageBus();
            if (mBus!=null) {
                // Registering lets the @Subscribe methods receive DataChangedEvent and NFCEvent
                // posts until onDetach.
                mBus.register(this);
            }
            // Must run after mRepository is set, because loadSettings reads settings from it.
            loadSettings();
        }
    }

    /**
     * The near-object check is on only when the setting is "1" and the Config value is not 0. The
     * distance setting is parsed as an int, and a missing value or "null" gives -1.
     */
    private void loadSettings() {
        try {
            Setting useLocation = mRepository.getSetting("SETTING_KEYDATA_USE_LOCATION");
            mKeydataUseLocation = (null != useLocation && "1".equals(useLocation.getValue()));
            if (Config.getInstance(getActivity().getApplicationContext()).getKeydataUseLocation() == 0) {
                if (mKeydataUseLocation) {
                    mKeydataUseLocation = false;
                }
            }
            Setting useDistance = mRepository.getSetting("SETTING_KEYDATA_USE_DISTANCE");
            mKeydataUseDistance = (null != useDistance && !"null".equals(useDistance.getValue())) ? Integer.parseInt(useDistance.getValue()) : -1;
        } catch (Exception e) {
            // Any failure, such as a non-numeric distance, resets both: the location check is
            // turned off and the limit becomes -1.
            mKeydataUseDistance = -1;
            mKeydataUseLocation = false;
        }
    }

    @Override
    public void onDetach(){
        Log.i(TAG,"Detach");
        // Stops bus delivery and drops the repository, so updateDisplay afterwards takes its
        // logged-out path.
        mBus.unregister(this);
        mRepository=null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Type 3 matches getType(), the value the timeout tick compares against.
         setType(3);

         if (savedInstanceState!=null) {
             Log.i(TAG,"Restore data from saved instance");

             if (savedInstanceState.get("object_id")!=null) {
                 mObjectId= savedInstanceState.getLong("object_id");
             }
             if (savedInstanceState.get("from_start_round")!=null) {
                 mFromStartRound = savedInstanceState.getBoolean("from_start_round");
             }
         }else{
             // -1 signals that onCreateView must take the id from the arguments.
             mObjectId=-1;
         }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("object_id", mObjectId);
        outState.putBoolean("from_start_round", mFromStartRound);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        // Stops further ticks once the view is gone; because mTimer is static, this also stops a
        // timer started by another instance.
        if (mTimer!=null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer=null;
        }
        super.onDestroyView();
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Subscribe
    public void OnDataChangedEvent(DataChangedEvent dce)
    {
        // Only object events for the shown id match; a match is logged and the views are left
        // unchanged.
        if (dce.dataType==DataChangedEvent.DATA_TYPE_OBJECT) {
            if (mObjectId==dce.dataId) {
                Log.i(TAG,"Data changed event triggered, we should reload");
            }
        }
    }

    /**
     * Fills all views from mObject and, as a side effect, loads mLocation, which displayKeyData
     * relies on. A null root falls back to the activity's fragment container, which is what
     * OnNFCReceived relies on when it passes null.
     */
    private void updateObjectDisplay(View root) {
        if (mObject==null) {
            return;
        }
        if (root==null) {
            root = getActivity().findViewById(R.id.main_fragment_container);
        }
        if (mObject.getNFCCode().isEmpty()) {
            root.findViewById(R.id.iv_nfc).setVisibility(View.GONE);
        }else{
            root.findViewById(R.id.iv_nfc).setVisibility(View.VISIBLE);
        }
        // Coordinates of exactly 0,0 count as no position and hide the GPS icon.
        if (mObject.getLongitude()==0 && mObject.getLatitude()==0) {
            root.findViewById(R.id.iv_gps).setVisibility(View.GONE);
        }else{
            root.findViewById(R.id.iv_gps).setVisibility(View.VISIBLE);
        }
        Helper.setTextViewValue(root.findViewById(R.id.location_notes), "");
        // The status row is shown only when the status is 0.
        if (mObject.getStatus()==0) {
            root.findViewById(R.id.tr_object_status).setVisibility(View.VISIBLE);
        }else{
            root.findViewById(R.id.tr_object_status).setVisibility(View.GONE);
        }
        Relation relation = mRepository.getRelation(mObject.getRelationId());
        mLocation = mRepository.getLocation(mObject.getLocationId());
        Helper.setTextViewValue(root.findViewById(R.id.object_number), mObject.getObjectNumber());
        Helper.setTextViewValue(root.findViewById(R.id.object_name), mObject.getObjectName());
        // The image total is the object's images plus, when a location exists, the location's
        // images; for example, 2 + 3 makes the button read 5.
        int objectImageCount = mRepository.getObjectImageCount(mObject.getRid());
        TextView tvNotes = root.findViewById(R.id.object_notes);
        String notes = mObject.getNotes();
        // Notes are rendered as HTML; null, empty or the text "null" hide the notes block.
        if (null != notes && !notes.equals("null") && !notes.isEmpty()) {
            root.findViewById(R.id.ll_object_notes).setVisibility(View.VISIBLE);
            tvNotes.setText(Html.fromHtml(notes));
            Linkify.addLinks(tvNotes, Linkify.PHONE_NUMBERS);
        } else {
            root.findViewById(R.id.ll_object_notes).setVisibility(View.GONE);
        }

        int totalObjectDocuments = 0;
        if (mLocation != null) {
            Helper.setTextViewValue(root.findViewById(R.id.location_name), mLocation.toString());
            Helper.setTextViewValue(root.findViewById(R.id.location_phone), mLocation.getPhoneNumber());
            Linkify.addLinks((TextView) root.findViewById(R.id.location_phone), Linkify.PHONE_NUMBERS);
            Helper.setTextViewValue(root.findViewById(R.id.location_address), mLocation.getAddress());
            TextView tvLocationNotes = root.findViewById(R.id.location_notes);
            String locationNotes = mLocation.getNotes();
            if (locationNotes != null && !locationNotes.equals("null") && !locationNotes.isEmpty()) {
                root.findViewById(R.id.ll_location_notes).setVisibility(View.VISIBLE);
                tvLocationNotes.setText(Html.fromHtml(locationNotes));
                Linkify.addLinks(tvLocationNotes, Linkify.PHONE_NUMBERS);
            } else {
                root.findViewById(R.id.ll_location_notes).setVisibility(View.GONE);
            }
            objectImageCount += mRepository.getLocationImageCount(mLocation.getRid());
            // The document count starts with this relation's documents at this location; the
            // relation-level count (location 0) is added further down, for example 1 + 4 = 5.
            totalObjectDocuments = mRepository.getRelationLocationDocumentCount(mObject.getRelationId(), mLocation.getRid());
        } else {
            Helper.setTextViewValue(root.findViewById(R.id.location_name), "");
            Helper.setTextViewValue(root.findViewById(R.id.location_phone), "");
            Helper.setTextViewValue(root.findViewById(R.id.location_phone), "");
            Helper.setTextViewValue(root.findViewById(R.id.location_address), "");
            TextView tvLocationNotes = root.findViewById(R.id.location_notes);
            root.findViewById(R.id.ll_location_notes).setVisibility(View.GONE);
            tvLocationNotes.setText(R.string.objectdetail_fragment_no_location_note);
        }

        if (relation != null) {
            Helper.setTextViewValue(root.findViewById(R.id.relation_name), relation.toString());
            // The contact rows appear only when the repository allows it, the relation's primary
            // contact id is above 0 and that contact is found.
            if (mRepository.showPrimaryContact() && relation.getPrimaryContactId() > 0) {
                Contact contact = mRepository.getContact(relation.getPrimaryContactId());
                if (contact != null) {
                    Helper.setTextViewValue(root.findViewById(R.id.contact_name), contact.toString());
                    Helper.setTextViewValue(root.findViewById(R.id.contact_phone), contact.getPhonenumber());
                    Linkify.addLinks((TextView) root.findViewById(R.id.contact_phone), Linkify.PHONE_NUMBERS);
                    root.findViewById(R.id.tr_contact).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.tr_contact_phone).setVisibility(View.VISIBLE);
                } else {
                    Helper.setTextViewValue(root.findViewById(R.id.contact_name), "");
                    root.findViewById(R.id.tr_contact).setVisibility(View.GONE);
                    Helper.setTextViewValue(root.findViewById(R.id.contact_phone), "");
                    root.findViewById(R.id.tr_contact_phone).setVisibility(View.GONE);
                }
            } else {
                Helper.setTextViewValue(root.findViewById(R.id.contact_name), "");
                root.findViewById(R.id.tr_contact).setVisibility(View.GONE);
                Helper.setTextViewValue(root.findViewById(R.id.contact_phone), "");
                root.findViewById(R.id.tr_contact_phone).setVisibility(View.GONE);
            }
            totalObjectDocuments += mRepository.getRelationLocationDocumentCount(relation.getRid(), 0);
        } else {
            Helper.setTextViewValue(root.findViewById(R.id.relation_name), "");
            Helper.setTextViewValue(root.findViewById(R.id.contact_name), "");
            Helper.setTextViewValue(root.findViewById(R.id.contact_phone), "");
        }

        Button button = root.findViewById(R.id.btn_object_images);
        button.setText(mContext.getString(R.string.objectdetail_fragment_object_amount_images, objectImageCount));
        // mContext is the attaching activity. Only the images button is hidden by this permission;
        // the documents button keeps its visibility.
        if (((MainActivity) mContext).canViewObjectImages()) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        button = root.findViewById(R.id.btn_object_documents);
        button.setText(mContext.getString(R.string.objectdetail_fragment_object_amount_documents, totalObjectDocuments));
    }

    /**
     * Blanks every text field and resets both button counts to 0; updateDisplay uses it when there
     * is no repository or the user is logged out.
     */
    public void emptyFields(View root) {
        if (root==null) {
            root = getActivity().findViewById(R.id.main_fragment_container);
        }
        Helper.setTextViewValue(root.findViewById(R.id.object_number),"");
        Helper.setTextViewValue(root.findViewById(R.id.object_name), "");
        Helper.setTextViewValue(root.findViewById(R.id.object_notes), "");
        Helper.setTextViewValue(root.findViewById(R.id.location_name), "");
        Helper.setTextViewValue(root.findViewById(R.id.location_phone), "");
        Helper.setTextViewValue(root.findViewById(R.id.location_address), "");
        Helper.setTextViewValue(root.findViewById(R.id.location_notes), "");
        Helper.setTextViewValue(root.findViewById(R.id.relation_name), "");
        Helper.setTextViewValue(root.findViewById(R.id.contact_name), "");
        Helper.setTextViewValue(root.findViewById(R.id.contact_phone), "");

        Button button = root.findViewById(R.id.btn_object_images);
        button.setText(mContext.getString(R.string.objectdetail_fragment_object_amount_images, 0));
        button = root.findViewById(R.id.btn_object_documents);
        button.setText(mContext.getString(R.string.objectdetail_fragment_object_amount_documents, 0));
    }


    @Subscribe
    public void OnNFCReceived(NFCEvent nfc)
    {
        Log.i(TAG,"NFC Received:"+nfc.NFC);
        // Acts only when an object is shown and the scanned tag differs from its code; an event
        // whose object id equals the shown rid is also ignored.
        if (mObject!=null && !Objects.equals(mObject.getNFCCode() , nfc.NFC)){
            if (nfc.objectId != mObject.getRid()) {
                // If this lookup finds an object for the tag, the display switches to it:
                // mObjectId takes the event's id and mObject the looked-up object.
                Object tmp = mRepository.getObjectByTag(nfc.NFC);
                if (tmp != null) {
                    mObject = tmp;
                    mObjectId = nfc.objectId;
                    updateObjectDisplay(null);

                } else {
                    // This second lookup, with the flag set to true, decides between the
                    // other-object toast and treating the tag as unknown.
                    tmp = mRepository.getObjectByTag(nfc.NFC, true);
                    if (tmp == null) {
                        // An unknown tag is never assigned over an existing code; "null" and empty
                        // count as no code.
                        if (mObject.getNFCCode() != null && !mObject.getNFCCode().equals("null") && !mObject.getNFCCode().isEmpty()) {
                            ((MainActivity) getActivity()).Toast(R.string.objectdetail_fragment_toast_object_has_nfc, Toast.LENGTH_LONG, Color.RED);
                            Log.i(TAG, "This object allready has NFC assigned to it");

                        } else {
                            // Assignment also needs the Config switch to be 1 and the user's
                            // confirmation in a dialog that cannot be cancelled.
                            if (Config.getInstance(getActivity().getApplicationContext()).getNFCAssign() == 1) {
                                final String code = nfc.NFC;
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setCancelable(false)
                                        .setTitle(getResources().getString(R.string.nfc_dlg_title))
                                        .setMessage(getResources().getString(R.string.nfc_dlg_question))
                                        .setPositiveButton(getResources().getString(R.string.exit_dlg_yes_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Log.i(TAG, "ASSIGN NFC: " + code);
                                                // Stores the tag for mObject as it is when Yes is
                                                // pressed, together with the last known position.
                                                Repository.getInstance(null).storeObjectNFC(mObject, code, Repository.getLastKnownLocation());
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.exit_dlg_no_button), null)
                                        .show();
                            } else {
                                Log.i(TAG, "Unable to assign NFC to object");
                            }
                        }
                    } else {
                        ((MainActivity) getActivity()).Toast(R.string.objectdetail_fragment_toast_nfc_assigned_to_other_object, Toast.LENGTH_LONG, Color.RED);
                        Log.i(TAG, "This tag is allready assigned to another object which is not visible for the current user");
                    }
                }
            }
        }
    }
}
