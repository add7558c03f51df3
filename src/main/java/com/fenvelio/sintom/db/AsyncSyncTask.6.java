package com.fenvelio.sintom.db;
import com.fenvelio.sintom.dao.AlarmNotificationType;
import com.fenvelio.sintom.dao.AttentionLabel;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.IncidentReportRoundtypes;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.ReportStatusDefinition;
import com.fenvelio.sintom.dao.ServiceDeviceGroup;
import com.fenvelio.sintom.dao.ServiceDeviceGroupItem;
import com.fenvelio.sintom.dao.UserLocationAuthorization;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.dao.datasources.AlarmNotificationTypeDatasource;
import com.fenvelio.sintom.dao.datasources.AttentionLabelDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportFieldTypeDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportRoundtypesDatasource;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.dao.datasources.ReportStatusDefinitionDatasource;
import com.fenvelio.sintom.dao.datasources.ServiceDeviceGroupDatasource;
import com.fenvelio.sintom.dao.datasources.ServiceDeviceGroupItemDatasource;
import com.fenvelio.sintom.dao.datasources.UserLocationAuthorizationDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListItemDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.tools.Log;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a sync payload to the local database, one table per method. Each method reads a named
 * JSON array and inserts a row per element; with full set, most first empty their table. JSON
 * errors are logged and not rethrown, so a failing section leaves the caller free to continue.
 */
