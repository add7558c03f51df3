package com.fenvelio.sintom.activities;
import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FilterChangeEvent;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.fragments.ActiveRoundFragment;
import com.fenvelio.sintom.fragments.MapFragment;
import com.fenvelio.sintom.fragments.MessageFragment;
import com.fenvelio.sintom.fragments.StatusFragment;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.SintomConstants;
import java.util.Date;
import java.util.UUID;

public class MainActivity extends FragmentActivity {
    private DrawerLayout mDrawerLayout;
    private boolean isFirstSync = false;

    /**
     * Stores a scan of obj in the current round when it is within range or allowed without
     * distance. It returns the scan id, or null when nothing is stored.
     */
    public UUID doGpsOk(final com.fenvelio.sintom.dao.Object obj, boolean noDistance, UUID parentSyncId) {
        if (obj == null) return null;
        // A round id of -1 or lower means no round is running, so nothing is stored.
        if(getRepository().getCurrentRoundId() <= -1) return null;

        int dist;

        // Allowed distance in meters, taken from the settings when present
        Setting useDist = this.getRepository().getSetting("SETTING_KEYDATA_USE_DISTANCE");
        // The literal "null" counts as unset, because parseInt would throw on it. Any other
        // non-numeric value still throws.
        if (useDist != null && !"null".equals(useDist.getValue())) {
            dist = Integer.parseInt(useDist.getValue());
        } else {
            dist = 150;
        }
        Location location = Repository.getLastKnownLocation();
        if (location == null && !noDistance) {
            Toast(R.string.main_activity_toast_wait_for_better_gps, 0, Color.RED);
            return null;
        }

        int rndDist = dist;
        // -1 means no distance was measured. It stays -1 when there is no fix or the fix is stale
        // with noDistance set, and it passes the radius check for any non-negative radius.
        float disToObject = -1.0F;
        if (location != null) {
            // This is the age of the fix in milliseconds, compared against 2 minutes (120000).
            long gpsDiff = new Date().getTime() - location.getTime();
            // Only use a fix that is less than two minutes old
            if (gpsDiff < 120000) {

                // The accuracy, capped at MAX_GPS_ACCURACY, widens the allowed radius. For
                // example, 30 m accuracy (if within the cap) plus the default 150 m gives 180 m.
                rndDist = (location.getAccuracy() <= SintomConstants.MAX_GPS_ACCURACY ? (int) location.getAccuracy() : SintomConstants.MAX_GPS_ACCURACY) + dist;
                disToObject = Helper.calculateDistanceToObject(obj, location);
            } else if (!noDistance) {
                Toast(R.string.main_activity_toast_wait_for_better_gps, 0, Color.RED);
                return null;
            }
        }

        boolean isAllowed = true;
        if (!noDistance) {
            Setting overruleDistance = getRepository().getSetting("SETTING_KEYDATA_USE_LOCATION");
            // The setting value "1" enforces the distance check, and getAppOkNoDistance() then
            // decides. Any other value, or no setting, accepts without distance. When noDistance
            // is true, isAllowed stays true.
            isAllowed = !(overruleDistance != null && "1".equals(overruleDistance.getValue()));
            if (!isAllowed)
                isAllowed = getAppOkNoDistance();
        }

        if (disToObject < rndDist || isAllowed) {
            if(getRepository().getCurrentRoundId() <= -1)
                getRepository().performRondeStart(getRepository().getDefaultRoundType().getCode());

            Date now = new Date();
            getRepository().isObjectInCurrentRound(obj, now, parentSyncId);
            // 4 = within distance, 5 = accepted without distance
            int okType = disToObject < rndDist ? 4 : 5;
            UUID scanId = getRepository().storeBarcode(obj.getBarcode(), location, obj.getRid(), obj.getLocationId(), okType, getRepository().getCurrentInternalRoundId(), now, parentSyncId, disToObject);
            Toast(R.string.main_activity_toast_gps_send, 0, Color.GREEN);
            return scanId;
        } else if (disToObject < dist + location.getAccuracy()) {
            Toast(R.string.main_activity_toast_wait_for_better_gps, 0, Color.RED);
        } else {
            Toast(R.string.main_activity_toast_gps_not_send_to_far_from_object, 0, Color.RED);
        }

        return null;
    }

