/*
 * Login queues app info for upload. The test reads the first sendappinfo request the server got,
 * checks its phone number and API level, and checks that the sync queue is empty afterwards.
 */
package com.fenvelio.sintom.db;

import static org.junit.Assert.assertEquals;

import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload queue: the app info queued after login reaches the server and leaves the queue. */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

    @Test
    public void appInfoReachesTheServerAndLeavesTheQueue() {
        Session session = new Session().loggedIn();
        JSONObject appInfo = session.server.received("sendappinfo").get(0);
        assertEquals(Session.PHONE_NUMBER, appInfo.optString("phonenumber"));
        assertEquals(35, appInfo.optInt("android_api_version"));
        // A count of 0 shows that the item left the queue after the upload, not just that it was
        // sent.
        assertEquals(0, session.repository().getDatabase().getSyncQueueCount());
    }
}
