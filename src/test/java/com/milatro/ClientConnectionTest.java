package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.stub.Tokens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientConnectionTest {

    @Test
    public void connectsWithTokenAndFillsUser() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.connect("conn-alice", app);
        assertTrue(client.isConnected());
        assertEquals("conn-alice", client.getUserId());
        assertEquals(StandIns.SETTINGS.apiKeys.getJSONObject(0).getInt("projectId"), client.getProjectId());
        StandIns.close(client);
    }
}
