package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void guardLogsInAndReachesTheApp() {
        Session session = new Session().loggedIn();
        assertTrue(session.repository().isLoggedIn());
        assertEquals(1, session.server.received("gettoken").size());
    }
}
