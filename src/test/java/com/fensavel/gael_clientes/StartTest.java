package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends HostTest {
    @Test
    public void launcherStartsTheServiceWithItsConnectivityReceiver() {
        CliSrv service = host.start();
        assertTrue(CliSrv.serviceActive);
        assertEquals("TRUE", service.getPref("isStarted", "FALSE"));
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
    }
}
