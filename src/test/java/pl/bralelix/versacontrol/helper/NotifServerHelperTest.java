package pl.bralelix.versacontrol.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.bralelix.versacontrol.NotifStandIns.CODE;
import static pl.bralelix.versacontrol.NotifStandIns.MAC;
import static pl.bralelix.versacontrol.NotifStandIns.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.NotifStandIns;

@RunWith(RobolectricTestRunner.class)
public class NotifServerHelperTest {
    private NotifStandIns standIns;
    /**
     * One worker thread is enough, since each lookup is awaited before the next is submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        standIns = new NotifStandIns();
    }

    @After
    public void tearDown() throws Exception {
        background.shutdown();
        standIns.close();
    }

    @Test
    public void centralAddressFromServer() throws Exception {
        NotifServerHelper_ helper = NotifServerHelper_.getInstance_(app());
        // get() waits for the lookup and rethrows any failure wrapped in ExecutionException,
        // failing the test.
        assertEquals("127.0.0.2", background.submit(
                () -> helper.getCentralAddress(MAC, CODE, Config.NOTIFICATIONS_SERVER_ADDRESS)).get());
        assertNull(background.submit(
                () -> helper.getCentralAddress(MAC, "FEDCBA9876543210", Config.NOTIFICATIONS_SERVER_ADDRESS)).get());
    }
}
