package com.fenvelio.sintom.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.FragmentToRemove;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.fragments.ActiveRoundFragment;
import com.fenvelio.sintom.fragments.ActiveRoundMapFragment;
import com.fenvelio.sintom.fragments.ActiveShiftFragment;
import com.fenvelio.sintom.fragments.AskStopRoundAndShiftFragment;
import com.fenvelio.sintom.fragments.AskStopShiftFragment;
import com.fenvelio.sintom.fragments.ChooseRoundFragment;
import com.fenvelio.sintom.fragments.ChooseShiftFragment;
import com.fenvelio.sintom.fragments.CreateCommentFragment;
import com.fenvelio.sintom.fragments.CurrentLocationFragment;
import com.fenvelio.sintom.fragments.DashboardFragment;
import com.fenvelio.sintom.fragments.DocumentsFragment;
import com.fenvelio.sintom.fragments.IncidentReportFragment;
import com.fenvelio.sintom.fragments.InsertAlarmFragment;
import com.fenvelio.sintom.fragments.MapFragment;
import com.fenvelio.sintom.fragments.MessageFragment;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.fragments.ObjectFilterFragment;
import com.fenvelio.sintom.fragments.ObjectImageFragment;
import com.fenvelio.sintom.fragments.ObjectMapFragment;
import com.fenvelio.sintom.fragments.ReportFragment;
import com.fenvelio.sintom.fragments.ReportHistoryFragment;
import com.fenvelio.sintom.fragments.RondeDashboardFragment;
import com.fenvelio.sintom.fragments.SearchFragment;
import com.fenvelio.sintom.fragments.ShiftRoundActiveFragment;
import com.fenvelio.sintom.fragments.SintomFragment;
import com.fenvelio.sintom.fragments.StartRoundFragment;
import com.fenvelio.sintom.fragments.StartShiftFragment;
import com.fenvelio.sintom.fragments.StatusFragment;
import com.fenvelio.sintom.fragments.WorkTimeFragment;
import com.fenvelio.sintom.tools.DrawerItem;
import com.fenvelio.sintom.tools.Helper;
import java.util.ArrayList;
import java.util.Objects;

public class MainActivity extends FragmentActivity {

    private long mCurrentObjectId = 0;

    private DrawerLayout mDrawerLayout;

    private ArrayList<DrawerItem> mRightDrawerItems;

    private Menu mTopActionBarMenu;

    private ArrayList<FragmentToRemove> fragmentToRemoveFromBackstack;

    /**
     * -1 means no map detail object; type 3 resets it.
     */
    private long mObjectDetailID = -1;

    /**
     * Stays 0 until the first successful change; 0 matches no fragment type.
     */
    private int mCurrentFragmentType;

