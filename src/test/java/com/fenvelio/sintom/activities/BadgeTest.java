/*
 * Logs in as a supervisor, opens the badge screen from the options menu, and checks that its
 * labels and both pictures match the data the session's server holds for that user. It then
 * presses the call button and reads the intent the activity started. The text and assertPicture
 * helpers read views of the opened BadgeActivity.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Badge: the user, company and location from the server with their pictures; its call button dials the location. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

    @Test
    public void badgeShowsUserCompanyAndLocationAndCallsTheLocation() throws Exception {
        // This account is the one whose company, location and picture the expected values below
        // belong to.
        Session session = new Session().loggedIn("leidinggevende1", "Chef456!");
        session.menu(R.id.action_badge);
        BadgeActivity badge = session.open(BadgeActivity.class).get();

        assertEquals("Lotte Leidinggevende", text(badge, R.id.badge_title));
        assertEquals("Winkelcentrum De Poort", text(badge, R.id.badge_lblCompanyValue));
        assertEquals("De Poort hoofdgebouw", text(badge, R.id.badge_lblLocationNameValue));
        // The address label may spread over more than one line; turning each run of whitespace
        // into one space lets a newline between street and city still match.
        assertEquals("Poortplein 12 3511AA Utrecht", text(badge, R.id.badge_lblLocationAddress).replaceAll("\\s+", " "));
        assertEquals("+31301234567", text(badge, R.id.badge_lblLocationPhone));
        assertPicture("user_leidinggevende1.png", badge.findViewById(R.id.image_badge));
        assertPicture("company.png", badge.findViewById(R.id.image_company));

        // getNextStartedActivity hands back the intents the activity started, in order, so the
        // call intent is read right after the click.
        badge.findViewById(R.id.badge_btn_call_location).performClick();
        Intent call = shadowOf(badge).getNextStartedActivity();
        // ACTION_CALL, not ACTION_DIAL: the button places the call directly, with the same number
        // the phone label shows.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31301234567", call.getDataString());
    }

    private static String text(BadgeActivity badge, int id) {
        return ((TextView) badge.findViewById(id)).getText().toString();
    }

    private static void assertPicture(String serverFile, ImageView view) throws Exception {
        // The expected picture is read from the server's file directory, relative to the working
        // directory the tests run in.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/files", serverFile));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Both images are decoded and compared with sameAs, which checks size, configuration and
        // every pixel; the file name is the failure message, so it tells which picture differs.
        assertTrue(serverFile, shown.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }
}
