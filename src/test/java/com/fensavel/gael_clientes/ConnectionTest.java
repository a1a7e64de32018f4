package com.fensavel.gael_clientes;

import static dispatch.DispatchServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import dispatch.DispatchServer;

import org.junit.Test;

/** Server notices, the command queue, connection upkeep. */
public class ConnectionTest extends HostTest {
    void send(String action) {
        host.app.startService(new Intent(host.app, CliSrv.class).setAction("com.fensavel.gael_clientes.servitaxi." + action));
        host.pump();
    }

    @Test
    public void assignedAndArrivingNoticesAreShownAndAnswered() {
        start();
        listen("act.mensaje");
        server.push("QN,7,N,SAN MARTIN 120,27");
        assertEquals("RN,7,N,OK", waitForLine("RN", "N", 1));
        Notification assigned = notification("M\u00f3vil asignado");
        assertEquals("El m\u00f3vil 27 fue asignado a SAN MARTIN 120", assigned.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Act_pedidos.class.getName(), opens(assigned));
        server.push("QN,8,D,SAN MARTIN 120,27");
        assertEquals("RN,8,D,OK", waitForLine("RN", "D", 1));
        Notification arriving = notification("El m\u00f3vil ya est\u00e1 llegando");
        assertEquals("El m\u00f3vil 27 est\u00e1 llegando a SAN MARTIN 120", arriving.extras.getString(Notification.EXTRA_TEXT));
        waitFor("act.mensaje twice", () -> broadcasts.size() == 2);
    }

    @Test
    public void pingsAreAnsweredAndARepeatedPushGetsTheLastAnswer() throws Exception {
        start();
        listen("act.mensaje");
        server.push("QK,1");
        waitForLine("RK", null, 1);
        server.push("QN,7,N,SAN MARTIN 120,27");
        server.push("QN,7,N,SAN MARTIN 120,27");
        assertEquals("RN,7,N,OK", waitForLine("RN", "N", 2));
        AppHost.sleep(300L);
        host.pump();
        assertEquals(1, broadcasts.size());
        server.push("QZ,4,A");
        assertEquals("RZ,4,A,OK", waitForLine("RZ", "A", 1));
    }

    @Test
    public void commandsAreNumberedSentOneAtATimeAndResentUntilAnswered() throws Exception {
        startLoggedIn();
        server.silent = true;
        CliSrv.requestPaStatus();
        CliSrv.requestTripInfo(5L);
        String first = waitForLine("QZ", "PA", 1);
        AppHost.sleep(1000L);
        assertTrue(server.got("QC", "I").isEmpty());
        ageFirstSlot();
        assertEquals(first, waitForLine("QZ", "PA", 2));
        server.silent = false;
        ageFirstSlot();
        waitFor("reply", () -> CliSrv.paStatus == 0);
        String second = waitForLine("QC", "I", 1);
        assertEquals(Integer.parseInt(field(first, 1)) + 1, Integer.parseInt(field(second, 1)));
        AppHost.sleep(500L);
        assertEquals(3, server.got("QZ", "PA").size());
    }

    @Test
    public void aNewSearchReplacesAnUnansweredOne() {
        startLoggedIn();
        server.silent = true;
        CliSrv.sendSearch("SAN");
        waitForLine("QD", "S", 1);
        long sent = System.currentTimeMillis();
        CliSrv.sendSearch("COLON");
        assertEquals("COLON", field(waitForLine("QD", "S", 2), 3));
        assertTrue(System.currentTimeMillis() - sent < 5000L);
    }

    @Test
    public void aClosedConnectionIsRetriedOnTheNextHost() {
        start();
        assertEquals(1, CliSrv.hostIndex);
        server.dropClient();
        waitFor("reconnection", () -> server.connections == 2 && CliSrv.connected);
        assertEquals(2, CliSrv.hostIndex);
    }

    @Test
    public void aRefusedConnectionBacksOffAndRetries() throws Exception {
        server.stop();
        service = host.start();
        waitFor("back-off", () -> "2000".equals(service.getPref("retryInterval", "")));
        server = new DispatchServer().start();
        waitFor("connection", () -> CliSrv.connected && server.connections == 1);
    }

    @Test
    public void reconnectConnectivityAndKeepAliveReconnectAnIdleClient() throws Exception {
        start();
        String[] ways = {"RECONNECT", "CONNECTIVITY", "KEEP_ALIVE"};
        for (int i = 0; i < ways.length; i++) {
            server.push("QZ," + i + ",A");
            waitForLine("RZ", "A", i + 1);
            server.dropClient();
            waitFor("disconnection", () -> !CliSrv.connected);
            AppHost.sleep(2500L);
            assertEquals(i + 1, server.connections);
            if (ways[i].equals("CONNECTIVITY")) {
                host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            } else {
                send(ways[i]);
            }
            int n = i + 2;
            waitFor(ways[i], () -> server.connections == n && CliSrv.connected);
        }
    }

    @Test
    public void aConnectionLostWhileVerifyingIsReconnectedWhenTheVerificationRunsOut() {
        start();
        server.push("QZ,1,A");
        waitForLine("RZ", "A", 1);
        server.dropClient();
        waitFor("disconnection", () -> !CliSrv.connected);
        CliSrv.verifStartTime = 1L;
        waitFor("reconnection", () -> server.connections == 2 && CliSrv.connected);
    }

    @Test
    public void monitorReconnectsAfterSilenceAndIdlesAfterThirtyMinutes() {
        start();
        service.lastIoTime = 1L;
        waitFor("reconnection", () -> server.connections == 2 && CliSrv.connected);
        CliSrv.lastActionTime = 0L;
        waitFor("verification state", () -> CliSrv.verifPending);
    }

    @Test
    public void stopEndsConnectionReceiverAndNotifications() {
        start();
        CliSrv.notifyGeneral(host.app, "Aviso", "Hola", "");
        host.pump();
        assertNotNull(notification("Aviso"));
        send("STOP");
        assertFalse(CliSrv.serviceActive);
        assertNull(notification("Aviso"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
        waitFor("disconnection", () -> !CliSrv.connected);
    }

    @Test
    public void statusClientIdForegroundAndAddressIntents() {
        startLoggedIn();
        CliSrv.setClientId("CAFE0002");
        send("SAVE_STATUS");
        CliSrv.setClientId("");
        send("RESTORE_STATUS");
        assertEquals("CAFE0002", CliSrv.getClientId());
        CliSrv.startForegroundSvc(host.app);
        host.pump();
        Notification fg = notification("Ten\u00e9s pedidos vigentes");
        assertEquals("Ver pedidos", fg.actions[0].title.toString());
        assertEquals(Act_pedidos.class.getName(),
                shadowOf(fg.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(fg, shadowOf(service).getLastForegroundNotification());
        send("STOPSVC");
        assertTrue(shadowOf(service).isForegroundStopped());
        CliSrv.originCode = "101-120";
        CliSrv.destStreet = "SAN MARTIN";
        send("CLEAR_ADDRESS");
        assertEquals("", CliSrv.originCode + CliSrv.destStreet);
    }
}
