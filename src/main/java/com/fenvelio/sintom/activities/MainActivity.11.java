package com.fenvelio.sintom.activities;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.AppUpdate;
import com.fenvelio.sintom.fragments.ActiveRoundFragment;
import com.fenvelio.sintom.fragments.ChooseRoundFragment;
import com.fenvelio.sintom.fragments.DashboardFragment;
import com.fenvelio.sintom.fragments.MapFragment;
import com.fenvelio.sintom.fragments.MessageFragment;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.fragments.ReportHistoryFragment;
import com.fenvelio.sintom.fragments.SintomFragment;
import com.fenvelio.sintom.fragments.StatusFragment;
import com.fenvelio.sintom.tools.DrawerItem;
import com.fenvelio.sintom.tools.DrawerModel;

// ----------------------------------------------------------------------------------------------------

public class MainActivity extends FragmentActivity {

	/**
	 * A drawer pick is held in these three fields and applied only once the drawer has closed; -1
	 * in any of the three means nothing is pending.
	 */
	private int mDrawerClickId;
	private long mDrawerClickPosition;
	private View mDrawerClickView;
	
	/**
	 * Chooses between alive-notification button states 2 and 1 when message 8 arrives; message 7
	 * clears it.
	 */
	boolean mIntervalOk = false; // Used for alive notification
	
	// ----------------------------------------------------------------------------------------------------
	
	private class SintomDrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            updateDrawerMenuButtonState();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            updateDrawerMenuButtonState();
            SintomFragment frag = getCurrentFragmentType();
            // All three pending values must be set. Otherwise a close without a pick does nothing,
            // and the pending state is left as it is.
            if (
                (frag != null) && (mDrawerClickView != null) && (mDrawerClickId != -1) && (mDrawerClickPosition != -1)
            ) {
                // Run the option picked in the drawer against the fragment currently shown
                int type = frag.getType();
                // A fragment type not listed here gets no action, but the pending pick is still
                // cleared below.
                switch (type) {
                    case 1: { // dashboard
                        selectDashboardOption((DashboardFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 3: { // object detail
                        selectObjectDetailOption((ObjectDetailFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 10: { // choose round
                        selectChooseRoundOption((ChooseRoundFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 12: { // active round
                        selectActiveRoundOption((ActiveRoundFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 4: { // map
                        selectMapOption((MapFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 23: { // report history
                        selectReportHistoryOption((ReportHistoryFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 8: { // status
                    	selectStatusOption((StatusFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 19: { // message
                        selectMessageOption((MessageFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                }
                // Clearing here makes sure one pick runs once, so a later open and close does not
                // replay it.
                mDrawerClickView = null;
                mDrawerClickId = -1;
                mDrawerClickPosition = -1;
            }
        }

        @Override
        public void onDrawerStateChanged(int i) {
        }
    }
	
	// ----------------------------------------------------------------------------------------------------
	
	private class RightDrawerItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * By the listener contract, the third argument is the row position and the fourth is the
         * row id, so the lookup uses the row id cast to int.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int id, long position) {
            DrawerItem item = DrawerModel.getById((int)position);
            // Unknown or disabled items are ignored and do not reset the auto-lock timer.
            if ((item != null) && (item.enabled)) {
                selectRightDrawerListItem(parent, view, id, position);
                resetAutoLock();
            }
        }
    }
	
	// ----------------------------------------------------------------------------------------------------
	
	// Handler dispatching UI messages by their code
	
	class IncommingHandler extends Handler {

		/**
		 * Messages are handled on the thread of the given looper. The toasts and fragment work
		 * below need the main looper.
		 */
		public IncommingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
                case 24: {
                    checkLocationPermission();
                    break;
                }
                case 21: {
                    broadcastCurrentLocation();
                    break;
                }
                // arg1 of 0 means unplugged; any other value means plugged.
                case 9: { // headset plugged or unplugged
                    Toast
                        .makeText(
                            getApplicationContext(),
                            getString(
                                R.string.main_activity_headset_state,
                                getApplicationContext().getString(msg.arg1 == 0 ? R.string.main_activity_headset_state_unplugged : R.string.main_activity_headset_state_plugged)
                            ),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    ;
                    break;
                }
                case 25: {
                    autoLock();
                    break;
                }
                case 27: {
                    logout(false, true, true, false, true);
                    break;
                }
                case 10: {
                    // arg1 carries the round id and arg2 the round type id.
                    getRepository().setCurrentRoundId(msg.arg1);
                    getRepository().setCurrentRoundTypeId(msg.arg2);
                    break;
                }
                case 20: {
                    UpdateMessageBadge(msg.arg1, msg.arg2);
                    break;
                }
                case 16: {
                    // Only arg2 is read for this message.
                    ServersideRoundStop(msg.arg2);
                    break;
                }
                case 13: {
                    // obj must be an AppUpdate, or the cast throws. Message 18 passes the same
                    // payload with the extra flag set.
                    AppUpdateFound((AppUpdate)msg.obj);
                    break;
                }
                case 18: {
                    AppUpdateFound((AppUpdate)msg.obj, true);
                    break;
                }
                case 19: {
                	// obj must be a Boolean.
                	getRepository().SyncPlanning((Boolean)msg.obj);
                    break;
                }
                case 8: {
                	setAliveNotificationButtonEnabled(mIntervalOk ? 2 : 1);
                	break;
                }
                case 7: {
                	mIntervalOk = false;
                	setAliveNotificationButtonEnabled(1);
                	break;
                }
                case 14: {
                	setAliveNotificationButtonEnabled(0);
                	break;
                }
                case 29: {
                	doFirstSync(-1);
                	break;
                }
                case 31: {
                	// The request code travels as an extra because the result callback reads it
                	// back from the returned data.
                	launchActivityForResult.launch(new Intent(getApplicationContext(), MessageActivity.class).putExtra("requestCode", 116));
                	break;
                }
                // Unknown codes fall through to the default Handler behaviour.
                default: {
					super.handleMessage(msg);
					break;
                }
            }
		}
		  
	}
	
	// ----------------------------------------------------------------------------------------------------

	public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Only results whose data carries a requestCode extra are handled. A result
					// with no data, such as a plain cancel, is dropped, so the 0 default is never
					// used.
					Intent data = result.getData();
					if ((data == null) || (!data.hasExtra("requestCode"))) return;
					processActivityResult(data.getIntExtra("requestCode", 0), result.getResultCode(), data);
				}
			});

	// ----------------------------------------------------------------------------------------------------

}
