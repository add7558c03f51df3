/*
 * Lists reports for one object or all objects of its location, filtered to all guards or the
 * user's own, under a header with relation, location, object and last update time. onCreateView
 * takes the object id from saved state or the arguments, builds the list through updateDisplay,
 * and requests newer history when the last update is missing or older than five minutes. Swipe to
 * refresh and setObjectFilter both call refreshReports, while setSurveillantFilter only rebuilds
 * the list. mObject is loaded lazily by getCurrentObject and reloaded after each refresh request.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.ObjectReport;
import com.fenvelio.sintom.dao.ReportStatusDefinition;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.adapters.ObjectReportAdapter;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportDatasource;
import com.fenvelio.sintom.dao.datasources.ReportStatusDefinitionDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportHistoryFragment extends SintomFragment {
    private static final String TAG = "ReportHistoryFragment";
    private View mRoot = null;
    private SwipeRefreshLayout refresh_report;
    private long mObjectId;
    private Repository mRepository = null;
    /**
     * Cached object for mObjectId; null when the id is zero or not found, which makes
     * updateDisplay show the error empty view.
     */
    private com.fenvelio.sintom.dao.Object mObject = null;
    // 1 = all security guards, 2 = own reports only
    private int mSurveillantFilter = 1;
    // 1 = all objects of the location, 2 = current object only
    private int mObjectFilter = 2;

    public ReportHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setType(23);
    }

    private Bus mBus = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.report_history_fragment, container, false);

        long objectId = 0;

        // Saved state takes priority; without it the arguments are read, so the fragment must be
        // created with an arguments bundle or containsKey fails on null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("object_id")) {
                objectId = savedInstanceState.getLong("object_id");
            }

        } else {
            Bundle args = getArguments();
            if (args.containsKey("object_id")) {
                objectId = args.getLong("object_id");
            }
        }

        refresh_report = mRoot.findViewById(R.id.refreshview_report);

        mObjectId = objectId;

        // updateDisplay loads mObject through getCurrentObject, so the null check below sees the
        // loaded value.
        updateDisplay();

        if (mObject == null) {
            return mRoot;
        }

        // Refresh when the last update is missing or older than five minutes
        boolean OutofDate = false;
        // Example: last update at 10:00:00; at 10:04 the cutoff is 09:59, not later, so no
        // refresh; at 10:06 the cutoff is 10:01, later than 10:00, so a refresh is requested.
        if (mObject.getLastReportHistoryUpdate() == null || mObject.getLastReportHistoryUpdate().isEmpty())
            OutofDate = true;
        else {
            Date lastinsert = Helper.strToDate("yyyy-MM-dd HH:mm:ss", mObject.getLastReportHistoryUpdate());

            Calendar c = Calendar.getInstance();
            Date now = new Date();

            c.setTime(now);
            c.add(Calendar.MINUTE, -5);

            Date d = c.getTime();

            OutofDate = d.getTime() > lastinsert.getTime();
        }

        if (OutofDate)
            refreshReports();

        MainActivity mainActivity = (MainActivity) getActivity();
        // The host is cast to MainActivity to update its drawers for this fragment's type.
        mainActivity.updateDrawers(getType());

        return mRoot;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "Attach");
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            // Repository and bus are fetched only when not already held, so a reattach does not
            // register with the bus again.
            if (mRepository == null)
                mRepository = ((MainActivity) a).getRepository();

            if (mBus == null) {
                mBus = ((MainActivity) a).getMessageBus();
                mBus.register(this);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A zero id is not saved, so restoring then leaves objectId at 0 and no object is loaded.
        if (mObjectId > 0) {
            outState.putLong("object_id", mObjectId);
        }

        super.onSaveInstanceState(outState);
    }

    public com.fenvelio.sintom.dao.Object getCurrentObject() {
        // Loads once and caches; a later reload happens only in refreshReports.
        if (mObject == null) {
            if (mObjectId > 0) {
                mObject = mRepository.getObject(mObjectId, true);
            }
        }

        return mObject;
    }

    /**
     * Rebuilds the header and list from the current filters. Header fields fall back to empty
     * strings and the "never" label when no object is loaded.
     */
    public void updateDisplay() {
        String rname = "";
        String rrelationnr = "";
        String rlocation = "";
        String rlocationnr = "";
        String robject = "";
        String robjectnr = "";
        String lastvisitstr = getString(R.string.roundhistory_adapter_lastvisit_never);

        if (getCurrentObject() != null) {
            rrelationnr = getCurrentObject().getRelationNumber();
            rname = getCurrentObject().getRelationName();
            rlocation = getCurrentObject().getLocationName();
            rlocationnr = getCurrentObject().getLocationNumber();
            robject = getCurrentObject().getObjectName();
            robjectnr = getCurrentObject().getObjectNumber();

            rrelationnr = rrelationnr + " " + rname;
            rlocationnr = rlocationnr + " " + rlocation;
            robjectnr = robjectnr + " " + robject;

            if (getCurrentObject().getLastReportHistoryUpdate() != null) {
                lastvisitstr = Helper.databaseDateToString("dd-MM-yyyy HH:mm:ss", getCurrentObject().getLastReportHistoryUpdate());
            }

        }

        Helper.setTextViewValue(mRoot.findViewById(R.id.relation_name), rrelationnr);
        Helper.setTextViewValue(mRoot.findViewById(R.id.location_name), rlocationnr);
        Helper.setTextViewValue(mRoot.findViewById(R.id.object_name), robjectnr);
        Helper.setTextViewValue(mRoot.findViewById(R.id.lbl_last_update), lastvisitstr);

        SwipeRefreshLayout swipeView = mRoot.findViewById(R.id.refreshview_report);
        swipeView.setOnRefreshListener(this::refreshReports);

        ListView listview_report = mRoot.findViewById(R.id.listview_report);

        Setting sdays = mRepository.getSetting("SETTING_REPORT_HISTORY_PERIOD");
        // Days to look back, negated for Calendar.add; 7 unless the setting is present. Example:
        // setting "3" gives -3, so fromdate is midnight three days before today.
        int dagen = 0 - 7;
        if (sdays != null)
            dagen = 0 - Integer.parseInt(sdays.getValue());

        Calendar c = Calendar.getInstance();
        Date now = new Date();

        c.setTime(now);
        c.add(Calendar.DATE, dagen);

        Date d = c.getTime();
        String fromdate = Helper.dateToString("yyyy-MM-dd 00:00:00", d);

        List<RoundType> reporttypes = mRepository.GetReportTypes();
        // Codes of all report types and of the statuses meant for history are passed as filters to
        // the report query.
        Long[] report_ids = new Long[reporttypes.size()];
        for (int i = 0; i < reporttypes.size(); i++)
            report_ids[i] = reporttypes.get(i).getCode();

        ReportStatusDefinitionDatasource rsd = new ReportStatusDefinitionDatasource(mRepository.getDatabase());
        List<ReportStatusDefinition> histstats = rsd.getForReportHistory();

        Long[] histstatsids = new Long[histstats.size()];
        for (int i = 0; i < histstats.size(); i++)
            histstatsids[i] = histstats.get(i).getStatus();

        // object_ids stays null when no object is loaded or the location query returns null, and
        // is passed on as null; with no object revdisptxt also starts with ", ".
        Long[] object_ids = null;
        ObjectReportDatasource ods = new ObjectReportDatasource(mRepository.getDatabase());

        String revdisptxt = "";

        if (mObject != null) {
            switch (mObjectFilter) {
                case 1:
                    revdisptxt = getString(R.string.reporthistory_fragment_filter_all_objects);

                    long location_id = mObject.getLocationId();
                    ObjectDatasource objectds = new ObjectDatasource(mRepository.getDatabase());
                    List<com.fenvelio.sintom.dao.Object> objects = objectds.getLocationObjects(location_id);
                    if (objects != null) {
                        object_ids = new Long[objects.size()];
                        for (int i = 0; i < objects.size(); i++)
                            object_ids[i] = objects.get(i).getRid();
                    }
                    break;

                case 2:
                    revdisptxt = getString(R.string.reporthistory_fragment_filter_current_object);

                    object_ids = new Long[1];
                    object_ids[0] = mObject.getRid();
                    break;
            }
        }

        // 0 is passed for filter 1, while filter 2 passes the logged-in user's id.
        long user_id = 0;

        switch (mSurveillantFilter) {
            case 1:
                revdisptxt += ", " + getString(R.string.reporthistory_fragment_filter_all_security_guards);
                break;

            case 2:
                user_id = mRepository.getUserId();
                revdisptxt += ", " + getString(R.string.reporthistory_fragment_filter_own);
                break;
        }

        Helper.setTextViewValue(mRoot.findViewById(R.id.lbl_report_filter), revdisptxt);

        List<ObjectReport> orl = ods.getObjectReports(object_ids, fromdate, report_ids, user_id, histstatsids);

        ObjectReportAdapter ora = new ObjectReportAdapter(getActivity(), R.layout.lv_object_report, orl);
        listview_report.setAdapter(ora);

        // The "empty" view is used when an object is loaded, and the "error" view otherwise.
        if (mObject != null) {
            listview_report.setEmptyView(mRoot.findViewById(R.id.empty));
        } else {
            listview_report.setEmptyView(mRoot.findViewById(R.id.error));
        }

        // Ends the refresh indicator that refreshReports turns on; both names refer to the same
        // refreshview_report layout.
        swipeView.setRefreshing(false);
    }

    /**
     * Requests newer history from the repository without rebuilding the list; the indicator stays
     * on until updateDisplay runs again. Filter 2 sends this object's rid and its own last update,
     * while filter 1 sends object id 0 and the location's latest report update. Any other filter
     * value sends 0 and an empty string.
     */
    private void refreshReports() {
        if (mObject == null) {
            refresh_report.setRefreshing(false);
            return;
        }
        refresh_report.setRefreshing(true);
        int filter = mObjectFilter;

        long object_id = 0;
        String lastupdate = "";

        switch (filter) {
            case 2:
                object_id = mObject.getRid();
                lastupdate = mObject.getLastReportHistoryUpdate();
                break;
            case 1:
                lastupdate = mRepository.getLastObjectReportUpdateForLocation(mObject.getLocationId());
                break;
        }

        mRepository.RequestReportHistory(mObject.getLocationId(), object_id, lastupdate);

        // Reloads the object so its last report history update is current.
        mObject = mRepository.getObject(mObjectId, true);
    }

    /**
     * Changing the guard filter only requeries local data through updateDisplay.
     */
    public void setSurveillantFilter(int aFilter) {
        mSurveillantFilter = aFilter;

        updateDisplay();
    }

    public int getSurveillantFilter() {
        return mSurveillantFilter;
    }

    /**
     * Changing the object filter requests history but does not call updateDisplay, so the list and
     * filter label keep their old content until the next rebuild.
     */
    public void setObjectFilter(int aFilter) {
        mObjectFilter = aFilter;

        refreshReports();
    }

    public int getObjectFilter() {
        return mObjectFilter;
    }

    /**
     * Matches the type set in onCreate.
     */
    @Override
    public int getType() {
        return 23;
    }
}
