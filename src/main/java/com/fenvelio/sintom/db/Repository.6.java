package com.fenvelio.sintom.db;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.ObjectVisitHistory;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectVisitHistoryDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class Repository {
	
		private Database mDatabase;
		
		/**
		 * These fields are static, so every Repository instance shares the same scan and
		 * notification state.
		 */
		private static long mLastScanId = -1;
		public long getLastScanId() { return mLastScanId;}
	
		private static boolean mAliveNotificationEnabled = false;
		public boolean getAliveNotificationEnabled() { return mAliveNotificationEnabled; }
		private static long mAliveNotificationTimeout = 0;
		public long getAliveNotificationTimeout() { return mAliveNotificationTimeout; }
	
		public RoundType getRoundType(long type_id) {
			return this.mDatabase.getRoundType(type_id);
		}
		
		public RoundType getReportType(long type_id){
			return this.mDatabase.getReportType(type_id);
		}
		
		public IncidentReportList getIncidentReportListForRoundType(long type_id){
			return this.mDatabase.getIncidentReportListForRoundType(type_id);
		}
	
		public IncidentReportFieldType getIncidentReportFieldType(long type_id){
			return this.mDatabase.getIncidentReportFieldType(type_id);
		}
		public IncidentReportListItem getIncidentReportListItem(long item_id)
		{		return this.mDatabase.getIncidentReportListItem(item_id);	}
		
		public IncidentReportList getIncidentReportListForStartRoundWithType(long type_id)
		{
			return getIncidentReportListForStartRoundWithType(type_id, false);
		}
		
		//Update de scandetail met het guid van het gestarte rapport.
		public void updateScanWithReportGuid(long scan_id, UUID report_guid)
		{
			RoundDetailDatasource datasource = new RoundDetailDatasource(mDatabase);
			
			RoundDetail scan_detail = datasource.getItemByScanId(scan_id);
			
			if(scan_detail != null)
			{
				scan_detail.setReportGuid(report_guid);
				datasource.updateItem(scan_detail.getId(), scan_detail);
			}
		}
		
		/*
		 * Controle om, wanneer instelling 'show only visible incidentreport fields' aangevinkt is,
		 * te voorkomen dat er startround formulieren worden getoond met alleen onzichtbare velden.
		 */
		private boolean incidentReportListHasVisibleItems(long rid)
		{
			boolean result = false;
			IncidentReportListItemDatasource items_datasource = new IncidentReportListItemDatasource(this.mDatabase);
			List<IncidentReportListItem> items = items_datasource.getItemsByListId(rid);
			if (items != null && !items.isEmpty()) {
				int hiddenItems = 0;
				for(int i = 0; i < items.size(); i++)
				{
					IncidentReportListItem item = items.get(i);
					boolean hidden_item = false;
					try {
						JSONObject field_options = new JSONObject(item.getFieldTypeOptions());
						
						// An item is hidden when "invisible" is 1, or when it is a SHIFTTRANSFER
						// without "visibleInApptm" set to 1. Any other value leaves it visible.
						if (field_options.has("invisible") && field_options.getInt("invisible") == 1) {
							hidden_item = true;
						} else {
							//onzichtbaar als het om een shift transfer gaat die niet zichtbaar is in de app
							String field_type = getIncidentReportFieldType(item.getFieldTypeId()).getType();
							switch (field_type) {
								case "SHIFTTRANSFER":
									if (!(field_options.has("visibleInApptm") && field_options.getInt("visibleInApptm") == 1))
										hidden_item = true;
									break;
							}
						}
					} catch (JSONException e) {
						Log.e("Repository", e.getMessage(), e);
					}
					if (hidden_item) hiddenItems += 1;
				}
				if (items.size() > hiddenItems) result = true;
			}
			return result; 
		}
		
		public IncidentReportList getIncidentReportListForStartRoundWithType(long type_id, boolean only_visible_fields)
		{
			IncidentReportList startround_list = this.mDatabase.getIncidentReportListForStartRoundWithType(type_id);
			
			if (startround_list != null && only_visible_fields) {
				// With only_visible_fields set, a list whose fields are all hidden is treated as
				// no start-round list at all.
				if (!incidentReportListHasVisibleItems(startround_list.getRid())) startround_list = null;
			}
			
			return startround_list;
		}
		
		public IncidentReportList getIncidentReportListForEndRoundWithType(long type_id)
		{
			return getIncidentReportListForEndRoundWithType(type_id, false);
		}
		
		public IncidentReportList getIncidentReportListForEndRoundWithType(long type_id, boolean only_visible_fields)
		{
			IncidentReportList endround_list = this.mDatabase.getIncidentReportListForEndRoundWithType(type_id);
			
			
			if (endround_list != null && only_visible_fields) {
				// Same rule as for the start-round list: a list with no visible fields is returned
				// as null.
				if (!incidentReportListHasVisibleItems(endround_list.getRid())) endround_list = null;
			}
			
			return endround_list;
		}
		
		public IncidentReportList getIncidentReportListForShiftReportWithType(long type_id) {
			return mDatabase.getIncidentReportListForShiftReportWithType(type_id);
			
		}
		public IncidentReportList getIncidentReportListForReportWithType(long type_id){
			return mDatabase.getIncidentReportListForReportWithType(type_id);
		}
		
		
		public RoundType getDefaultRoundType()
		{
			// Returns null without a database. Otherwise it uses the configured type, then the
			// first of getRoundTypes(false), and null if neither exists.
			if(this.mDatabase == null)
				return null;
			
			RoundType default_round_type = null;
			Setting default_round = getSetting("SETTING_DEFAULT_ROUND_TYPE");
			
			if(default_round != null && default_round.getValue() != null)
			{
				// The setting must hold a whole number, because Integer.parseInt throws
				// NumberFormatException on any other text. A number that matches no round type
				// falls through to the first round type.
				long value  = Integer.parseInt(default_round.getValue());
				default_round_type = mDatabase.getRoundType(value);
				
			}
			
			if(default_round_type == null)
			{
				if(!mDatabase.getRoundTypes(false).isEmpty())
				{
					default_round_type = mDatabase.getRoundTypes(false).get(0);
				}  
			}
			
			// A disabled round type gives null even when it came from the setting. No other
			// enabled type is tried.
			if(default_round_type != null && !default_round_type.getRoundEnabled())
			{
				default_round_type = null;
			}  
			
			
			return default_round_type; 	
		}
	
		/**
		 * The round state is static, so it is shared by all Repository instances and survives as
		 * long as the class is loaded.
		 */
		private static int mCurrentRoundType = -1;
		private static int mCurrentRoundId = -1;
		
		public void performRondeStart(long round_type) {
			performRondeStart(round_type, null);
		}
		
		public void performRondeStart(long round_type, List<IncidentReportListAnswer> answers) {
			performRondeStart(round_type, answers, "");
		}
		
		/**
		 * Starts a round without a planning, so the planned ids are reset to 0. An empty
		 * startRoundDateTime means the round starts now.
		 */
		public void performRondeStart(long round_type, List<IncidentReportListAnswer> answers, String startRoundDateTime)
		{
			mCurrentRoundType = (int)round_type;
			mPlannedRoundId = 0;
			mOriginalPlannedRoundId = 0;
			mCurrentRoundId = 0;
			
			
			JSONArray jsonarray_report_answers = new JSONArray();
			JSONObject jsonobject_report_answers = null;
			String report_values ="";	
			// Answers are stored as {"round_report_answers":[...]}. If JSON building fails,
			// report_values stays "" and none of the answers are stored.
			if(answers != null)
			{				
				try {
					for (IncidentReportListAnswer item : answers) {
						jsonarray_report_answers.put(item.getAsJson());
					}
				
					 jsonobject_report_answers = new JSONObject();

					jsonobject_report_answers.put("round_report_answers", jsonarray_report_answers);
					
					report_values = jsonobject_report_answers.toString();

				} catch (JSONException e) {
					Log.e("Repository", e.getMessage(), e);
				}
			}	
			
			Date created = new Date();
			Date startRoundDateTimeDate = created;
			
			if(!startRoundDateTime.equals("")) 
			{
				startRoundDateTimeDate =  Helper.strToDate("yyyy-MM-dd HH:mm:ss", startRoundDateTime);
			}
			
			// This sets the internal round id, so it has to come before storeBarcode, which takes
			// getCurrentInternalRoundId() as its round.
			CreateRoundHistoryRecords(0, mPlannedRoundId, startRoundDateTimeDate, report_values);

			
			//Sla de het scannen van de startronde barcode op
			storeBarcode("93000001", this.getLastKnownLocation(), round_type, 0, 1, getCurrentInternalRoundId(), answers, startRoundDateTime);
			
			RoundType round = getRoundType(round_type);
			if(round != null)
			{
				mAliveNotificationEnabled = round.getNotificationEnabled();
				mAliveNotificationTimeout = round.getNotificationTimeout(); 
			}
			
			CalculateNotificationSettings();
			
			setCurrentLocationId(-1);
			
			//Stuur de gebeurtenis ronde start door.
			postMessage(new RoundChangeEvent(6, 0));
		}
		
		private static long mPlannedRoundId = 0;
		private static long mOriginalPlannedRoundId = 0;

		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId)
		{
			CreateRoundHistoryRecords(roundId, plannedRoundId, "");
		}

		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId, String report_values)
		{
			CreateRoundHistoryRecords(roundId, plannedRoundId, new Date(), report_values);
		}
	
		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId, Date startRoundDateTime) {
			CreateRoundHistoryRecords(roundId, plannedRoundId, startRoundDateTime, "");
		}
		
		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId, Date startRoundDateTime, String report_values)
		{		
			PlanningRound plannedRound = getPlannedRound(plannedRoundId);
			
			if(plannedRound != null)
				startRoundDateTime = startRoundDateTime != null?startRoundDateTime:new Date();
			Calendar calendar = null;
			
			int altStart = 0;
			int altSpan = 0;
			int startdayToday = 0;
			int startdayBefore = 0; 
			int startdayAfter = 0;
			
			if(plannedRound != null)
			{
				altStart = plannedRound.getAltStart();
				altSpan = plannedRound.getAltSpan();
				
				calendar = Calendar.getInstance();
				calendar.setTime(startRoundDateTime != null?startRoundDateTime:new Date());
				startdayToday = calendar.get(Calendar.DAY_OF_WEEK);
				startdayBefore = startdayToday-1; 
				startdayAfter = startdayToday+1; 
				// Wrap the neighbouring weekdays around the week: on Saturday (7) the day after
				// becomes Sunday (1), and on Sunday (1) the day before becomes Saturday (7).
				if(startdayAfter > 7)
					startdayAfter = 1;
				if(startdayBefore < 1)
					startdayBefore = 7;
				
			}
			
			
			//check of de ronde al is gestart
			boolean CurrentRoundActive = false;
			long currentRoundId = 0;
			
			CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(mDatabase);
			
			CurrentRound currentRound = currentRoundDatasource.getExisting(roundId, plannedRoundId);
			// A stored round with status 99 is not reused, so a new round record is created. Any
			// other status reuses the existing id and marks the round active.
			if(currentRound != null && currentRound.getStatus() != 99)
			{
				currentRoundId = currentRound.getId();
				CurrentRoundActive = true;
			}else{
				//Sla de ronde op		
				currentRound = new CurrentRound();
				currentRound.setGuid(UUID.randomUUID());
				currentRound.setShiftGuid(getCurrentShiftGuid());
				currentRound.setStartDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", startRoundDateTime));
				currentRound.setRoundId(roundId);
				currentRound.setPlannedRoundId(plannedRoundId);
				currentRound.setUserId(getUserId());
				currentRound.setShiftReportAnswers(null);
				if(plannedRound != null){
					currentRound.setRoundTypeId(plannedRound.getRoundType());
				}
				else
					currentRound.setRoundTypeId(mCurrentRoundType);
				currentRound.setStatus(1);
				currentRound.setRoundReportValues(report_values);
				currentRound.setAppInstallationId(getDeviceId());
				currentRound.setVehicleId(getVehicleId());
				currentRound.setDevice("android");
				
				//Sla huidige ronde op
				currentRoundId = currentRoundDatasource.insertItem(currentRound, true);			
			}	
			// This must run before any storeBarcode call that reads getCurrentInternalRoundId().
			setCurrentInternalRoundId(currentRoundId);
			
			// Visit records are only built for a newly created round that has a planned round. A
			// round that is already active keeps the records it already has.
			if(!CurrentRoundActive && plannedRound != null)
			{
			
				List<PlanningContract> plannedRoundContracts = getPlannedRoundContracts(plannedRound.getRid());		
				ObjectVisitHistoryDatasource history_datasource = new ObjectVisitHistoryDatasource(this.mDatabase);
				
				for(PlanningContract contract : plannedRoundContracts)
				{
					// Both alternative values must be non-negative before they replace the
					// contract's window; -1 in either one keeps the contract's own times. The
					// contract objects are changed only in memory here.
					if(altStart > -1 && altSpan > -1)
					{
						contract.setStartTime(altStart);
						contract.setTimeSpan(altSpan);
					}
					
					List<com.fenvelio.sintom.dao.Object> contract_objects;
					
					if(contract.getObjectSelectionType() == 0)
						contract_objects = getContractObjects(contract.getRid());    		
					else
						contract_objects = getLocationObjects(contract.getLocationId());
					
					if(contract_objects != null)
					{				
						for(com.fenvelio.sintom.dao.Object object : contract_objects)
						{												
							long req_visits = contract.getRequiredVisits();
							Log.i("Repository", "Adding object " + object.getObjectName() + " " + req_visits + " times");
							// Each object gets one visit record per required visit, so 3 required
							// visits on 2 objects insert 6 records. Zero required visits inserts
							// none.
							for(int i = 0; i < req_visits; i++)
							{
								ObjectVisitHistory object_history = new ObjectVisitHistory();
								object_history.setContractId(contract.getId());
								
								//contract.startTime (aka: startMinute)
								object_history.setStartTime(contract.getStartTime());
								object_history.setEndTime(contract.getStartTime() + contract.getTimeSpan());
								
								long dayMask = contract.getDayMask();
                          	  	// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so the day mask is
                          	  	// read at bits 1 to 7 and bit 0 is never tested. Wednesday is 4,
                          	  	// which gives detection bit 16; the day before tests bit 8 and the
                          	  	// day after tests bit 32. Today is checked first, then yesterday,
                          	  	// then tomorrow. If no bit matches, setStartDay is never called.
                          	  	long detectionBit = 1 << startdayToday; 
                          	  	if((dayMask & detectionBit) == detectionBit)
                          	  	{
                          	  		//vandaag
                          	  		object_history.setStartDay(0);
                          	  		    
                          	  	}  else { 
                              	  	dayMask = contract.getDayMask();
                              	  	detectionBit = 1 << startdayBefore; 
                              	  	
                              	  	//gisteren
                              	  	if((dayMask & detectionBit) == detectionBit)
                              	  	{
                              	  		object_history.setStartDay(-1);
                              	  		
                              	  	} else {

                                  	  	dayMask = contract.getDayMask();
                                  	  	detectionBit = 1 << startdayAfter; 
                                  	  	//morgen
                                  	  	if((dayMask & detectionBit) == detectionBit)
                                  	  	{
                                  	  		object_history.setStartDay(1);
                                  	  	}
                              	  	}
                          	  		
                          	  	}
							
								
								object_history.setPlannedRoundId(plannedRoundId);
								object_history.setCurrentRoundId(currentRoundId);
								object_history.setObjectId(object.getRid());
	            				history_datasource.insertItem(object_history, false);            					
							}										
						}
					}
				}	
			}
		}

		
		
		public void performRondeStart(long roundId, long plannedRoundId) {
			performRondeStart(roundId, plannedRoundId, new Date(), true, null, 0);
		}
	
		public void performRondeStart(long roundId, long plannedRoundId, List<IncidentReportListAnswer> answers) {
			performRondeStart(roundId, plannedRoundId, new Date(), true, answers, 0);
		}
	
		public void performRondeStart(long roundId, long plannedRoundId, Date startRoundDateTime, List<IncidentReportListAnswer> answers) {
			performRondeStart(roundId, plannedRoundId, startRoundDateTime, true, answers, 0);
		}
		
		/**
		 * Unlike the other start overloads, answers here are keyed by their question text, so two
		 * answers with the same question keep only the last one. currentRoundId is narrowed to int
		 * for mCurrentRoundId.
		 */
		public void performRondeStart(long round_type, long plannedRoundId, Date startRoundDateTime, boolean create_barcode, List<IncidentReportListAnswer> answers, long currentRoundId)
		{
			mCurrentRoundType = (int)round_type;
			mPlannedRoundId = plannedRoundId;
			mCurrentRoundId = (int)currentRoundId;
			
			PlanningRound approundDB = getPlannedRound(plannedRoundId);
			//alleen het origineel:
			mOriginalPlannedRoundId = approundDB != null?approundDB.getRid():0;
			
			
			String report_values ="";
			
			
			if(answers != null)
			{
				JSONObject jsonobject_report_answers = new JSONObject();				
				try {
					 
                    IncidentReportListItemDatasource datasource = new IncidentReportListItemDatasource(this.getDatabase());
                    
					for(int i = 0; i < answers.size(); i++)
					{
						jsonobject_report_answers.put(datasource.getItem(answers.get(i).getListItemId()).getQuestion(), answers.get(i).getAnswer());
					}

					report_values = jsonobject_report_answers.toString();

				} catch (JSONException e) {
					Log.e("Repository", e.getMessage(), e);
				}
			}	
			
			
			CreateRoundHistoryRecords(currentRoundId, plannedRoundId, startRoundDateTime, report_values);
			
			
			// Visits from earlier rounds of the same planning that already have a visit time and a
			// status below 3 are passed to isObjectInRound again for this planning.
			List<CurrentRound> previousRounds = getPreviousRoundsByPlannedRoundId(plannedRoundId);
			if(previousRounds != null)
			{			
				for(CurrentRound previousRound: previousRounds)
				{
					List<ObjectVisitHistory> object_visits = getRoundVisitHistory(previousRound.getId());
					for(ObjectVisitHistory visit: object_visits)
					{
						if(visit.getVisitDateTime() != null && visit.getStatus() < 3) //Dan is de ander in uitvoering
						{
							isObjectInRound(plannedRoundId, mDatabase.getObjectByRid(visit.getObjectId()),
									Helper.strToDate("yyyy-MM-dd HH:mm:ss", visit.getVisitDateTime()), visit.getLatitude(), visit.getLongitude(), true);
						}
					}
				}
			}
			
			// With create_barcode false, no start scan is stored for this start.
			if(create_barcode)
			{
				String created = Helper.dateToString("yyyy-MM-dd HH:mm:ss", startRoundDateTime);
				
				//Sla de het scannen van de startronde barcode op
				storeBarcode("93000001", this.getLastKnownLocation(), round_type, 0, 1, getCurrentInternalRoundId(), answers, created);
			}
			
			RoundType round = getRoundType(round_type);
			if(round != null)
			{
				mAliveNotificationEnabled = round.getNotificationEnabled();
				mAliveNotificationTimeout = round.getNotificationTimeout(); 
			}
			
			CalculateNotificationSettings();
			
			// After a start the last scan id is 0; after a stop it is -1.
			setLastScanId(0);
			
			//Stuur de gebeurtenis ronde start door.
			postMessage(new RoundChangeEvent(6, 0));
		}
		
		
		public void performServerSideRondeStop()
		{
			performServerSideRondeStop("");
		}
		
		public void performServerSideRondeStop(String startIntRondeDateTime) {
			performServerSideRondeStop(startIntRondeDateTime, 9);
		}
		
		/**
		 * The existing history is only trimmed when a start timestamp is given. An empty string
		 * leaves all history in place.
		 */
		public void performServerSideRondeStop(String startIntRondeDateTime, int stopCode) {
			int RoundId = getCurrentRoundId();
			
			boolean AllVisited = true;
			
			if(!startIntRondeDateTime.isEmpty())
			{
				removeRoundHistoryFromTimestamp(RoundId, startIntRondeDateTime);
			}
					
			// If no round is found by round id, the lookup falls back to the internal round id.
			CurrentRound current_round = getCurrentRoundByRoundId(RoundId);
			if(current_round == null)
			{
				current_round = this.getCurrentRoundByInternalRoundId(this.getCurrentInternalRoundId());	
			}
			
			if(current_round != null)
			{
			
				List<ActiveRoundHistory> active_round_history = getActiveRoundHistory(current_round.getId());
				// One contract item with fewer in-contract plus out-of-contract visits than
				// required is enough to mark the round not fully visited. With no history items,
				// AllVisited stays true.
				for(ActiveRoundHistory history_item : active_round_history)
				{
					if(history_item.getRequiredVisits() > history_item.getVisitsInContract() + history_item.getVisitsOutContract())
					{
						AllVisited = false;
						break;
					}					
					
				}	
				// Only stop code 11 stores the stop scan on the device here.
				if(stopCode == 11)
					this.storeBarcode("93000002", this.getLastKnownLocation(), -1, -1, 1, current_round.getId(), new Date(), -1);
		
				try {
						JSONObject jsonobject = new JSONObject();
						jsonobject.put("round_id", RoundId);
						getDatabase().storeSyncObject(jsonobject, 28);
					} catch (JSONException e) {
					Log.e("Repository", e.getMessage(), e);
				}
				
			}
			
			
			long plan_round_id = this.GetCurrentPlannedRoundId();
			// A round started from a planning is closed through its planned round id. Otherwise it
			// is closed by round id.
			if(plan_round_id > 0){
				CloseRound(plan_round_id, new Date(), AllVisited);
			}
			else {
				CloseRoundByRoundId(RoundId, new Date(), AllVisited);
			}
					
					
			
			// The round state is cleared before StopShift and the stop event, so both of them see
			// no active round.
			setLastScanId(-1);
			
			this.setCurrentRoundId(-1);
			this.setCurrentInternalRoundId(-1);
			this.setCurrentRoundTypeId(-1);
			this.storeRoundParameters();
			
			
			mAliveNotificationEnabled = false;
			mAliveNotificationTimeout = 0;
			
			if(stopCode == 14 
					|| stopCode == 11
					|| stopCode == 12)
			{
				this.StopShift(false, true, false, true, stopCode == 12 || stopCode == 11);
			}
			
			//Stuur de gebeurtenis ronde stop door.
			if(current_round != null || stopCode == 11 || stopCode == 12 ||
					stopCode == 14 || stopCode == 16 || stopCode == 17)
			{
				this.getConfig().setServerSideRoundStopEvent(stopCode);
				this.getConfig().store();
				postMessage(new RoundChangeEvent(stopCode, -1));
			}
	
		}
		
		
		
		public void performRondeStop() {
			performRondeStop(null, true, null);
		}
	
		public void performRondeStop(Runnable onFinish) {
			performRondeStop(null, true, onFinish);
		}
		
		public void performRondeStop(Boolean storeStopScan) {
			performRondeStop(null, storeStopScan, null);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Runnable onFinish) {
			performRondeStop(answers,true, onFinish);
		}
		
		/**
		 * Every stop overload ends in the seven-argument version, with storeStopScan true unless
		 * it is given.
		 */
		public void performRondeStop(List<IncidentReportListAnswer> answers, Runnable onFinish, boolean lastScanNullable, boolean forceWorkTimeStop) {
			performRondeStop(answers, true, onFinish, lastScanNullable, forceWorkTimeStop);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Runnable onFinish, boolean lastScanNullable, boolean forceWorkTimeStop, boolean reportIsEndRound, boolean reportIsEndRoundAlt) {
			performRondeStop(answers, true, onFinish, lastScanNullable, forceWorkTimeStop, reportIsEndRound, reportIsEndRoundAlt);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Boolean storeStopScan, Runnable onFinish) {
			performRondeStop(answers, storeStopScan, onFinish, false, false);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Boolean storeStopScan, Runnable onFinish, boolean lastScanNullable, boolean forceworkTimeStop) {
			performRondeStop(answers, storeStopScan, onFinish, lastScanNullable, forceworkTimeStop, false, false);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Boolean storeStopScan, Runnable onFinish, boolean lastScanNullable, boolean forceWorkTimeStop, boolean reportIsEndRound, boolean reportIsEndRoundAlt) {
			Log.d("Repository", "Start performRondeStop");
			
			// deviceId holds the current round id. It is read before the state is reset, because
			// CloseRoundByRoundId and the final event still need it.
			int deviceId = getCurrentRoundId();
			
			Date ronde_eind = new Date();
			
			if(storeStopScan){
				Log.d("Repository", "rondestop storebarcode");					
				// For end-round reports the stop scan is timed 2 seconds after the last detail, so
				// it falls after that detail. A detail at 10:15:30 gives 10:15:32.
				if(reportIsEndRound || reportIsEndRoundAlt)
				{
					RoundDetail lastDetail = getLastRoundDetail();
					if(lastDetail != null)
					{
						Date momentDetail = Helper.strToDate("yyyy-MM-dd HH:mm:ss", lastDetail.getTimestamp());
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(momentDetail);
						calendar.add(Calendar.SECOND, 2);
						ronde_eind = calendar.getTime(); 
					}	
				}
				storeBarcode("93000002", this.getLastKnownLocation(), -1, -1, 1,getCurrentInternalRoundId(), answers, ronde_eind, reportIsEndRound, reportIsEndRoundAlt);
			}
			
			boolean AllVisited = true;
					
			CurrentRound current_round = getCurrentRoundByRoundId(deviceId);
			if(current_round == null)
				current_round = getCurrentRoundByInternalRoundId(this.getCurrentInternalRoundId());				
			
			
			if(current_round != null)
			{
				
				List<ActiveRoundHistory> active_round_history = getActiveRoundHistory(current_round.getId());
				for(ActiveRoundHistory history_item : active_round_history)
				{					
					if(history_item.getRequiredVisits() > history_item.getVisitsInContract() + history_item.getVisitsOutContract())
					{
						AllVisited = false;
						break;
					}					
				}	
											
			}
			
			// The same close rule and end time as the stop scan are used, so the round closes at
			// ronde_eind.
			long plan_round_id = this.GetCurrentPlannedRoundId();
			
			if(plan_round_id > 0){			
				
				CloseRound(plan_round_id, ronde_eind, AllVisited);			
			}
			else {
				CloseRoundByRoundId(deviceId, ronde_eind, AllVisited);
			}
					
			
			
			setLastScanId(-1);
			this.setCurrentRoundId(-1);
			this.setCurrentInternalRoundId(-1);
			mAliveNotificationEnabled = false;
			mAliveNotificationTimeout = 0;
			
			this.setCurrentLocationId(-1);
			
			Log.d("Repository", "rondestop onfinish runable");			
			
			// A forced work-time stop runs onFinish directly. Otherwise onFinish goes with the
			// event and runs here only when postMessage returns false.
			if(forceWorkTimeStop)
			{
				sendDefaultWorkTimeResult(deviceId);
				if(onFinish != null)
				{
					onFinish.run();
				}
			} else {
	    		if(!postMessage(new RoundChangeEvent(13, (int) deviceId, onFinish, lastScanNullable))){
					if(onFinish != null){
						onFinish.run();
					}
				}
			}			
			
		}
		
	}
