package com.fenvelio.sintom.activities;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.fragments.ActiveRoundFragment;
import com.fenvelio.sintom.fragments.ChooseRoundFragment;
import com.fenvelio.sintom.fragments.MessageFragment;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.fragments.ReportHistoryFragment;
import com.fenvelio.sintom.fragments.SintomFragment;
import com.fenvelio.sintom.tools.DrawerItem;
import com.fenvelio.sintom.tools.DrawerItemAdapter;
import com.fenvelio.sintom.tools.DrawerModel;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

	private ArrayList<DrawerItem> mRightDrawerItems;

    private ListView mRightDrawerList;

    private class RightDrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click is resolved by the row id, not the position, through whatever DrawerModel
            // last loaded. Unknown or disabled items do nothing and do not reset the auto-lock.
            DrawerItem item = DrawerModel.getById((int) id);
            if (item != null && item.enabled) {
                selectRightDrawerListItem(parent, view, position, id);
                // The auto-lock timer restarts only after a click that was actually handled.
                resetAutoLock();
            }
        }
    }

	private void setRightDrawerListAdapter(int drawerType) {
        Log.i("Main", "Current drawer : " + drawerType);

		// The list view is created lazily here because it is dereferenced further down when an
		// adapter is set.
		if (mRightDrawerList == null) {
			initializeDrawers();
		}

		// Drawers are locked before the new list is built. They are unlocked again only when a
		// list is loaded, so an unknown drawerType or a missing fragment leaves them closed and
		// locked.
		closeAndLockDrawers();

		SintomFragment baseFragment = getCurrentFragmentType();
		// This return also skips updateDrawerMenuButtonState, so the button keeps its previous
		// state.
		if (baseFragment == null) {
			// No use trying to set the drawer if there is no content
			return;
		}
		// Cleared so that a drawerType matching no case leaves the list null and nothing is loaded
		// below.
		mRightDrawerItems = null;

        // Item ids are unique only within one drawer, for example id 1 is sync here but "all
        // plannings" under case 10. DrawerModel is reloaded on every call, so click lookups only
        // ever see the current drawer.
        switch(drawerType) {
            case 1: // dashboard
                mRightDrawerItems = new ArrayList<DrawerItem>();

                // The "active shift" entry is listed only while a current shift guid exists.
                if (getConfig().getCurrentShiftGuid() != null) {
                    mRightDrawerItems.add(new DrawerItem(16, R.drawable.ic_action_document, getString(R.string.drawer_dashboard_active_shift)));
                }

                mRightDrawerItems.add(new DrawerItem(1, R.drawable.reload, getString(R.string.drawer_dashboard_sync)));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.reload, getString(R.string.drawer_dashboard_sync_all)));

                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(3, R.drawable.reload, getString(R.string.drawer_dashboard_re_sync)));
                    mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_sync_planning)));
                }
                
                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(15, R.drawable.ic_action_globe, getString(R.string.drawer_dashboard_clear_gps_location)));
                }

                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(5, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_dump_database)));
                }
                mRightDrawerItems.add(new DrawerItem(6, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_clear_database)));
                mRightDrawerItems.add(new DrawerItem(7, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_clear_sync_queue)));
				mRightDrawerItems.add(new DrawerItem(17, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_export_sync_queue)));
				if (isDebuggable()) {
					mRightDrawerItems.add(new DrawerItem(18, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_import_sync_queue)));
				}
                mRightDrawerItems.add(new DrawerItem(8, android.R.drawable.ic_menu_preferences, getString(R.string.drawer_dashboard_search_for_update)));
                mRightDrawerItems.add(new DrawerItem(9, android.R.drawable.ic_menu_preferences, getString(R.string.drawer_dashboard_revert_to_previous_version)));
                mRightDrawerItems.add(new DrawerItem(10, android.R.drawable.ic_menu_call, getString(R.string.drawer_dashboard_view_phonenumber)));
                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(14, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_clean_images)));
                }
                mRightDrawerItems.add(new DrawerItem(12, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_version)));
                if (isDebuggable() || !"staging".equals("live")) {
                    mRightDrawerItems.add(new DrawerItem(13, android.R.drawable.ic_dialog_alert, getString(R.string.drawer_dashboard_crash)));
                }
                if (isDebuggable()) {
					mRightDrawerItems.add(new DrawerItem(19, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_send_log)));
					mRightDrawerItems.add(new DrawerItem(20, R.drawable.indicator_signal_yes, getString(R.string.drawer_dashboard_device_groups)));
				}
                break;
            case 10: // choose round
                // -1 matches none of the filter values 1 to 4, so no entry is checked unless the
                // current fragment is a ChooseRoundFragment.
                int roundFiler = -1;
                if (baseFragment.getType() == 10) {
                    roundFiler = ((ChooseRoundFragment)baseFragment).getPlanningRoundFilter();
                }

                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_all_plannings), true, roundFiler == 1));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_plannings_no_shift), true, roundFiler == 2));

                boolean hasCurrentShift = false;

                // Filter 3 is enabled only when the current shift exists in the repository and has
                // a shift planning id above 0. A guid with no stored shift leaves it disabled.
                if (getRepository().getCurrentShiftGuid() != null) {
                    Shift shift = getRepository().getShift(getRepository().getCurrentShiftGuid());
                    if (shift != null) {
                        hasCurrentShift = shift.getShiftPlanningId() > 0;
                    }

                }
                mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_plannings_current_shift), hasCurrentShift, roundFiler == 3));
                mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_plannings_surveillant_vehicle), true, roundFiler == 4));

                break;
            case 23: // report history
                int objectFilter = -1;
                int surveillantFilter = -1;
                // Two independent groups share one list. objectFilter 1 or 2 checks items 1 or 2,
                // and surveillantFilter 1 or 2 checks items 3 or 4, so two entries can be checked
                // at once.
                if (baseFragment.getType() == 23) {
                    objectFilter = ((ReportHistoryFragment)baseFragment).getObjectFilter();
                    surveillantFilter = ((ReportHistoryFragment)baseFragment).getSurveillantFilter();
                }
                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_all_from_location), true, objectFilter == 1));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_only_from_object), true, objectFilter == 2));

                mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_all_guards), true, surveillantFilter == 1));
                mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_only_own), true, surveillantFilter == 2));
                break;
            case 3: // round object
                mRightDrawerItems = new ArrayList<DrawerItem>();
                com.fenvelio.sintom.dao.Object selectedObject;
                boolean mapIsObjectBased = true;
                if (baseFragment instanceof ObjectDetailFragment) {
                    ObjectDetailFragment objectDetailFragment = (ObjectDetailFragment) baseFragment;
                    selectedObject = objectDetailFragment.getCurrentObject();
                    // Most items are disabled when the selected object has status 0
                    if (selectedObject != null && selectedObject.getStatus() == 0) {
                        mapIsObjectBased = false;
                    }
                }

                // Any round id of 0 or more counts as running, because -1 means no round.
                boolean running = getRepository().getCurrentRoundId() > -1;
                // Writing a report needs both a running round and an object whose status is not 0.
                mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_document, getString(R.string.drawer_object_detail_report), running && mapIsObjectBased));
                if (getConfig().getUserReportHistoryEnabled() > 0) {
                    mRightDrawerItems.add(new DrawerItem(12, R.drawable.ic_action_document, getString(R.string.drawer_object_detail_report_history)));
                }
                if (getConfig().getSupervisor() == 1) {
                    mRightDrawerItems.add(new DrawerItem(11, R.drawable.ic_action_plus, getString(R.string.drawer_object_detail_alarm_followup), mapIsObjectBased));
                }
                if (getConfig().getKeydataEnabled() == 1) {
                    mRightDrawerItems.add(new DrawerItem(1, R.drawable.device_access_accounts10, getString(R.string.drawer_object_detail_keydata), mapIsObjectBased));
                }
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_dialog, getString(R.string.drawer_object_detail_comment), mapIsObjectBased));
                mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_like, getString(R.string.drawer_object_detail_gps_notification), mapIsObjectBased && running));
                mRightDrawerItems.add(new DrawerItem(5, R.drawable.ic_action_navigate, getString(R.string.drawer_object_detail_navigate), mapIsObjectBased));
                mRightDrawerItems.add(new DrawerItem(6, R.drawable.ic_action_globe, getString(R.string.drawer_object_detail_objects_on_map), mapIsObjectBased));
                // The relation and location filters stay enabled whatever the object status.
                mRightDrawerItems.add(new DrawerItem(8, R.drawable.ic_action_filter, getString(R.string.drawer_object_detail_objects_of_relation)));
                mRightDrawerItems.add(new DrawerItem(9, R.drawable.ic_action_filter, getString(R.string.drawer_object_detail_objects_of_location)));
                break;
            case 19: // messages
                // The message filter values are offset by one from the item ids. Filter 0 checks
                // item 1 and filter 1 checks item 2.
                int messageFilter = -1;
                if (baseFragment.getType() == 19) {
                    messageFilter = ((MessageFragment)baseFragment).getMessageFilter();
                }
                // Both counts use the current weekday and the minutes of the day, so the numbers
                // in the labels are fixed at the moment the drawer is built.
                int currentMessages = getRepository().countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                int allMessages = getRepository().countAllMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getString(R.string.drawer_message_open_messages, currentMessages), true, messageFilter == 0));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getString(R.string.drawer_message_all_messages, allMessages), true, messageFilter == 1));
                break;
            case 8:
            case 12: // active round
                mRightDrawerItems = new ArrayList<DrawerItem>();

                // Case 8 shares this list but never reads a filter, so with type 8 no entry is
                // checked.
                int currentRoundFilter = -1;
                if (baseFragment.getType() == 12) {
                    currentRoundFilter = ((ActiveRoundFragment)baseFragment).getFilter();
                }

                boolean isPlanningRound = false;
                CurrentRound round = getRepository().getCurrentRound();

                if (round != null) {
                    // A planned round id above 0 marks a planning round. Items 1, 2, 3, 4 and 8
                    // exist only then, and item 7 is always present.
                    isPlanningRound = round.getPlannedRoundId() > 0;
                }
                mRightDrawerItems = new ArrayList<DrawerItem>();
                if (isPlanningRound) {
                    // Filter values 0, 1, 2, 3 and 4 check items 1, 2, 3, 7 and 8 respectively.
                    mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_all_planned_objects), true, currentRoundFilter == 0));
                    mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_planned_objects_to_scan), true, currentRoundFilter == 1));
                    mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_planned_objects_scanned), true, currentRoundFilter == 2));
                }
                mRightDrawerItems.add(new DrawerItem(7, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_all_objects_scanned), true, currentRoundFilter == 3));
                if (isPlanningRound) {
                    mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_location, getResources().getString(R.string.active_round_filter_map)));
                    mRightDrawerItems.add(new DrawerItem(8, R.drawable.ic_action_document, getResources().getString(R.string.active_round_filter_contract_notes), true, currentRoundFilter == 4));
                }
                if (getRepository().getCurrentRoundTypeHasDRShiftReport()) {
                    mRightDrawerItems.add(new DrawerItem(5, R.drawable.imageres_148, getResources().getString(R.string.active_round_filter_shift_report)));
                }
                Setting noEndRound;
                // The end-round item is left out only when shifts are enabled for the user, a
                // current shift exists and the setting's value is exactly "1". In every other case
                // it is added.
                if (getConfig().getUserShiftEnabled() > 0 && getRepository().getCurrentShiftGuid() != null && (noEndRound = getRepository().getSetting("SETTING_SHIFT_NO_END_ROUND")) != null && noEndRound.getValue().equals("1")) {

                } else {
                    mRightDrawerItems.add(new DrawerItem(6, R.drawable.ronde_stop, getResources().getString(R.string.ronde_end)));
                }

                break;
            case 4: // map
                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_location, getString(R.string.drawer_map_center_object)));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_navigate, getString(R.string.drawer_map_navigate)));
                break;
        }
		
		if (mRightDrawerItems != null) {
			// The model has to be loaded before the adapter and listener are attached, because
			// both read item ids from it.
			DrawerModel.LoadModel(mRightDrawerItems);

			mRightDrawerList.setAdapter(new DrawerItemAdapter(this, R.layout.drawer_list_row, DrawerModel.getIdList()));
			mRightDrawerList.setOnItemClickListener(new RightDrawerItemClickListener());
			mRightDrawerList.invalidateViews();

			// Drawers are unlocked only here, after a list has been loaded.
			unlockDrawers();
		}
		// This runs whenever the method gets past the fragment check, even if no list was built.
		updateDrawerMenuButtonState();
	}

    /**
     * Checks if this build is debuggable.
     * @return true: is debuggable, false: is a release build
     */
    private boolean isDebuggable() {
        // This tests a single bit of the application flags, so other flags set at the same time do
        // not affect the result.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

}
