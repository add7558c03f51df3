/*
 * Shows the questions of one incident-report list, lets the user fill in answers and publishes
 * them on the message bus when saved. Its state (list, object, round type, planned round and shift
 * ids, barcode, flags, start time and answers) is read from saved instance state when present and
 * otherwise from the fragment arguments. After that, the list is loaded and bindData builds the
 * answer rows and the adapter. onAttach takes the repository and bus from MainActivity and
 * registers on the bus, and onDetach undoes that; onSaveInstanceState writes the same keys that
 * onCreate and onCreateView read back. Saving validates through the adapter, pops the fragment and
 * posts an IncidentReportListSavedEvent, while back asks for confirmation before returning to the
 * calling screen.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.adapters.IncidentReportListItemAdapter;
import com.fenvelio.sintom.dao.datasources.IncidentReportFieldTypeDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.IncidentReportListSavedEvent;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

public class IncidentReportFragment extends SintomFragment
{

	private View mRoot;

	/**
	 * Set only by bindData when a list was found; getAnswers, getChanged, DoSave and updateView
	 * all read it, so they may only run after that binding.
	 */
	ListView mListView;
	/**
	 * Looked up by mListId; when it is null, bindData binds nothing and no save button handler is
	 * installed.
	 */
	private IncidentReportList mCurrentList;

	/**
	 * Null means the answer rows are not built yet; bindData then builds them, and DoSave sets it
	 * back to null after a save.
	 */
	private List<IncidentReportListAnswer> mListAnswers; // bijbehorende antwoorden (bv. uit al eerder opgestelde rapportage)
	private long mObjectId; // Object id
	private long mListId; // list id
	private long mPlannedRoundId; // geplande ronde id
	/**
	 * -1 means no round type; when bindData finds a round type for this id, the adapter also gets
	 * the object id and the round type name.
	 */
	private long mRoundtypeId;
	/**
	 * Fragment type of the screen that opened this one, handed to updateDrawers when leaving; the
	 * values 10 and 24 also change button bar handling on back.
	 */
	private long mCallerFragmentType;
	private boolean mTerminateApplication; // Applicatie afsluiten?
	private boolean mFromLockscreen; // Komt van het lockscreen af?
	/**
	 * Defaults to -1; bindData only builds the shift adapter when this is above -1 or exactly -2.
	 */
	private long mplannedShiftId; // Geplande shift id
    private boolean mClearData;

	private Repository mRepository;

	private String mStartTime;
	private String mBarcode;

	private Bus mBus;
	
	private static final String TAG = "IncidentReportFragment";
	
	@Override
	public void onResume()
	{
        Log.d(TAG, "ON resume");
        super.onResume();
    }

	/**
	 * Every field is reset to its default first, so a key missing from the chosen bundle keeps
	 * that default. A saved state fully replaces the arguments; the two sources are never merged.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		Log.i(TAG, "container Id:" + container.getId());
		Log.i(TAG, "view to inflate:" + R.layout.incident_report_fragment);
			
		mListId = 0L;
		mListAnswers = null;
		mObjectId = 0L;
		mBarcode = "";
		mRoundtypeId = -1L;
		mCallerFragmentType = -1L;
		mPlannedRoundId = 0L;
		mTerminateApplication = false;
		mFromLockscreen = false;
		mplannedShiftId = -1L;
		mClearData = false;
		mStartTime = "";
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("caller_fragment_type"))
				mCallerFragmentType = savedInstanceState.getLong("caller_fragment_type");
			if (savedInstanceState.containsKey("list_id"))
				mListId = savedInstanceState.getLong("list_id");
			if (savedInstanceState.containsKey("object_id"))
				mObjectId = savedInstanceState.getLong("object_id");
			if (savedInstanceState.containsKey("roundtype_id"))
				mRoundtypeId = savedInstanceState.getLong("roundtype_id");
			if (savedInstanceState.containsKey("planned_round_id"))
				mPlannedRoundId = savedInstanceState.getLong("planned_round_id");
			if (savedInstanceState.containsKey("barcode"))
				mBarcode = savedInstanceState.getString("barcode");
			if (savedInstanceState.containsKey("terminate_application"))
				mTerminateApplication = savedInstanceState.getBoolean("terminate_application");
			if (savedInstanceState.containsKey("fromLockscreen"))
				mFromLockscreen = savedInstanceState.getBoolean("fromLockscreen");
			if (savedInstanceState.containsKey("list_answers"))
				mListAnswers = (List<IncidentReportListAnswer>) (List<?>) savedInstanceState.getStringArrayList("list_answers");
			if (savedInstanceState.containsKey("planned_shift_id"))
				mplannedShiftId = savedInstanceState.getLong("planned_shift_id");
			if (savedInstanceState.containsKey("start_time"))
				mStartTime = savedInstanceState.getString("start_time");
            if (savedInstanceState.containsKey("cleardata"))
                mClearData = savedInstanceState.getBoolean("cleardata");
		} else
		{
			// Without saved state the fragment must have been created with an arguments bundle,
			// since it is read here without a null check.
			Bundle args = getArguments();
			if (args.containsKey("caller_fragment_type"))
				mCallerFragmentType = args.getLong("caller_fragment_type");
			if (args.containsKey("list_id"))
				mListId = args.getLong("list_id");
			if (args.containsKey("object_id"))
				mObjectId = args.getLong("object_id");
			if (args.containsKey("roundtype_id"))
				mRoundtypeId = args.getLong("roundtype_id");
			if (args.containsKey("planned_round_id"))
				mPlannedRoundId = args.getLong("planned_round_id");
			if (args.containsKey("barcode"))
				mBarcode = args.getString("barcode");
			if (args.containsKey("terminate_application"))
				mTerminateApplication = args.getBoolean("terminate_application");
			if (args.containsKey("fromLockscreen"))
				mFromLockscreen = args.getBoolean("fromLockscreen");
			if (args.containsKey("list_answers"))
				mListAnswers = (List<IncidentReportListAnswer>) (List<?>) args.getStringArrayList("list_answers");
			if (args.containsKey("planned_shift_id"))
				mplannedShiftId = args.getLong("planned_shift_id");
			if (args.containsKey("start_time"))
				mStartTime = args.getString("start_time");
            if (args.containsKey("cleardata"))
                mClearData = args.getBoolean("cleardata");
		}

		// De lijst waarvoor rapportage wordt uitgevoerd
		mCurrentList = new IncidentReportListDatasource(
				mRepository.getDatabase()).getItem(mListId);

		// Laad de eventueel actieve ronde
		mRepository.getCurrentRound();

		mRoot = inflater.inflate(R.layout.incident_report_fragment, container, false);
	
		((MainActivity) getActivity()).updateDrawers(getType());
		bindData(mRoot);
		
		return mRoot;
	}

	/**
	 * Runs before onCreateView and restores the same keys, but onCreateView resets and re-reads
	 * every field, so the values that count are the ones read there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Create");
		
		// Type 20 identifies this screen to MainActivity through getType.
		setType(20);

		if (savedInstanceState != null)
		{
			Log.i(TAG, "Restore data from saved instance");

			// Herstel gegevens
			if (savedInstanceState.containsKey("caller_fragment_type"))
				mCallerFragmentType = savedInstanceState.getLong("caller_fragment_type");
			if (savedInstanceState.get("list_id") != null)
				mListId = savedInstanceState.getLong("list_id");
			if (savedInstanceState.get("object_id") != null)
				mObjectId = savedInstanceState.getLong("object_id");
			if (savedInstanceState.containsKey("roundtype_id"))
				mRoundtypeId = savedInstanceState.getLong("roundtype_id");
			if (savedInstanceState.containsKey("planned_round_id"))
				mPlannedRoundId = savedInstanceState.getLong("planned_round_id");
			if (savedInstanceState.containsKey("barcode"))
				mBarcode = savedInstanceState.getString("barcode");
			if (savedInstanceState.containsKey("list_answers"))
				mListAnswers = (List<IncidentReportListAnswer>) (List<?>) savedInstanceState.getStringArrayList("list_answers");
			if (savedInstanceState.containsKey("fromLockscreen"))
				mFromLockscreen = savedInstanceState.getBoolean("fromLockscreen");
			if (savedInstanceState.containsKey("terminate_application"))
				mTerminateApplication = savedInstanceState.getBoolean("terminate_application");
			if (savedInstanceState.containsKey("planned_shift_id"))
				mplannedShiftId = savedInstanceState.getLong("planned_shift_id");
			if (savedInstanceState.containsKey("start_time"))
				mStartTime = savedInstanceState.getString("start_time");
            if (savedInstanceState.containsKey("cleardata"))
                mClearData = savedInstanceState.getBoolean("cleardata");

			// De lijst waar de formulierrapportage betrekking op heeft
			mCurrentList = new IncidentReportListDatasource(mRepository.getDatabase()).getItem(mListId);
		} else
		{
			// Bij aanmaak is er nog geen lijst geselecteerd
			mListId = 0L;
		}
	}

	/**
	 * Each value is stored under the key onCreate and onCreateView read. A null answer list is
	 * stored as null, so after a restore mListAnswers is null again and bindData rebuilds the
	 * rows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.i(TAG, "Save report information to instance state");
		outState.putLong("caller_fragment_type", mCallerFragmentType);
		outState.putLong("object_id", mObjectId);
		outState.putLong("list_id", mListId);
		outState.putLong("roundtype_id", mRoundtypeId);
		outState.putLong("planned_round_id", mPlannedRoundId);
		outState.putString("barcode", mBarcode);
		outState.putBoolean("terminate_application", mTerminateApplication);
		outState.putBoolean("fromLockscreen", mFromLockscreen);
		outState.putStringArrayList("list_answers", (ArrayList) mListAnswers);
		outState.putLong("planned_shift_id", mplannedShiftId);
		outState.putString("start_time", mStartTime);
        outState.putBoolean("cleardata", mClearData);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only an Activity context is handled, and it is cast to MainActivity to get the repository
	 * and bus; the registration here is undone in onDetach.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.i(TAG, "Attach");
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			mRepository = ((MainActivity) activity).getRepository();
            mBus = ((MainActivity)activity).getMessageBus();
            mBus.register(this);
		}	
	}

	@Override
	public void onDetach()
	{
		// mBus stays null when the attached context was not an Activity.
		if (mBus != null)
		{
			mBus.unregister(this);
		}
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Always returns false. Because canCancelIncidentReport returns true, back always shows the
	 * dialog; the leave logic is the first runnable passed to DialogHandler.Confirm, and null is
	 * passed for the other.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (canCancelIncidentReport())
		{
			// Held in a final local so the runnable can use it after the dialog closes.
			final MainActivity activity = (MainActivity) getActivity();
			DialogHandler.Confirm(
					getActivity(),
					getString(R.string.incidentreport_fragment_dlg_back_title),
					getString((R.string.incidentreport_fragment_dlg_back_message)),
					getString(R.string.btnNo),
					getString(R.string.btnYes),
					new Runnable()
					{
						public void run()
						{
							activity.popFragmentBackstack(true);
							activity.updateDrawers((int) mCallerFragmentType);
							
							// Verberg adviesbalk als het bijv. het Overzichtscherm was
                            // Bv na een shiftstart
							if ( mCallerFragmentType == 10L && activity.getRepository().getCurrentShiftGuid() != null)
								{
									Setting settingShiftNoEndRound = mRepository.getSetting("SETTING_SHIFT_NO_END_ROUND");
                                	if (settingShiftNoEndRound != null && settingShiftNoEndRound.getValue().equals("1") && activity.getRepository().getCurrentRoundId() < 0)
									activity.displayButtonBar(false);
								}
							else if ( mCallerFragmentType == 24L) { 
								activity.displayButtonBar(false);
							}

							// Returning from the lockscreen locks again instead of checking for a
							// required active round.
							if (mFromLockscreen)
								// Toon lockscreen
								activity.autoLock();
							else
								// Forceer de navigatiebalk om gebruiker te betrekken.
								activity.getRepository().checkRequiredRoundActive();
						}
					}, 
					null);
		}
		
		return false;
	}

	/**
	 * Fills the header, builds the answer rows if needed, picks an adapter and wires the save
	 * button; nothing happens when no list was loaded.
	 */
	private void bindData(View view)
	{
		if (mCurrentList != null)
		{
			// Haal evt. Vragen op die bij de gekozen lijst horen
			// Het bijhorende objectId en de bijbehorende roundTypeId worden al
			// eerder vastgesteld

			// Naam + indicator verplichte lijst
			ImageView img_required = view.findViewById(R.id.img_list_required);
			// Only the value 1 marks the list as required; INVISIBLE hides the icon but keeps its
			// space in the layout.
			if (mCurrentList.getRequired() == 1)
			{
				img_required.setVisibility(View.VISIBLE);
			} else
			{
				img_required.setVisibility(View.INVISIBLE);
			}
			TextView tv_name = view.findViewById(R.id.lbl_list_name);
			tv_name.setText(mCurrentList.getName());

			// Haal items uit lijst
			List<IncidentReportListItem> items = new IncidentReportListItemDatasource(
					mRepository.getDatabase())
					.getItemsByListId(mCurrentList.getRid());
			
			// Items whose field type id equals this type's id get no answer row; when no such type
			// exists, every item gets one.
			IncidentReportFieldType skipField = new IncidentReportFieldTypeDatasource(mRepository.getDatabase()).getItemByType("SHIFTTRANSFER");
			
			// Answers passed in or restored are kept, so edits survive a rebuild. Example: five
			// items, one of them of the skipped type, give four answer rows.
			if (mListAnswers == null)
			{
				// Maak een lege lijst aan als die nog niet bekend is.
				mListAnswers = new ArrayList<IncidentReportListAnswer>();
				for (int i = 0; i < items.size(); i++)
				{
					if (skipField == null || items.get(i).getFieldTypeId() != skipField.getId()) {
						IncidentReportListAnswer answer = new IncidentReportListAnswer();
						answer.setListId(mCurrentList.getRid());
						answer.setListItem(items.get(i));
						mListAnswers.add(answer);
					}
				}
			}

			// Maak adapter op basis van de antwoorden
			mListView = view.findViewById(R.id.listview_incident_report_list_items);
			// Example: round type -1 with planned shift -1 sets no adapter at all, so DoSave sees
			// a null adapter and shows the validation toast.
			RoundType roundType = mRepository.getRoundType(mRoundtypeId);
			Log.d(TAG, "Load IR adapter");
			if (roundType != null)
			{
				mListView.setAdapter(new IncidentReportListItemAdapter(getActivity(), R.layout.lv_incident_report_item, mObjectId, roundType.getName(), mListAnswers));
			} else if (mplannedShiftId > -1 || mplannedShiftId == -2)
			{
				mListView.setAdapter(new IncidentReportListItemAdapter(getActivity(), R.layout.lv_incident_report_item, mListAnswers));
			}

            Button btnSave = view.findViewById(R.id.btn_save_incident_report);
			btnSave.setVisibility(View.VISIBLE);
			// Captured at bind time so the click handler saves against this activity.
			final MainActivity activity = (MainActivity) getActivity();
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DoSave(activity);
				}

			});
		}
	}

	/**
	 * Returns the adapter's answer list, which holds the user's edits; it requires an adapter to
	 * be set.
	 */
	public List<IncidentReportListAnswer> getAnswers()
	{
		return ((IncidentReportListItemAdapter) mListView.getAdapter())
				.getItems();
	}
	
	/**
	 * Reports no change when bindData set no adapter.
	 */
	public boolean getChanged()
	{
		IncidentReportListItemAdapter adapter = ((IncidentReportListItemAdapter) mListView.getAdapter());
		if (adapter != null)
		{
			return adapter.getChanged();
		}
		
		return false;
	}
	
	
	/**
	 * Saves only when the adapter exists and reports all answers valid. The fragment is popped and
	 * the drawers are restored to the caller before the event is posted, and any exception while
	 * posting is only logged.
	 */
	private void DoSave(MainActivity activity) {
		// Controleer
		IncidentReportListItemAdapter adapter = ((IncidentReportListItemAdapter) mListView.getAdapter());
		
		if (adapter != null && adapter.IsValid())
		{
			activity.popFragmentBackstack(true);
			activity.displayButtonBar(true);
			activity.updateDrawers((int) mCallerFragmentType);
			try
			{
				// The finish callback is taken off this fragment before posting, so it travels in
				// the event and is not kept here too.
				Runnable onFinish = this.getOnFinish();
				this.setOnFinish(null);
				mBus.post(new IncidentReportListSavedEvent(mCallerFragmentType, mRoundtypeId, mPlannedRoundId, mBarcode, getAnswers(), mTerminateApplication, mFromLockscreen, mplannedShiftId, mStartTime, onFinish, mClearData));
                
			} catch(Exception ex)
			{
				Log.i(TAG, ex.getMessage());
			}
			// Cleared even when posting failed, so a later bind builds fresh rows.
			mListAnswers = null;
		}
		else
			activity.Toast(activity.getString(R.string.incidentreport_fragment_toast_field_validation), Toast.LENGTH_LONG, Color.RED);
	}
	
	/**
	 * Queries the object on each call; with no object id given it looks up id 0.
	 */
	public com.fenvelio.sintom.dao.Object getCurrentObject()
	{
		ObjectDatasource datasource = new ObjectDatasource(mRepository.getDatabase());
		return datasource.getObject(mObjectId);
	}
	
	/**
	 * index is an adapter position, mapped to a child view by subtracting the first visible
	 * position (index 7 with first visible 5 gives child 2). Rows that are off-screen have no
	 * child and are skipped, as are rows that are GONE.
	 */
	private void updateView(int index, boolean valid)
	{
		Log.d(TAG, "update view");
		View view = mListView.getChildAt(index - mListView.getFirstVisiblePosition());
		if (view == null || view.getVisibility() == View.GONE) return;
 
	    TextView f = view.findViewById(R.id.lbl_report_question);
	    if (!valid)
	        f.setTextColor(Color.RED);
	    else
	    	f.setTextColor(getActivity().getApplicationContext().getResources().getColor(android.R.color.primary_text_dark));
	}

	
	/**
	 * Always allows cancelling, so onBackPressed always asks for confirmation.
	 */
	private boolean canCancelIncidentReport()
	{
		return true;
	}

	
}