    /**
     * Menu items in the map drawer menu
     */
    private void selectMapOption(MapFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        // The switch uses the item id, not its position in the list.
        switch ((int) id) {
            case 1:
                fragment.findObject();
                break;

            case 2:
                com.fenvelio.sintom.dao.Object iObject = fragment.getCurrentObject();
                navigateToObject(iObject);
                break;
        }

    }
    /**
     * Menu items in the messages drawer menu
     */
    private void selectMessageOption(MessageFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                try {
                    // Posting errors are swallowed so the drawer refresh below still runs.
                    getMessageBus().post(new FilterChangeEvent(19, 0, null));
                } catch (Exception ex) {
                }
                break;
            case 2:
                try{
                    getMessageBus().post(new FilterChangeEvent(19, 1, null));
                } catch (Exception ex) {
                }
                break;
        }
        // Refresh the drawer so it reflects the new filter
        setRightDrawerListAdapter(fragment.getType());
    }

    private void selectActiveRoundOption(ActiveRoundFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                try{
                    getMessageBus().post(new FilterChangeEvent(12, 0, null));
                } catch (Exception ex)
                {}
                break;
            case 2:
                try{
                    getMessageBus().post(new FilterChangeEvent(12, 1, null));
                } catch (Exception ex)
                {}
                break;
            case 3:
                try{
                    getMessageBus().post(new FilterChangeEvent(12, 2, null));
                } catch (Exception ex)
                {}
                break;
            case 4:
                // Planned round navigator
                try{
                    long planId = getRepository().GetCurrentPlannedRoundId();
                    // The planned round id is narrowed to int for the fragment argument.
                    activateFragment(13, (int) planId, true);
                } catch (Exception ex)
                {}
                break;
            case 5:
                try{
                    if (!DoActiveRoundIncidentReport())
                        this.Toast(R.string.main_activity_toast_no_dr_for_round, 0, Color.RED);
                } catch (Exception ex)
                {}
                break;
            case 6:
                try{
                    // The stop confirmation is offered only when DoEndRoundIncidentReport returns
                    // false.
                    if(!getRepository().DoEndRoundIncidentReport()) {
                        DialogHandler.Confirm(this, getString(R.string.rounddashboard_fragment_dlg_stop_round_title), getString(R.string.rounddashboard_fragment_dlg_stop_round_msg), getString(R.string.btnNo), getString(R.string.btnYes), () -> {
                            // The stop callback resets the back stack and drawers and then shows
                            // fragment 1.
                            getRepository().performRondeStop(() -> {
                                        ClearBackstack();
                                    updateDrawers(1);
                                        getMessageBus().post(new FragmentChangeEvent(1, 0, false));
                                    });
                                    // This runs as soon as the stop is requested, without waiting
                                    // for the stop callback.
                                    this.Toast(getString(R.string.main_activity_toast_stop_round), 0);
                                },
                                null);
                    }
                    break;
                } catch (Exception ex)
                {}
                break;
            case 7:
                try {
                    getMessageBus().post(new FilterChangeEvent(12, 3, null));
                } catch (Exception ex) {
                }
                break;
            case 8:
                try {
                    getMessageBus().post(new FilterChangeEvent(12, 4, null));
                } catch (Exception ex) {
                }
                break;
        }
        // Refresh the drawer so it reflects the new filter
        setRightDrawerListAdapter(fragment.getType());
    }

    private void selectStatusOption(StatusFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                getRepository().DumpDatabase();
                break;
            case 2:
                clearDatabase();
                break;
            case 3:
                // A value of 1 restricts image downloads to Wi-Fi.
                boolean usewifionly = this.getConfig().getUserDownloadImagesWifiOnly() == 1;
                this.getRepository().Sync(this.getApplicationContext(), "", true, usewifionly, false, this.isFirstSync);
                break;
            case 4:
                getRepository().ClearSyncQueue(this.getApplicationContext());
                break;
            case 5:
                AskPhonenumber(true);
                break;
            case 6:
                Toast(R.string.main_activity_toast_checking_for_update, Toast.LENGTH_SHORT);
                CheckForUpdate();
                break;
            case 7:
                RevertToLastVersion();
                break;
            case 8:
                ((Repository) null).HasNetwork();
                throw null;
            case 9:
                getRepository().SyncPlanning(false);
                break;
        }
    }

    private void clearDatabase() {
        if (HasNetwork()) {
            AlertDialog cnfm = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.status_clear_database_title))
                    .setMessage(getResources().getString(R.string.status_clear_database_msg))
                    .setPositiveButton(R.string.status_clear_database_yes_button, (dialog, which) -> {
                        // The network is checked again on confirm, since it may drop while the
                        // dialog is open.
                        if (HasNetwork()) {
                            // The database is cleared only with a network, so the sync right after
                            // can refill it.
                            getRepository().ClearDatabase();
                            activateSync(true, true, false);
                        } else {
                            new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.main_activity_dlg_no_network_no_clear_no_sync)
                                    .show();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.status_clear_database_no_button), null)
                    .show();
            // The dialog is kept as the current alert so the activity can track it.
            this.setCurrentAlert(cnfm);
        } else {
            AlertDialog cnfm = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.main_activity_dlg_no_network_no_clear_no_sync)
                    .show();
            this.setCurrentAlert(cnfm);
        }
    }

    /**
     * When work time is enabled and a default list exists, this opens the picker and hands it the
     * callback. Otherwise it posts the round change and runs the callback at once.
     */
    public void DoWorkTimeList(int scanid, Runnable callback, boolean parentInclude) {
        if (getConfig().getUserWTEnabled() == 1) {

            WorkTimeListDatasource wdata = new WorkTimeListDatasource(getRepository().getDatabase());
            WorkTimeList wt = wdata.getDefault();
            if (wt != null) {
                // Open the work time picker fragment
                Object[] params = new Object[3];
                // The receiver reads these by index: list id as int, then scan id, then callback.
                params[0] = (int) wt.getRid();
                params[1] = scanid;
                params[2] = callback;
                getMessageBus().post(new FragmentChangeEvent(22, params, true, parentInclude));
            } else {
                getMessageBus().post(new RoundChangeEvent(7, getRepository().getCurrentRoundId()));
                if (callback != null)
                    callback.run();
            }
        } else {
            getMessageBus().post(new RoundChangeEvent(7, getRepository().getCurrentRoundId()));
            if (callback != null)
                callback.run();
        }
    }

    private void closeDrawers() {
        if (mDrawerLayout == null) {
            return;
        }
        // Drawers are closed only when the end drawer is visible.
        if (mDrawerLayout.isDrawerVisible(Gravity.END))
            mDrawerLayout.closeDrawers();
        else
            return;
    }

    private void closeAndLockDrawers() {
        if (mDrawerLayout == null) {
            return;
        }
        closeDrawers();

        // The lock is applied after closing, since LOCKED_CLOSED keeps them shut.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        updateDrawerMenuButtonState();
    }

    private void unlockDrawers() {
        // There is no null check here, so this must only run once mDrawerLayout is set.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        updateDrawerMenuButtonState();
    }

    public void updateDrawers(int formType)
    {
        // Reloads the right drawer for the given fragment type
        setRightDrawerListAdapter(formType);
    }
}
