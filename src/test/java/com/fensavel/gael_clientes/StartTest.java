package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherStartsTheServiceWithItsConnectivityReceiver() {
        CliSrv service = host.start();
        assertTrue(CliSrv.serviceActive);
        assertEquals("TRUE", service.getPref("isStarted", "FALSE"));
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
    }
}
