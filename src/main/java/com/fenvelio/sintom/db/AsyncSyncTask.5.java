package com.fenvelio.sintom.db;

import android.content.Context;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.util.Date;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * Background task that stores server data in the local database
 *
 */

public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {

	private Context mContext;
	public Repository mRepository;
	/**
	 * Only when true are the stored round parameters reset and refilled from the server's active
	 * round.
	 */
	private boolean isFirstSync = false;

	/**
	 * Process incoming round type data (stored)
	 */
	private void processSyncRoundTypes(JSONObject rootObj, SQLiteDatabase db, Database database) {
		if ((rootObj != null) && rootObj.has("roundtypes")) {
			try {
				JSONArray roundtypes = rootObj.getJSONArray("roundtypes");

				// Delete and inserts share one transaction. A JSONException skips
				// setTransactionSuccessful, so endTransaction rolls everything back and the old
				// round types stay, including those removed by deleteAll.
				db.beginTransaction();
				Log.i("SyncTask", roundtypes.length() + " round types");
				// first delete all existing round types
				RoundTypeDatasource roundTypeDatasource = new RoundTypeDatasource(database);
				roundTypeDatasource.deleteAll();
				for (int i = 0; i < roundtypes.length(); i++) {
					// report progress
					SubStep(roundtypes.length());

					// get the json object
					JSONObject roundTypeObj = roundtypes.getJSONObject(i);
					// cast it to a roundtype object and insert this into the database
					RoundType roundType = new RoundType();
					// optLong gives 0 for a missing id, and optString below gives an empty name.
					roundType.setCode(roundTypeObj.optLong("id"));
					roundType.setName(roundTypeObj.optString("name"));
					// Only exactly 1 enables the flag. An absent field, 0 or any other number
					// gives false.
					roundType.setNotificationEnabled(roundTypeObj.optInt("notification", 0) == 1);
					roundType.setNotificationTimeout(roundTypeObj.optLong("interval", 0));
					roundType.setRoundEnabled(roundTypeObj.optInt("round_enabled", 0) == 1);
					roundType.setReportEnabled(roundTypeObj.optInt("report_enabled", 0) == 1);
					// JSON null is tested separately so it maps to -1. optLong on a null or absent
					// value would give 0 instead.
					if (roundTypeObj.has("quick_report_type_id") && !roundTypeObj.isNull("quick_report_type_id")) {
						roundType.setQuickReportTypeId(roundTypeObj.optLong("quick_report_type_id"));
					} else {
						// -1 stands for "no quick report type".
						roundType.setQuickReportTypeId(-1);
					}

					roundTypeDatasource.insertItem(roundType, false);
				}
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Each process method returns quietly on a null root object. A JSONException is logged and not
	 * rethrown.
	 */
	private void processSyncPlanningRounds(JSONObject rootObj, boolean first, SQLiteDatabase db, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningrounds")) {
				processPlanningRounds(database, rootObj.getJSONArray("planningrounds"), first);
			} else {
				Log.i("SyncTask", "No planning rounds");
			}

			// Deletions run after the additions. A JSONException in the first step skips them.
			if (rootObj.has("deletedplanningrounds")) {
				processDeletedPlanningRounds(database, rootObj.getJSONArray("deletedplanningrounds"));
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	private void processSyncPlanningRoundContracts(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningroundcontracts")) {
				processRoundContracts(database, rootObj.getJSONArray("planningroundcontracts"), first);
			} else {
				Log.i("SyncTask", "No planning round contracts");
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	private void processSyncPlanningContracts(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningcontracts")) {
				processContracts(database, rootObj.getJSONArray("planningcontracts"), first);
			} else {
				Log.i("SyncTask", "No planning contracts");
			}
			// A JSONException while reading contracts skips the deletions as well.
			if (rootObj.has("deletedplanningcontracts")) {
				processDeletedContracts(database, rootObj.getJSONArray("deletedplanningcontracts"));
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	private void processSyncPlanningContractObjects(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningcontractobjects")) {
				processContractObjects(database, rootObj.getJSONArray("planningcontractobjects"), first);
			} else {
				Log.i("SyncTask", "No planning contract objects");
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Synchronize user info
	 */
	private void processSyncUser(JSONObject rootObj) {
		if ((rootObj != null) && rootObj.has("user")) {
			try {
				JSONObject user = rootObj.getJSONObject("user");
				if (user != null) {
					// The application context is used, not the task's own context.
					Config cfg = Config.getInstance(mContext.getApplicationContext());
					if (user.has("displayname")) {
						cfg.setDisplayname(user.getString("displayname"));
					}
					if (user.has("notification_code")) {
						cfg.setNotificationCode(user.getString("notification_code"));
					}
					if (user.has("notification_code_last_update")) {
						cfg.setNotificationCodeLastUpdate(user.getString("notification_code_last_update"));
					}
					if (user.has("nfc_assign")) {
						cfg.setNFCAssign(user.getInt("nfc_assign"));
					}
					if (user.has("supervisor")) {
						cfg.setSupervisor(user.getInt("supervisor"));
					}
					if (user.has("keydata_enabled")) {
						cfg.setKeydataEnabled(user.getInt("keydata_enabled"));
					}
					if (user.has("keydata_use_location")) {
						cfg.setKeydataUseLocation(user.getInt("keydata_use_location"));
					}
					if (user.has("display_app_images")) {
						cfg.setUserDisplayImages(user.getInt("display_app_images"));
					}
					if (user.has("wifi_only_app_images")) {
						cfg.setUserDownloadImagesWifiOnly(user.getInt("wifi_only_app_images"));
					}
					if (user.has("app_ok_no_distance")) {
						// The value read back is logged to show what Config holds after the set.
						cfg.setAppOkNoDistance(user.getInt("app_ok_no_distance"));
						Log.i("SyncTask", " App no distance: " + cfg.getAppOkNoDistance());
					}
					// Storing happens once, after all fields. A field of the wrong type throws
					// first, so store() is not reached.
					cfg.store();
				}
			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronize round history
	 */
	private void processSyncRoundHistory(JSONObject rootObj, SQLiteDatabase db, Database database) {
		if ((rootObj != null) && rootObj.has("roundhistory")) {
			try {
				JSONArray roundHistoryList = rootObj.getJSONArray("roundhistory");

				if (roundHistoryList != null) {
					db.beginTransaction();
					Log.i("SyncTask", roundHistoryList.length() + " round history");

					CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(database);
					// fill the ronde history table with rows based upon the rounds already scanned
					for (int i = 0; i < roundHistoryList.length(); i++) {
						// report progress
						SubStep(roundHistoryList.length());
						JSONObject roundHistoryObj = roundHistoryList.getJSONObject(i);

						PlanningRound pr = database.getPlannedRoundByOriginalId(roundHistoryObj.optLong("plannedround_id"));
						CurrentRound currentRound = database.getCurrentRoundByRoundId2(roundHistoryObj.optInt("round_id"));
						String shiftGuid = roundHistoryObj.optString("shift_guid");

						// Known rounds are never inserted again. At most their missing end date is
						// filled in below.
						if (currentRound == null) {
							// only store rounds with a planning or a shift
							if ((pr != null) || !shiftGuid.isEmpty()) {
								CurrentRound cr = new CurrentRound();
								cr.setRoundId(roundHistoryObj.optLong("round_id"));
								// The local planning row id is stored, not the server's
								// plannedround_id. 0 means no planning.
								cr.setPlannedRoundId((pr != null) ? pr.getId() : 0);
								cr.setUserId(roundHistoryObj.optLong("user_id"));
								cr.setStartDate(roundHistoryObj.optString("start_time"));
								cr.setEndDate(roundHistoryObj.optString("end_time"));
								cr.setRoundTypeId(roundHistoryObj.optLong("round_type"));
								// 99 is the finished status that processSyncActiveRound checks
								// before overwriting a round.
								cr.setStatus(99);
								cr.setPlanningCompleted(1);
								cr.setShiftReportAnswers(null);

								String guidString = roundHistoryObj.optString("guid");
								// UUID.fromString throws IllegalArgumentException on a malformed
								// guid. The JSONException handler does not catch it.
								cr.setGuid((!guidString.isEmpty()) ? UUID.fromString(guidString) : null);
								cr.setShiftGuid((!shiftGuid.isEmpty()) ? UUID.fromString(shiftGuid) : null);

								if (roundHistoryObj.has("device_id")) {
									cr.setDevice(roundHistoryObj.optString("device_id"));
								}
								if (roundHistoryObj.has("app_installation_id")) {
									cr.setAppInstallationId(roundHistoryObj.optLong("app_installation_id"));
								}
								if (roundHistoryObj.has("vehicle_id")) {
									cr.setVehicleId(roundHistoryObj.optLong("vehicle_id"));
								}
								currentRoundDatasource.insertItem(cr, false);
							}
						} else {
							// An end date that is already present is never overwritten. An absent
							// or empty server end_time changes nothing.
							if (((currentRound.getEndDate() == null) || currentRound.getEndDate().isEmpty())
									&& roundHistoryObj.has("end_time") && !roundHistoryObj.optString("end_time").isEmpty()) {
								// complete round
								currentRound.setEndDate(roundHistoryObj.optString("end_time"));
								currentRound.setStatus(99);

								currentRoundDatasource.updateItem(currentRound.getId(), currentRound);
							}
						}
					}
					db.setTransactionSuccessful();
				}

			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Synchronize any active round
	 */
	private void processSyncActiveRound(JSONObject rootObj, boolean first, Database database) {
		if ((rootObj != null)) {

			// when this is the first sync run, initialize the handheld round parameters
			if (isFirstSync) {
				// -1 is the "no round" value that the < 0 and == -1 checks below rely on. It must
				// be set before the active round is read.
				mRepository.setCurrentRoundId(-1);
				mRepository.setCurrentInternalRoundId(-1);
				mRepository.setCurrentRoundTypeId(-1);
				mRepository.storeRoundParameters();
			}

			if (rootObj.has("activeround")) {
				try {
					JSONObject activeRound = rootObj.getJSONObject("activeround");
					// org.json's getString turns a JSON null into the text "null". A null round_id
					// or start_time therefore leaves early, and the local round is not stopped.
					if (activeRound.getString("round_id").equals("null")) {
						return;
					}
					long roundId = activeRound.getLong("round_id");
					if (activeRound.getString("start_time").equals("null")) {
						return;
					}
					Log.i("SyncTask", activeRound.length() + " active rounds");

					CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(database);

					// The clear runs before the lookup below, so on a first run the finished-round
					// guard only sees rows written after it.
					if (first) {
						currentRoundDatasource.deleteAll();
					}
					CurrentRound checksCurrentRound = currentRoundDatasource.getCurrentRoundByRoundId2(roundId);
					// Status 99 marks a finished round, the same value the history sync writes.
					// Such rounds are never restarted from the server.
					if ((checksCurrentRound != null) && (checksCurrentRound.getStatus() == 99)) {
						// don't overwrite finished rounds
						return;
					}

					// find the correct planning data
					long plannedRoundId = activeRound.getLong("plannedround_id");
					PlanningRound planningRound = database.getPlannedRoundByOriginalId(plannedRoundId);
					// The server planning id is mapped to the local row id. It becomes 0 when the
					// planning is not known locally.
					plannedRoundId = (planningRound != null) ? planningRound.getId() : 0;
					// A negative id (-1 after a first-sync reset) means no local round, so the
					// server's round is started and its scans replayed.
					if (mRepository.getCurrentRoundId() < 0) {
						// no round started in the app (any longer)
						Date startTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", activeRound.getString("start_time"));
						// An unparseable start time starts no round, but the scan details below
						// are still replayed.
						if (startTime != null) {
							mRepository.performRondeStart(activeRound.getInt("round_type"), plannedRoundId, startTime, false, null, activeRound.getInt("round_id"));
							// The local planning id is narrowed to int here.
							mRepository.setCurrentRoundId(activeRound.getInt("round_id"), (int) plannedRoundId);
							mRepository.setCurrentRoundTypeId(activeRound.getInt("round_type"));
						}

						// process the active round data
						if (activeRound.has("details")) {

							JSONArray roundDetails = activeRound.getJSONArray("details");
							for (int j = 0; j < roundDetails.length(); j++) {
								// report progress reading round details
								SubStep(roundDetails.length());

								JSONObject roundDetail = roundDetails.getJSONObject(j);

								com.fenvelio.sintom.dao.Object object = database.getObjectByBarcode(roundDetail.getString("scan_code"));
								Date timestamp = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundDetail.getString("scan_timestamp"));
								// A scan with an unparseable timestamp is skipped. Its object
								// lookup has already run.
								if (timestamp != null) {
									UUID reportGuid = (roundDetail.has("report_guid") && !roundDetail.getString("report_guid").isEmpty()) ? UUID.fromString(roundDetail.getString("report_guid")) : null;

									mRepository.isObjectInCurrentRound(object, timestamp, roundDetail.getDouble("latitude"), roundDetail.getDouble("longitude"), reportGuid);
								}
							}
						}
					} else {
						// currently an active round
						if ((mRepository.getCurrentRoundId() == 0) && (plannedRoundId == 0) && (mRepository.getCurrentInternalRoundId() > 0)) {
							mRepository.setCurrentRoundId(activeRound.getInt("round_id"));
							mRepository.setCurrentRoundTypeId(activeRound.getInt("round_type"));
						}
					}
					// Only parameters still at -1 are filled from the server, and storage is
					// written only if one changed.
					if (isFirstSync && (checksCurrentRound != null)) {
						// first synchronisation, make use of this knowledge to get the current round in the same state as on the server
						boolean doStore = false;
						if (mRepository.getCurrentInternalRoundId() == -1) {
							mRepository.setCurrentInternalRoundId(checksCurrentRound.getId());
							doStore = true;
						}
						if (mRepository.getCurrentRoundTypeId() == -1) {
							mRepository.setCurrentRoundTypeId(activeRound.getInt("round_type"));
							doStore = true;
						}
						if (doStore) {
							mRepository.storeRoundParameters();
						}
					}
				} catch (JSONException e) {
					Log.e("SyncTask", e.getMessage(), e);
				}
			} else {
				// Reached only when the "activeround" key is absent. A local round with a positive
				// id is then stopped.
				if (mRepository.getCurrentRoundId() > 0) {
					// no active round on the server: stop the local round
					mRepository.performServerSideRondeStop();
				}
			}
		}
	}

	/**
	 * Synchronize the active shift
	 */
	private void processSyncActiveShift(JSONObject rootObj, boolean first, Database database) {
		if ((rootObj == null)) {
			return;
		}

		// No "activeshift" key means the server has no shift, so any local one may need to end.
		if (!rootObj.has("activeshift")) {
			// no active shift on the server: stop the current shift if required
			checkAndStopShift();
			return;
		}
		Log.d("SyncTask", rootObj.toString());
		try {
			JSONObject activeShift = rootObj.getJSONObject("activeshift");
			// A guid is required. A missing one throws JSONException, and a malformed one throws
			// IllegalArgumentException.
			UUID serverSideShiftGuid = UUID.fromString(activeShift.getString("guid"));
			UUID currentShiftGuid = mRepository.getCurrentShiftGuid();
			boolean startNewShift = true;

			if (currentShiftGuid != null) {

				ShiftDatasource datasource = new ShiftDatasource(mRepository.getDatabase());
				Shift currentShift = datasource.getItem(mRepository.getCurrentShiftGuid());

				// in the cases that the shift is equal (through GUID), update the shift and ignore it
				if (mRepository.getCurrentShiftGuid().equals(serverSideShiftGuid)) {
					// take over the portal state of the shift
					currentShift.setActiveInPortal(activeShift.getInt("active_in_portal"));
					currentShift.setPortalLastUpdate(activeShift.getString("portal_last_update"));
					// The same guid keeps the local shift and only takes over its portal state.
					startNewShift = false;
				} else {
					// other shift. stop the current application shift
					currentShift.setEndTime(activeShift.getString("start_time"));
				}
				datasource.updateItem(serverSideShiftGuid, currentShift);
			}
			if (startNewShift) {
				Shift newShift = new Shift();
				newShift.setId(activeShift.getInt("id"));
				newShift.setGuid(serverSideShiftGuid);
				newShift.setUserId(activeShift.getInt("surveillant_id"));
				newShift.setStartTime(activeShift.getString("start_time"));
				newShift.setActiveInPortal(activeShift.getInt("active_in_portal"));
				newShift.setPortalLastUpdate(activeShift.getString("portal_last_update"));
				newShift.setShiftPlanningId(activeShift.getInt("shift_planning_id"));
				newShift.setShiftReportValues(activeShift.getString("shift_report"));

				mRepository.StartExistingShift(newShift);
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Synchronize the uncompleted rounds
	 */
	private void processSyncUncompletedRounds(JSONObject rootObj, boolean first, Database database) {
		if ((rootObj != null) && rootObj.has("uncompletedrounds")) {
			try {

				CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(database);
				// The same clear as in processSyncActiveRound. Either one on a first run empties
				// the table for the server's data.
				if (first) {
					// reset the current round table before receiving its content from the portal
					currentRoundDatasource.deleteAll();
				}

				JSONArray uncompletedrounds = rootObj.getJSONArray("uncompletedrounds");

				if (uncompletedrounds != null) {
					Log.i("SyncTask", uncompletedrounds.length() + " uncompleted rounds");

					for (int i = 0; i < uncompletedrounds.length(); i++) {
						// report progress
						SubStep(uncompletedrounds.length());

						JSONObject unplannedRound = uncompletedrounds.getJSONObject(i);

						// A null planning_id returns from the whole method, so later entries in
						// the array are not processed.
						if (unplannedRound.getString("planning_id").equals("null")) {
							return;
						}
						PlanningRound planningRound = database.getPlannedRoundByOriginalId(unplannedRound.getLong("planning_id"));

						if (planningRound != null) {
							long planningRoundId = planningRound.getId();

							// Completed plannings are skipped entirely, so the completed flag
							// passed to CloseRoundByRoundId below is always false.
							boolean completed = unplannedRound.getBoolean("completed");
							if (!completed) {
								JSONArray roundIds = unplannedRound.getJSONArray("round_ids");
								JSONObject rounds = unplannedRound.getJSONObject("rounds");

								for (int j = 0; j < roundIds.length(); j++) {
									// round history information for this round!
									JSONObject roundList = rounds.getJSONObject(roundIds.getString(j));

									// check if this is round is in the local database. If not, put it in there (it is an uncompleted round after all)
									CurrentRound checksCurrentRound = database.getCurrentRoundByRoundId2(roundList.getInt("round_id"));
									// Only rounds unknown locally are created. Existing local
									// rounds are left as they are.
									if (checksCurrentRound == null) {

										Date startTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundList.getString("start_time"));
										if (startTime != null) {
											mRepository.CreateRoundHistoryRecords(roundList.getInt("round_id"), planningRoundId, startTime);
										}

										// add scan entries for this round
										if (roundList.has("scanDetails")) {
											JSONArray scanDetails = roundList.getJSONArray("scanDetails");

											for (int k = 0; k < scanDetails.length(); k++) {

												// get the scanned object data
												JSONObject scanDetail = scanDetails.getJSONObject(k);

												com.fenvelio.sintom.dao.Object object;
												String scannedBarcode = scanDetail.getString("scan_code");

												// scan_code may be empty or null: then object_id is used
												if (!scannedBarcode.isEmpty() && !scannedBarcode.equals("null")) {
													// barcode given: get object data from local db
													object = database.getObjectByBarcode(scanDetail.getString("scan_code"));
												} else {
													// no barcode given: find the object by its ID
													object = database.getObjectByRid(scanDetail.getLong("object_id"));
												}

												// Scans for objects not in the local database are
												// ignored.
												if (object != null) {
													// insert the found object into the localCurrentRound entry
													Date timestamp = Helper.strToDate("yyyy-MM-dd HH:mm:ss", scanDetail.getString("timestamp"));
													if (timestamp != null) {
														UUID reportGuid = (scanDetail.has("report_guid") && !scanDetail.getString("report_guid").isEmpty()) ? UUID.fromString(scanDetail.getString("report_guid")) : null;
														mRepository.isObjectInRound(planningRoundId, object, timestamp, scanDetail.getDouble("latitude"), scanDetail.getDouble("longitude"), reportGuid);
													}
												}
											}
										}
										// also update endtime, etc. for this round id
										Date endTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundList.getString("end_time"));
										// Without a parseable end time the created round stays
										// open.
										if (endTime != null) {
											mRepository.CloseRoundByRoundId(roundList.getInt("round_id"), endTime, completed);
										}
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronisatie document locaties
	 */
	private void processSyncRelationDocuments(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("relationdocuments")) {
				RelationDocumentDatasource relationDocumentDatasource = new RelationDocumentDatasource(database);
				// Only a first run clears the table. Otherwise incoming documents are added to the
				// existing rows.
				if (first) {
					// full sync: clear the list first
					relationDocumentDatasource.deleteAll();
				}
				JSONArray relationDocuments = rootObj.getJSONArray("relationdocuments");
				if (relationDocuments != null) {
					Log.i("SyncTask", relationDocuments.length() + " documents");

					for (int i = 0; i < relationDocuments.length(); i++) {
						// report progress
						SubStep(relationDocuments.length());

						JSONObject relationDocumentObj = relationDocuments.getJSONObject(i);
						RelationDocument relationDocument = new RelationDocument();
						// Every field is read with get*, so one missing field throws. That stops
						// the remaining documents, while those already inserted stay, because no
						// transaction is used here.
						relationDocument.setDid(relationDocumentObj.getLong("id"));
						relationDocument.setRelationId(relationDocumentObj.getLong("relation_id"));
						relationDocument.setLocationId(relationDocumentObj.getLong("location_id"));
						relationDocument.setDocumentId(relationDocumentObj.getLong("document_id"));
						relationDocument.setTab(relationDocumentObj.getInt("tab"));
						relationDocument.setFilename(relationDocumentObj.getString("filename"));
						relationDocument.setCreationDate(relationDocumentObj.getString("creation_date"));
						relationDocument.setUploadedBy(relationDocumentObj.getLong("uploaded_by"));
						relationDocument.setUniqueDocumentId(relationDocumentObj.getString("unique_document_id"));
						relationDocument.setPath(relationDocumentObj.getString("path"));
						relationDocument.setName(relationDocumentObj.getString("name"));

						relationDocumentDatasource.insertRelationDocument(relationDocument, true);
					}

				}
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	private void processSyncMessages(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("messages")) {
				proccessMessages(database, rootObj.getJSONArray("messages"), first);
			} else {
				Log.i("SyncTask", "No messages");
			}
			// A JSONException while reading messages skips the deletions as well.
			if (rootObj.has("deletedmessages")) {
				processDeletedMessages(database, rootObj.getJSONArray("deletedmessages"));
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

}