    /**
     * A result is only processed when the returned data carries a "requestCode" extra, so the
     * launched activity has to put that extra on its result intent; the extra on the launching
     * intent is not read here.
     */
    public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // Results without data or without the extra are dropped whatever the result
                    // code, including RESULT_OK.
                    if (data == null || !data.hasExtra("requestCode")) return;
                    int requesCode = data.getIntExtra("requestCode", 0);
                    processActivityResult(requesCode, result.getResultCode(), data);
                }
            });

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == android.R.id.home) {

            // the message fragment can't be left while there are open required messages
            boolean allowExit = true;
            // Type 19 is the message screen; leaving it by the home button is refused while
            // required messages for the current day and time are open.
            if (getCurrentFragmentType().getType() == 19) {
                int numberRequired = getRepository().countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                if (numberRequired != 0) allowExit = false;
                if (!allowExit)
                    Toast(R.string.message_fragment_required_open_messages, Toast.LENGTH_LONG, Color.RED);
            }
            if (allowExit) {
                // The back stack is cleared first so the dashboard (type 1) is not placed above
                // old entries.
                ClearBackstack();
                getMessageBus().post(new FragmentChangeEvent(1, 0, false, true, false));
            }
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_message) {

            launchActivityForResult.launch(new Intent(this, MessageActivity.class).putExtra("requestCode", 116));
        } else if (id == R.id.action_search) {
            // Case 2 reads both slots as Integer: slot 0 becomes "lookup_closest", slot 1 "mode",
            // and mode 3 hides the button bar.
            Object[] oParams = new Object[2];
            oParams[0] = 1;
            oParams[1] = 0;
            getMessageBus().post(new FragmentChangeEvent(2, oParams, true, allowFragmentChangeWithStateLoss(), false));
        } else if (id == R.id.action_badge) {
            startActivity(new Intent(this, BadgeActivity.class));
        } else if (id == R.id.action_toggle_drawer) {
            if (mDrawerLayout == null) return true;
            // Taps are ignored while the end drawer is locked, and the event still counts as
            // handled.
            if (mDrawerLayout.getDrawerLockMode(Gravity.END) != DrawerLayout.LOCK_MODE_UNLOCKED)
                return true;
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) mDrawerLayout.closeDrawer(Gravity.END);
            else mDrawerLayout.openDrawer(Gravity.END);

        }

        // Every id, known or not, is reported as handled, so the superclass never sees these
        // items.
        return true;
    }

    private void registerReceivers() {

        // Registered on the application context, so it must be unregistered from that context as
        // well.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mConnectivityCheckReceiver, intentFilter, RECEIVER_EXPORTED);
        } else
            getApplicationContext().registerReceiver(mConnectivityCheckReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        // Unregistering a receiver that is not registered throws, so this can be called more than
        // once.
        try {
            getApplicationContext().unregisterReceiver(mConnectivityCheckReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }

    public void mainClickHandler(View v) {
        boolean isButton = v instanceof Button;
    }


    /**
     * The int overloads wrap lastScanId in a one-element array; autoboxing makes it an Integer, as
     * the casts in the switch expect.
     */
    public boolean activateFragment(int fragmentType, int lastScanId, boolean clearBackStack) {
        Object[] objectParams = {lastScanId};
        return activateFragment(fragmentType, objectParams, clearBackStack, false, false);
    }

    public boolean activateFragment(int fragmentType, int lastScanId, boolean clearBackStack, boolean allowStateLoss) {
        Object[] objectparams = {lastScanId};
        return activateFragment(fragmentType, objectparams, clearBackStack, allowStateLoss, false);
    }

    public boolean activateFragment(int fragmentType, int lastScanId, boolean clearBackStack, boolean allowStateLoss, boolean forceRefresh) {
        Object[] params = {lastScanId};
        return activateFragment(fragmentType, params, clearBackStack, allowStateLoss, forceRefresh);
    }

    public boolean activateFragment(int fragmentType, Object[] arrayParams, boolean clearBackStack) {
        return activateFragment(fragmentType, arrayParams, clearBackStack, false, false);
    }


    /**
     * Shows the fragment for fragmentType, reading its arguments from arrayParams by position.
     * Each case casts its slots to fixed boxed types, so a wrong type throws ClassCastException
     * and a short array throws ArrayIndexOutOfBoundsException. Types 2, 10, 20 and 22 read the
     * type of the fragment already shown, so one must exist. Returns true only when a new fragment
     * was committed.
     */
    public boolean activateFragment(int fragmentType, Object[] arrayParams, boolean clearBackStack, boolean allowStateLoss, boolean forceRefresh) {

        SintomFragment currentFragment = getCurrentFragmentType();

        // first check if we are already in desired fragment
        if (null != currentFragment) {

            // run the pending onFinish once and clear it
            if (null != currentFragment.getOnFinish()) {
                // The callback is cleared before it runs, so it runs once even if it calls
                // activateFragment again.
                Runnable oRun = currentFragment.getOnFinish();
                currentFragment.setOnFinish(null);
                oRun.run();
            }
            // The pending callback above has already run by now, even when the change is blocked
            // here.
            if (currentFragment.getType() == 19) {
                // the message screen can't be left while there are open required messages
                int numberRequired = getRepository().countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                // While any required message is open the change is refused; the message screen
                // stays and only the drawers are updated.
                if (numberRequired > 0) {

                    updateDrawers(19); // keep the drawers in sync
                    return false; // change nothing
                }
            }
            // Same type without forceRefresh: the shown fragment is refreshed with the new
            // parameters instead of being replaced, and false is returned.
            if (!forceRefresh && currentFragment.getType() == fragmentType) {
                refreshViews(arrayParams, allowStateLoss);
                updateDrawers(fragmentType);
                return false;
            }
        }

        IsServiceRunning();
        resetAutoLock();

        View oFocusView = null; // clear the current focus, eg to get rid of the keyboard

        oFocusView = getCurrentFocus();

        if (null != oFocusView) {
            oFocusView.clearFocus();
        }

        // Without the container there is nowhere to show a fragment; the drawers stay on the
        // previous type.
        View oFragmentView = findViewById(R.id.main_fragment_container);

        if (null == oFragmentView) {
            updateDrawers(mCurrentFragmentType);
            return false;
        }

        // popBackStack is asynchronous; the pops queued in the switch run before this transaction,
        // which is committed after them.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SintomFragment fragment = null;

        FragmentManager fm = getSupportFragmentManager();
        boolean isStateSaved;

        // default is it is displayed
        boolean displayButtonBar = true;

        switch (fragmentType) {
            case 1:
                fragment = new DashboardFragment();
                this.refreshViews();
                break;

            case 2:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();

                // Coming from type 6 the earlier search entry is kept, so the report keeps search
                // beneath it on the back stack.
                if (!isStateSaved && currentFragment.getType() != 6)
                    fm.popBackStack(Integer.toString(2), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                fragment = new SearchFragment();
                if (arrayParams.length > 0 && arrayParams[0] != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("lookup_closest", (Integer) arrayParams[0]);
                    if (arrayParams.length > 1)
                        if (arrayParams[1] != null) {
                            bundle.putLong("mode", (Integer) arrayParams[1]);
                            if ((Integer) arrayParams[1] == 3)
                                displayButtonBar = false;
                        }
                    fragment.setArguments(bundle);
                }

                break;

            case 3:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();

                if (!isStateSaved)
                    getSupportFragmentManager().popBackStack(Integer.toString(fragmentType), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new ObjectDetailFragment();

                // Kept so that type 4 can open the map for this object without parameters.
                mCurrentObjectId = (Integer) arrayParams[0];
                // Only a second slot sets this; the int overloads always give false.
                boolean fromStartRound = false;
                if (arrayParams.length > 1) {
                    fromStartRound = (boolean) arrayParams[1];
                }

                Bundle bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                bundle.putBoolean("from_start_round", fromStartRound);
                fragment.setArguments(bundle);

                // clear the map detail id
                mObjectDetailID = -1;

                break;

            case 4:

                fragment = new MapFragment();
                Bundle oBundl = new Bundle();
                oBundl.putLong("object_id", mCurrentObjectId);
                oBundl.putParcelable("last_known_location", getRepository().getLastKnownLocation());
                fragment.setArguments(oBundl);
                break;

            case 5:
                fragment = new CurrentLocationFragment();
                Bundle oBundleP = new Bundle();
                oBundleP.putParcelable("last_known_location", getRepository().getLastKnownLocation());
                fragment.setArguments(oBundleP);
                break;

            case 6:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();
                if (!isStateSaved)
                    fm.popBackStack(Integer.toString(6), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                fragment = new ReportFragment();
                displayButtonBar = false;
                // The default is a boxed Long, so a given arrayParams[1] must also be a Long,
                // unlike arrayParams[0], which must be an Integer.
                Object objScanId = (long) -1; // -1 when no scan id is given
                if (arrayParams.length > 1) objScanId = arrayParams[1];
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                bundle.putLong("scan_id", (long) objScanId);
                if (arrayParams.length > 2) {
                    bundle.putLong("report_type_id", (Integer) arrayParams[2]);
                    bundle.putBoolean("firstredirect", false);
                }
                fragment.setArguments(bundle);
                break;

            case 7:
                fragment = new CreateCommentFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 8:
                fragment = new StatusFragment();
                break;

            case 9:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();
                if (!isStateSaved)
                    fm.popBackStack(Integer.toString(9), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new RondeDashboardFragment();
                bundle = new Bundle();
                bundle.putLong("has_round", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 10:
                fragment = new ChooseRoundFragment();
                bundle = new Bundle();
                bundle.putInt("caller_fragment", currentFragment.getType());
                if (arrayParams.length > 0)
                    if (arrayParams[0] != null) {
                        bundle.putString("start_time", (String) arrayParams[0]);
                        // if a start time is given, the buttonbar is not visible
                        displayButtonBar = false;
                    }
                if (arrayParams.length > 1)
                    if (arrayParams[1] != null) {
                        bundle.putBoolean("from_lockscreen", (Boolean) arrayParams[1]);
                        // From the lock screen the bar is hidden; a start time that already hid it
                        // keeps it hidden either way.
                        if (displayButtonBar) displayButtonBar = !(boolean) arrayParams[1];
                    }
                fragment.setArguments(bundle);
                break;

            case 11:
                fragment = new StartRoundFragment();
                bundle = new Bundle();

                bundle.putLong("round_id", (Integer) arrayParams[0]);
                bundle.putInt("caller_fragment", (Integer) arrayParams[1]);

                if (arrayParams.length > 2)
                    if (arrayParams[2] != null) {
                        bundle.putString("start_time", (String) arrayParams[2]);
                        // if a start time is given, the buttonbar is not visible;
                        // an empty start time keeps it visible
                        displayButtonBar = ((String) arrayParams[2]).isEmpty();
                    }
                // arrayParams[3] overrides the start time's decision: true hides the bar, false
                // shows it.
                if (arrayParams.length > 3)
                    if (arrayParams[3] != null) displayButtonBar = !(boolean) arrayParams[3];

                // The fragment gets the final bar state as well, since displayButtonBar is only
                // applied after the commit.
                bundle.putBoolean("buttonbar_visible", displayButtonBar);
                fragment.setArguments(bundle);
                break;

            case 12:
                fragment = new ActiveRoundFragment();
                displayButtonBar = true;
                bundle = new Bundle();
                bundle.putLong("round_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 13:

                fragment = new ActiveRoundMapFragment();
                bundle = new Bundle();
                bundle.putLong("planned_round_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 14:
                fragment = new ObjectMapFragment();
                break;

            case 15:
                fragment = new ObjectImageFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 16:
                fragment = new ObjectFilterFragment();
                bundle = new Bundle();
                bundle.putLong("filter_object_location_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 17:
                fragment = new ObjectFilterFragment();
                bundle = new Bundle();
                bundle.putLong("filter_object_relation_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 18:
                fragment = new DocumentsFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 19:
                fragment = new MessageFragment();
                // arrayParams[0] is read unconditionally, so the array must not be empty; an
                // Integer from the int overloads is ignored here.
                if (arrayParams[0] instanceof java.lang.Runnable)
                    fragment.setOnFinish((Runnable) arrayParams[0]);
                break;

            case 20:
                fragment = new IncidentReportFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                bundle.putLong("caller_fragment_type", currentFragment.getType());
                bundle.putLong("list_id", (Integer) arrayParams[0]);
                bundle.putLong("object_id", (Integer) arrayParams[1]);
                bundle.putLong("roundtype_id", (Integer) arrayParams[2]);
                bundle.putLong("planned_round_id", (Integer) arrayParams[3]);
                // Slots 0 to 4 are required; slots 5 to 11 are optional and skipped when absent or
                // null.
                bundle.putString("barcode", (String) arrayParams[4]);

                if (arrayParams.length > 5) if (null != arrayParams[5])
                    bundle.putStringArrayList("list_answers", (ArrayList<String>) arrayParams[5]);
                if (arrayParams.length > 6)
                    if (null != arrayParams[6]) bundle.putBoolean("terminate_application", (Boolean) arrayParams[6]);
                // fromLockScreen?
                if (arrayParams.length > 7) if (null != arrayParams[7]) bundle.putBoolean("fromLockscreen", (boolean) arrayParams[7]);
                // Shift?
                if (arrayParams.length > 8)
                    if (null != arrayParams[8]) bundle.putLong("planned_shift_id", (Integer) arrayParams[8]);
                // On finish runnable
                if (arrayParams.length > 9)
                    if (null != arrayParams[9]) fragment.setOnFinish((Runnable) arrayParams[9]);
                // starttime
                if (arrayParams.length > 10)
                    if (null != arrayParams[10]) bundle.putString("start_time", (String) arrayParams[10]);

                if (arrayParams.length > 11)
                    if (null != arrayParams[11]) bundle.putBoolean("cleardata", (boolean) arrayParams[11]);

                fragment.setArguments(bundle);
                break;

            case 21:
                fragment = new InsertAlarmFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 22:
                fragment = new WorkTimeFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                bundle.putLong("caller_fragment_type", currentFragment.getType());
                bundle.putLong("list_id", (Integer) arrayParams[0]);
                bundle.putLong("round_id", (Integer) arrayParams[1]);

                // On finish runnable
                if (arrayParams.length > 2)
                    if (null != arrayParams[2]) fragment.setOnFinish((Runnable) arrayParams[2]);

                fragment.setArguments(bundle);
                break;

            case 23:
                fragment = new ReportHistoryFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 24:
                fragment = new ChooseShiftFragment();
                displayButtonBar = false;
                break;

            case 25:

                fragment = new StartShiftFragment();
                displayButtonBar = false;

                bundle = new Bundle();

                // This case casts to long and int, so arrayParams[0] must be a boxed Long and
                // arrayParams[1] an Integer; an Integer in slot 0 throws ClassCastException.
                bundle.putLong("shift_planning_id", (long) arrayParams[0]);
                bundle.putInt("caller_fragment", (int) arrayParams[1]);

                fragment.setArguments(bundle);
                break;

            case 26:
                fragment = new ActiveShiftFragment();
                bundle = new Bundle();
                // An empty string is passed when there is no current shift.
                bundle.putString("shift_uuid", getConfig().getCurrentShiftGuid() != null ? getConfig().getCurrentShiftGuid().toString() : "");
                fragment.setArguments(bundle);
                break;

            case 27:
                fragment = new AskStopShiftFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                // All five slots are required; slot 4 becomes the callback that runs when this
                // fragment is next left.
                bundle.putBoolean("autoLogout", (boolean) arrayParams[0]);
                bundle.putBoolean("clearData", (boolean) arrayParams[1]);
                bundle.putBoolean("allowStateLoss", (boolean) arrayParams[2]);
                bundle.putBoolean("fromLockscreen", (boolean) arrayParams[3]);
                fragment.setOnFinish((Runnable) arrayParams[4]);
                fragment.setArguments(bundle);
                break;

            case 29:
                fragment = new AskStopRoundAndShiftFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                bundle.putBoolean("autoLogout", (boolean) arrayParams[0]);
                bundle.putBoolean("clearData", (boolean) arrayParams[1]);
                bundle.putBoolean("allowStateLoss", (boolean) arrayParams[2]);
                bundle.putBoolean("fromLockscreen", (boolean) arrayParams[3]);
                fragment.setOnFinish((Runnable) arrayParams[4]);
                fragment.setArguments(bundle);
                break;

            case 28:
                fragment = new ShiftRoundActiveFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                fragment.setArguments(bundle);
                break;

            // Unknown types, including 0, leave the fragment null and change nothing.
            default:
        }

        if (null != fragment) {

            // Updated only when a fragment is shown; failed changes fall back to this value when
            // updating the drawers.
            mCurrentFragmentType = fragmentType;
            fragment.setType(fragmentType);

            if (null != currentFragment) fragment.setCallerFragment(currentFragment.getType());

            // The fixed tag is how getCurrentFragmentType finds the shown fragment, so every
            // fragment must be added under it.
            ft.replace(oFragmentView.getId(), fragment, "currentFragment");
            // The back stack entry is named after the type, e.g. "6"; the inclusive pops for types
            // 2, 3, 6 and 9 match these names.
            if (clearBackStack) ft.addToBackStack(Integer.toString(fragmentType));

            // commit normally unless state loss is allowed or the current fragment has saved its state
            if (allowStateLoss || (null != currentFragment && currentFragment.getStateSaved())) {
                ft.commitAllowingStateLoss();
            } else {
                // fall back to a state-loss commit if the state was saved in the meantime
                try {
                    ft.commit();
                } catch (IllegalStateException ex) {
                    // Only that exact message with the state actually saved falls back to a
                    // state-loss commit; any other exception is rethrown.
                    if (Objects.requireNonNull(ex.getMessage()).equalsIgnoreCase("Can not perform this action after onSaveInstanceState") && fm.isStateSaved())
                        ft.commitAllowingStateLoss();
                    else throw ex;
                }
            }
            updateDrawers(fragmentType);
            displayButtonBar(displayButtonBar);

        } else updateDrawers(mCurrentFragmentType);

        return null != fragment;

    }

    /**
     * Returns null until a fragment has been added under the tag.
     */
    public synchronized SintomFragment getCurrentFragmentType() {
        return (SintomFragment) getSupportFragmentManager().findFragmentByTag("currentFragment");
    }

    /**
     * Shows the locked icon when there are no drawer items, otherwise whether the end drawer is
     * open or closed.
     */
    private void updateDrawerMenuButtonState() {

        if (mTopActionBarMenu == null) return; // not initialized yet

        MenuItem mItemToggleDrawers = mTopActionBarMenu.findItem(R.id.action_toggle_drawer);

        if (mItemToggleDrawers == null) return; // not applicable on this screen

        if (mRightDrawerItems == null) {
            // Nothing to see, so closed and locked
            mItemToggleDrawers.setIcon(R.drawable.drawer_menu_locked);
            return;
        }

        // there are items, so check open/closed
        if (mDrawerLayout.isDrawerOpen(Gravity.END))
            mItemToggleDrawers.setIcon(R.drawable.drawer_menu_open);
        else mItemToggleDrawers.setIcon(R.drawable.drawer_menu_closed);

    }

    /**
     * The list is created on first use; duplicate pairs are kept.
     */
    private void addToRemoveBackstack(int fragmentType, int tillFragment) {
        if (fragmentToRemoveFromBackstack == null)
            fragmentToRemoveFromBackstack = new ArrayList<>();
        fragmentToRemoveFromBackstack.add(new FragmentToRemove(fragmentType, tillFragment));
    }
}