public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {

	/**
	 * Stores the given message array. With full set, every stored message is removed first. Fields
	 * are read with getters that throw on a missing key, so a message must carry all of them to be
	 * stored.
	 */
	private void proccessMessages(Database db, JSONArray messages, boolean full){
		try{
			MessageDatasource dataSource = new MessageDatasource(db);
			
			// Clearing happens before the null check, so a full sync with a null array leaves the
			// table empty.
			if (full) {
				dataSource.deleteAll();
			}
			if(messages != null){
				Log.i("SyncTask", messages.length() + " messages");
				for (int i = 0; i < messages.length(); i++ ) {
					// SubStep is called once per element, each time with the same total, the array
					// length.
					int steps = messages.length();
					SubStep(steps);
					// The inner catch isolates each message, so a missing or mistyped field skips
					// only that entry and the loop goes on. Any other exception reaches the outer
					// catch and stops the remaining messages.
					try {
				        JSONObject messageJSON = messages.getJSONObject(i);
				        
				        Message message = new Message();
					    message.setmId(messageJSON.getLong("id"));
					    message.setEntryDate(messageJSON.getString("entry_date"));
						message.setCreatedBy(messageJSON.getLong("created_by"));
						message.setStartDate(messageJSON.getString("start_date"));
						message.setEndDate(messageJSON.getString("end_date"));
					    message.setSubject(messageJSON.getString("subject"));
					    message.setMessage(messageJSON.getString("message"));
						message.setDocumentId(messageJSON.getLong("document_id"));
						message.setUserId(messageJSON.getLong("user_id"));
						message.setVehicleId(messageJSON.getLong("vehicle_id"));
						message.setOnlyOnce(messageJSON.getInt("only_once"));
					    message.setRequired(messageJSON.getInt("required"));
					    message.setIsRead(messageJSON.getInt("message_read"));
					    message.setDateRead(messageJSON.getString("date_read"));
						message.setDayMask(messageJSON.getLong("day_mask"));
						message.setIntervalWeeks(messageJSON.getInt("interval_weeks"));
						message.setStartTime(messageJSON.getInt("start_time"));
						message.setTimespan(messageJSON.getInt("timespan"));
						message.setPlanningRoundId(messageJSON.getLong("planning_round_id"));
						message.setPlanningAcceptedStatus(messageJSON.getInt("planning_accepted_status"));
						
						dataSource.insertMessage(message, true);
				    } catch (JSONException jE) {
				        Log.e("SyncTask",jE.getMessage(),jE);
				    }
				}
			}
		}
		catch(Exception e){
			Log.e("SyncTask",e.getMessage(),e);
		}
	}
	
	/**
	 * Deletes stored messages by the ids in the array. It does nothing when the array or the
	 * database is null.
	 */
	private void processDeletedMessages(Database db, JSONArray messages){
		if(messages == null || db == null){
			return;
		}
		SQLiteDatabase d_db = db.getDatabase();
		MessageDatasource dataSource = new MessageDatasource(db);
		Log.i("SyncTask", messages.length() + " deleted messages");
		try {
			// All deletes share one transaction. If any id throws, for example a non-numeric
			// entry, the deletes already made in this call are rolled back. endTransaction in the
			// finally block commits only when setTransactionSuccessful was reached.
			d_db.beginTransaction();
			for (int i = 0; i < messages.length(); i++ ) {
				dataSource.deleteByMid(messages.getInt(i));
			}
			d_db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("SyncTask","Exception in processDeletedMessages",e);
		} finally {
			d_db.endTransaction();
		}
	}
	
	/**
	 * Stores user location authorizations and then resets the database's current authorizations,
	 * so later reads see the new rows.
	 */
	private void processSyncUserLocationAutherization(JSONObject rootJSON, boolean full, Database db){
		try{
			// When the key is absent the method returns before deleteAll, so even a full sync
			// keeps the stored rows. The other sections follow the same rule.
			if(rootJSON == null || !rootJSON.has("userlocationauthorizations")){
				return;
			}
			
			UserLocationAuthorizationDatasource datasource = new UserLocationAuthorizationDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray userLocationAuthorizeJSON = rootJSON.getJSONArray("userlocationauthorizations");
			if(userLocationAuthorizeJSON != null){
				Log.i("SyncTask", userLocationAuthorizeJSON.length() + " userlocationauthorizations");
				for (int i = 0; i < userLocationAuthorizeJSON.length(); i++ ) {
					int steps = userLocationAuthorizeJSON.length();
					SubStep(steps);
					JSONObject userLocationAuthorizeObj = userLocationAuthorizeJSON.getJSONObject(i);
			        
			        UserLocationAuthorization userLocAuth = new UserLocationAuthorization();
			        userLocAuth.setUserId(userLocationAuthorizeObj.getLong("user_id"));
			        userLocAuth.setUnspecifiedLocationsVisible(userLocationAuthorizeObj.getLong("unspecified_objects_visible"));
			        userLocAuth.setContactLastUpdate(userLocationAuthorizeObj.getString("contact_last_update"));
			        userLocAuth.setVisibleLocations(userLocationAuthorizeObj.getString("visible_locations"));
			        userLocAuth.setInvisibleLocations(userLocationAuthorizeObj.getString("invisible_locations"));
			        userLocAuth.setAuthorizationLastUpdate(userLocationAuthorizeObj.getString("authorization_last_update"));
			        userLocAuth.setRegionIds(userLocationAuthorizeObj.getString("region_ids"));
			        userLocAuth.setWRLocations(userLocationAuthorizeObj.getString("wr_locations"));
			        
			        datasource.insert(userLocAuth, true);
				}
				// This reset runs only after every entry has been parsed and inserted. A
				// JSONException on any entry jumps to the catch and skips it, while rows inserted
				// before the failure stay stored, since no transaction wraps the loop.
				db.resetCurrentLocationAuthorizations();
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores incident report field types; with full set, the table is emptied first.
	 */
	private void processSyncIncidentReportFieldType(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportfieldtype")){
				return;
			}
			
			IncidentReportFieldTypeDatasource datasource = new IncidentReportFieldTypeDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray irfieldtypeJSONArray = rootJSON.getJSONArray("incidentreportfieldtype");
			if(irfieldtypeJSONArray != null){
				Log.i("SyncTask", irfieldtypeJSONArray.length() + " incidentreportfieldtype");
				for (int i = 0; i < irfieldtypeJSONArray.length(); i++ ) {
					int steps = irfieldtypeJSONArray.length();
					SubStep(steps);
					JSONObject irfieldtypeJSONObj = irfieldtypeJSONArray.getJSONObject(i);
			        
			        IncidentReportFieldType irftype = new IncidentReportFieldType();
			        irftype.setRid(irfieldtypeJSONObj.getLong("id"));
			        irftype.setType(irfieldtypeJSONObj.getString("type"));
			        irftype.setName(irfieldtypeJSONObj.getString("name"));
			        irftype.setDescription(irfieldtypeJSONObj.getString("description"));
			        
			        datasource.insertItem(irftype, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores incident report lists; with full set, the table is emptied first.
	 */
	private void processSyncIncidentReportList(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportlist")){
				return;
			}
			
			IncidentReportListDatasource datasource = new IncidentReportListDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray incidentreportlistJSONArray = rootJSON.getJSONArray("incidentreportlist");
			if(incidentreportlistJSONArray != null){
				Log.i("SyncTask", incidentreportlistJSONArray.length() + " incidentreportlist");
				for (int i = 0; i < incidentreportlistJSONArray.length(); i++ ) {
					int steps = incidentreportlistJSONArray.length();
					SubStep(steps);
					JSONObject incidentreportlistJSONObject = incidentreportlistJSONArray.getJSONObject(i);
			        
			        IncidentReportList incidentreportlist = new IncidentReportList();
			        incidentreportlist.setRid(incidentreportlistJSONObject.getLong("id"));
			        incidentreportlist.setName(incidentreportlistJSONObject.getString("name"));
			        incidentreportlist.setStatus(incidentreportlistJSONObject.getInt("status"));
			        incidentreportlist.setCreatedOn(incidentreportlistJSONObject.getString("created_on"));
			        incidentreportlist.setCreatedBy(incidentreportlistJSONObject.getLong("created_by"));
			        incidentreportlist.setStartRound(incidentreportlistJSONObject.getInt("start_round"));
			        incidentreportlist.setEndRound(incidentreportlistJSONObject.getInt("end_round"));
			        incidentreportlist.setShiftReport(incidentreportlistJSONObject.getInt("shift_report"));
			        incidentreportlist.setReport(incidentreportlistJSONObject.getInt("report"));
			        incidentreportlist.setRequired(incidentreportlistJSONObject.getInt("required"));
			        incidentreportlist.setStartShift(incidentreportlistJSONObject.getInt("start_shift"));
			        incidentreportlist.setEndShift(incidentreportlistJSONObject.getInt("end_shift"));
			        incidentreportlist.setCustomId(incidentreportlistJSONObject.getInt("custom_id"));
			        
			        datasource.insertItem(incidentreportlist, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores incident report list items and then prunes stored items whose ids were not sent, so a
	 * partial sync still drops removed items.
	 */
	private void processSyncIncidentReportListItem(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportlistitem")){
				return;
			}
			
			IncidentReportListItemDatasource datasource = new IncidentReportListItemDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			ArrayList<Long> aIds = new ArrayList<Long>();
			JSONArray sJSONArray = rootJSON.getJSONArray("incidentreportlistitem");
			if(sJSONArray != null){
				Log.i("SyncTask", sJSONArray.length() + " incidentreportlistitem");
				for (int i = 0; i < sJSONArray.length(); i++ ) {
					int steps = sJSONArray.length();
					SubStep(steps);
					JSONObject sJSONObject = sJSONArray.getJSONObject(i);
			        
					IncidentReportListItem item = new IncidentReportListItem();
					aIds.add(sJSONObject.getLong("id"));
					item.setRid(sJSONObject.getLong("id"));
					item.setCustomId(sJSONObject.getLong("custom_id"));
					item.setListId(sJSONObject.getLong("list_id"));
					item.setQuestion(sJSONObject.getString("question"));
					item.setFieldTypeId(sJSONObject.getLong("field_type_id"));
					item.setFieldTypeOptions(sJSONObject.getString("field_type_options"));
					item.setRequired(sJSONObject.getInt("required"));
					item.setAutomatic(sJSONObject.getInt("automatic"));
					item.setOrder(sJSONObject.getInt("order"));
					// default_answer is the only optional field here. Any other missing key throws
					// and ends the sync of the remaining items.
					if (sJSONObject.has("default_answer")) item.setDefaultAnswer(sJSONObject.getString("default_answer"));
			        
					datasource.insertItem(item, true);
				}
				// Pruning runs after all inserts and only when at least one id was read. An empty
				// array leaves the stored rows untouched unless full already cleared them. A parse
				// error part way through skips pruning entirely.
				if(aIds.isEmpty() == false){
					datasource.deleteAllExcept(aIds);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	private void processSyncIncidentReportRoundtypes(JSONObject rootJSON, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportroundtypes")){
				return;
			}
			
			IncidentReportRoundtypesDatasource datasource = new IncidentReportRoundtypesDatasource(db);
			
			// Round types take no full flag and are always replaced wholesale, but only when the
			// key is present in the payload.
			datasource.deleteAll();
			JSONArray incidentreportroundtypesJSONArray = rootJSON.getJSONArray("incidentreportroundtypes");
			if(incidentreportroundtypesJSONArray != null){
				Log.i("SyncTask", incidentreportroundtypesJSONArray.length() + " incidentreportroundtypes");
				for (int i = 0; i < incidentreportroundtypesJSONArray.length(); i++ ) {
					int steps = incidentreportroundtypesJSONArray.length();
					SubStep(steps);
					JSONObject incidentreportroundtypesJSONObject = incidentreportroundtypesJSONArray.getJSONObject(i);
			        
			        IncidentReportRoundtypes incidentreportroundtypes = new IncidentReportRoundtypes();
			        incidentreportroundtypes.setRid(incidentreportroundtypesJSONObject.getLong("id"));
			        incidentreportroundtypes.setListId(incidentreportroundtypesJSONObject.getLong("list_id"));
			        incidentreportroundtypes.setRoundtypeId(incidentreportroundtypesJSONObject.getLong("roundtype_id"));
			        
			        datasource.insertItem(incidentreportroundtypes, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	private void processSyncWorkTimeList(JSONObject rootJSON, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("worktimelist")){
				return;
			}
			
			WorkTimeListDatasource datasource = new WorkTimeListDatasource(db);
			// Work time lists are always replaced wholesale when the key is present, whatever kind
			// of sync is running.
			datasource.deleteAll();
			JSONArray worktimelistJSONArray = rootJSON.getJSONArray("worktimelist");
			if(worktimelistJSONArray != null){
				Log.i("SyncTask", worktimelistJSONArray.length() + " worktimelist");
				for (int i = 0; i < worktimelistJSONArray.length(); i++ ) {
					int steps = worktimelistJSONArray.length();
					SubStep(steps);
					JSONObject worktimelistJSONObject = worktimelistJSONArray.getJSONObject(i);
			        
			        WorkTimeList worktimelist = new WorkTimeList();
			        worktimelist.setRid(worktimelistJSONObject.getLong("id"));
			        worktimelist.setName(worktimelistJSONObject.getString("name"));
			        worktimelist.setDescription(worktimelistJSONObject.getString("description"));
			        worktimelist.setStatus(worktimelistJSONObject.getInt("status"));
			        worktimelist.setIsDefault(worktimelistJSONObject.getInt("is_default"));
			        worktimelist.setCreatedOn(worktimelistJSONObject.getString("created_on"));
			        worktimelist.setCreatedBy(worktimelistJSONObject.getInt("created_by"));
			        worktimelist.setLastUpdatedOn(worktimelistJSONObject.getString("last_updated_on"));
			        worktimelist.setLastUpdatedBy(worktimelistJSONObject.getInt("last_updated_by"));
			        
			        datasource.insertItem(worktimelist, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	private void processSyncWorkTimeListItem(JSONObject rootJSON, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("worktimelistitem")){
				return;
			}
			
			WorkTimeListItemDatasource datasource = new WorkTimeListItemDatasource(db);
			// Work time list items are likewise always replaced wholesale when the key is present.
			datasource.deleteAll();
			JSONArray worktimelistJSONArray = rootJSON.getJSONArray("worktimelistitem");
			if(worktimelistJSONArray != null){
				Log.i("SyncTask", worktimelistJSONArray.length() + " worktimelist");
				for (int i = 0; i < worktimelistJSONArray.length(); i++ ) {
					int steps = worktimelistJSONArray.length();
					SubStep(steps);
					JSONObject worktimelistJSONObject = worktimelistJSONArray.getJSONObject(i);
			        
			        WorkTimeListItem worktimelistitem = new WorkTimeListItem();
			        worktimelistitem.setRid(worktimelistJSONObject.getLong("id"));
			        worktimelistitem.setListId(worktimelistJSONObject.getLong("list_id"));
			        worktimelistitem.setTaskName(worktimelistJSONObject.getString("task_name"));
			        worktimelistitem.setPercentage(worktimelistJSONObject.getInt("percentage"));
			        worktimelistitem.setIsBuffer(worktimelistJSONObject.getInt("is_buffer"));
			        worktimelistitem.setOrder(worktimelistJSONObject.getInt("order"));
			        
			        datasource.insertItem(worktimelistitem, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores report status definitions and turns the integer visibility flag into a boolean.
	 */
	private void processReportStatusDefinition(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("reportstatusdefinitions")){
				return;
			}
			
			ReportStatusDefinitionDatasource datasource = new ReportStatusDefinitionDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray reportStatusDefObjArr = rootJSON.getJSONArray("reportstatusdefinitions");
			if(reportStatusDefObjArr != null){
				Log.i("SyncTask", reportStatusDefObjArr.length() + " reportstatusdefinitions");
				for (int i = 0; i < reportStatusDefObjArr.length(); i++ ) {
					int steps = reportStatusDefObjArr.length();
					SubStep(steps);
					JSONObject reportStatusDefinitionsObj = reportStatusDefObjArr.getJSONObject(i);
			        
			        ReportStatusDefinition reportStatusDef = new ReportStatusDefinition();
			        reportStatusDef.setRId(reportStatusDefinitionsObj.getLong("id"));
			        reportStatusDef.setTitle(reportStatusDefinitionsObj.getString("title"));
			        reportStatusDef.setStatus(reportStatusDefinitionsObj.getLong("status"));
					int visibleInReportHistory = reportStatusDefinitionsObj.getInt("visible_in_apptm_report_history");
					boolean vIRH = false;
					// Only exactly 1 counts as visible; 0, 2 or -1 all map to false.
					if(visibleInReportHistory == 1){
						vIRH = true;
					}
					reportStatusDef.setVisibleInReportHistory(vIRH);
					
					datasource.insert(reportStatusDef, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores device groups and, per group, its device ids as items. With full set, both groups and
	 * items are emptied first.
	 */
	private void processServiceDeviceGroups(JSONObject rootJSON, boolean full, Database db){
		if(rootJSON == null || !rootJSON.has("servicedevicegroups")){
			return;
		}
		try{
			ServiceDeviceGroupDatasource ds = new ServiceDeviceGroupDatasource(db);
			ServiceDeviceGroupItemDatasource di = new ServiceDeviceGroupItemDatasource(db);
			
			if (full) {
				ds.deleteAll();
				di.deleteAll();
			}
			JSONArray serviceDeviceGroupsJSONArray = rootJSON.getJSONArray("servicedevicegroups");
			if(serviceDeviceGroupsJSONArray != null){
				for (int i = 0; i < serviceDeviceGroupsJSONArray.length(); i++ ) {
					int steps = serviceDeviceGroupsJSONArray.length();
					SubStep(steps);
					JSONObject deviceGroupsJSONObj = serviceDeviceGroupsJSONArray.getJSONObject(i);
					
					ServiceDeviceGroup dg = new ServiceDeviceGroup();
					dg.setId(deviceGroupsJSONObj.getLong("id"));
					dg.setName(deviceGroupsJSONObj.getString("name"));
					dg.setStatus(deviceGroupsJSONObj.getInt("status"));
					
					ds.insertItem(dg, true);
					
					ArrayList aIds = new ArrayList();
					// Every group must carry a "devices" array. If it is missing, getJSONArray
					// throws and processing stops for this group and all following ones, while
					// earlier groups stay stored.
					JSONArray devicesJSONArray = deviceGroupsJSONObj.getJSONArray("devices");
					for(int j=0; j < devicesJSONArray.length(); j++){
						ServiceDeviceGroupItem dgi = new ServiceDeviceGroupItem();
						// The group id comes from the "id" read into dg above, so items link to
						// the group just inserted.
						dgi.setDeviceGroupId(dg.getId());
						dgi.setDeviceId(devicesJSONArray.getLong(j));
						
						di.insertItem(dgi, true);
						aIds.add(devicesJSONArray.getLong(j));
					}
					// Removes this group's stored items whose device id is not in the payload,
					// after the current ones are inserted. Groups absent from the payload keep
					// their items unless full cleared both tables.
					Log.d("SyncTask", "device group items deleted = " + di.deleteAllForGroupExcept(dg.getId(), aIds));
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	private void processAttentionLabels(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("attentionlabels")){
				return;
			}
			
			AttentionLabelDatasource datasource = new AttentionLabelDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray labelsJSONArray = rootJSON.getJSONArray("attentionlabels");
			if(labelsJSONArray != null){
				for (int i = 0; i < labelsJSONArray.length(); i++ ) {
					int steps = labelsJSONArray.length();
					SubStep(steps);
					JSONObject labelJSON = labelsJSONArray.getJSONObject(i);
					
					AttentionLabel label = new AttentionLabel();
					// Labels are keyed by label_id rather than id, and their last update time is
					// read from "last_update".
					label.setLabelId(labelJSON.getLong("label_id"));
					label.setName(labelJSON.getString("name"));
					label.setDescription(labelJSON.getString("description"));
					label.setCreatedOn(labelJSON.getString("created_on"));
					label.setLastUpdatedOn(labelJSON.getString("last_update"));
					
					datasource.insertItem(label, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores alarm notification types; with full set, the table is emptied first.
	 */
	private void processAlarmNotificationType(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("alarmnotificationtypes")){
				return;
			}
			
			AlarmNotificationTypeDatasource datasource = new AlarmNotificationTypeDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray alarmNotificationTypesJSONArray = rootJSON.getJSONArray("alarmnotificationtypes");
			if(alarmNotificationTypesJSONArray != null){
				Log.i("SyncTask", alarmNotificationTypesJSONArray.length() + " alarmnotificationtypes");
				for (int i = 0; i < alarmNotificationTypesJSONArray.length(); i++ ) {
					int steps = alarmNotificationTypesJSONArray.length();
					SubStep(steps);
					JSONObject alarmNotificationTypesJSONObj = alarmNotificationTypesJSONArray.getJSONObject(i);
			        
					AlarmNotificationType alarmNotificationType = new AlarmNotificationType();
			        alarmNotificationType.setRId(alarmNotificationTypesJSONObj.getLong("id"));
			        alarmNotificationType.setName(alarmNotificationTypesJSONObj.getString("name"));
			        alarmNotificationType.setStatus(alarmNotificationTypesJSONObj.getLong("status"));
					
					datasource.insert(alarmNotificationType, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}

}
