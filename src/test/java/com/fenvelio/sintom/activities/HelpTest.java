/*
 * Opens the help screen from the options menu as a supervisor, checks its title, and checks that a
 * tap on its layout finishes the activity.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help: the help screen opens from the menu and closes with a tap. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpOpensFromTheMenu() {
        Session session = new Session().loggedIn("leidinggevende1", "Chef456!");
        session.menu(R.id.action_help);
        HelpActivity help = session.open(HelpActivity.class).get();
        assertEquals(help.getString(R.string.help_activity_title), ((TextView) help.findViewById(R.id.help_title)).getText().toString());
        // A tap anywhere on the root layout closes the screen, so isFinishing is true right
        // afterwards.
        help.findViewById(R.id.help_layout).performClick();
        assertTrue(help.isFinishing());
    }
}
