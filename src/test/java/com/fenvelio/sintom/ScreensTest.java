/*
 * Logs a new guard in through Session and waits out the first sync, then builds each listed
 * activity from an intent that carries the path of a cached object image. Each activity is taken
 * through Robolectric's setup, and the test asserts that it has a content view. Each activity is
 * built anew for its turn, from one intent form shared by all of them.
 */
package com.fenvelio.sintom;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenvelio.sintom.activities.BadgeActivity;
import com.fenvelio.sintom.activities.CaptureBarcodeActivity;
import com.fenvelio.sintom.activities.HelpActivity;
import com.fenvelio.sintom.activities.ImageViewActivity;
import com.fenvelio.sintom.activities.LockActivity;
import com.fenvelio.sintom.activities.LoginActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.activities.MessageActivity;
import com.fenvelio.sintom.activities.PasswordChangeActivity;
import com.fenvelio.sintom.activities.PincodeChangeActivity;
import com.fenvelio.sintom.activities.ReportImageViewActivity;
import com.fenvelio.sintom.tools.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every activity opens with its layout and resources, for a new user after the first login. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyActivityOpens() {
        // loggedIn returns only after the first sync has stored its time and no sync is running,
        // so the activities open against a filled cache.
        Session session = new Session().loggedIn();
        // an object image that the first sync downloaded and stored encrypted
        String image = Helper.imagePath(session.app, "sintomcache/objects/") + "object_1.png";
        Class<?>[] screens = {MainActivity.class, LoginActivity.class, LockActivity.class, MessageActivity.class,
                BadgeActivity.class, HelpActivity.class, PasswordChangeActivity.class, PincodeChangeActivity.class,
                CaptureBarcodeActivity.class, ImageViewActivity.class, ReportImageViewActivity.class};
        for (Class<?> screen : screens) {
            // Every activity gets the same "image" extra, so the image viewers in the list have a
            // stored file to open.
            Intent intent = new Intent(session.app, screen).putExtra("image", image);
            // asSubclass throws ClassCastException for a list entry that is not an Activity; setup
            // runs create through resume, so a layout that fails to inflate fails here.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            View content = activity.findViewById(android.R.id.content);
            // The simple class name is the failure message, so a failing run names the activity
            // that has no content.
            assertNotNull(screen.getSimpleName(), content);
        }
    }
}
