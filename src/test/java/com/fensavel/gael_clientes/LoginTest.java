package com.fensavel.gael_clientes;

import static dispatch.DispatchServer.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Start and log in, phone verification. */
public class LoginTest extends HostTest {
    @Test
    public void storedIdLogsInAndAppliesTheServersSettings() {
        CliSrv.mapLegend = "";
        startLoggedIn();
        waitFor("settings", () -> !CliSrv.mapLegend.isEmpty()); // set after the login flag, near the end of the settings
        assertEquals(CLIENT_ID, field(server.got("QL", null).get(0), 2));
        assertEquals("A1+0*V35", field(server.got("QL", null).get(0), 3));
        SharedPreferences prefs = host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        assertEquals(server.defaultLat, prefs.getString("str_Def_Lat", ""));
        assertEquals(Float.parseFloat(server.defaultLat), CliSrv.getDefaultLatitude(host.app), 0f);
        assertEquals(Float.parseFloat(server.defaultLng), CliSrv.getDefaultLongitude(host.app), 0f);
        assertArrayEquals(server.osmServers.split("\\|"), CliSrv.getOsmServers(host.app));
        assertEquals(server.defaultZoom, CliSrv.defaultZoom);
        assertTrue(CliSrv.chatEnabled);
        assertFalse(CliSrv.ticketEnabled);
        assertEquals("Con cambio", CliSrv.cambioLabel);
        assertEquals("Mov\u00e9 el mapa hasta tu puerta", CliSrv.mapLegend);
    }

    @Test
    public void unknownIdIsForgotten() {
        storeClientId("BAD00000");
        start();
        waitForLine("QL", null, 1);
        waitFor("BADID", () -> service.getPref("ID", "?").isEmpty()); // stored after the id is cleared
        assertEquals("", CliSrv.getClientId());
        assertFalse(CliSrv.loggedIn);
    }

    @Test
    public void anOldVersionKeepsTheUpdateAddress() {
        server.minVersion = 2;
        server.clientIds.add(CLIENT_ID);
        storeClientId(CLIENT_ID);
        start();
        waitFor("update", () -> server.updateUrl.equals(CliSrv.updateUrl));
        assertFalse(CliSrv.loggedIn);
    }

    @Test
    public void verifiedPhoneGetsAClientIdAndLogsIn() {
        start();
        CliSrv.saveVerification("1155551234", true);
        assertEquals("_1155551234", field(waitForLine("QR", "R", 1), 3));
        assertEquals("1", field(server.got("QR", "R").get(0), 5));
        waitFor("SMS retriever's answer", () -> ShadowLog.getLogsForTag("CliSrv").stream()
                .anyMatch(l -> l.msg.equals("Failed to start retriever")));
        CliSrv.sendVerifRequest(server.codeFor("1155551234"));
        waitFor("login", () -> CliSrv.loggedIn);
        assertTrue(server.clientIds.contains(CliSrv.getClientId()));
        assertEquals(CliSrv.getClientId(), field(server.got("QL", null).get(0), 2));
        assertEquals(CliSrv.getClientId(), service.getPref("ID", ""));
    }

    @Test
    public void wrongCodeAndRefusedNumberAreReported() {
        start();
        CliSrv.saveVerification("1155551234", false);
        waitForLine("QR", "R", 1);
        CliSrv.sendVerifRequest("x");
        waitFor("BAD", () -> CliSrv.verifState == 3);
        CliSrv.verifDetail = "";
        CliSrv.saveVerification("12", false);
        waitFor("refusal", () -> !CliSrv.verifDetail.isEmpty());
        assertEquals("BADNUM", CliSrv.verifResult);
        assertEquals("N\u00famero de tel\u00e9fono inv\u00e1lido: 12", CliSrv.verifDetail);
        assertEquals(0L, host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getLong("ultVerif", -1L));
    }

    @Test
    public void oneVerificationRequestEveryFiveMinutes() {
        start();
        assertTrue(CliSrv.isVerifAllowed(host.app));
        CliSrv.saveVerification("1155551234", false);
        SharedPreferences prefs = host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        long sent = prefs.getLong("ultVerif", 0L);
        prefs.edit().putLong("ultVerif", sent - 60000L).commit();
        assertFalse(CliSrv.isVerifAllowed(host.app));
        assertEquals(60L, CliSrv.lastVerifAge(host.app), 1L);
        prefs.edit().putLong("ultVerif", sent - 301000L).commit();
        assertTrue(CliSrv.isVerifAllowed(host.app));
    }

    @Test
    public void pushedVerificationStoresTheId() {
        start();
        listen("act.verif2.ok");
        server.clientIds.add("CAFE0042");
        server.push("QR,9,V,OK,CAFE0042");
        assertEquals("RR,9,V,OK", waitForLine("RR", "V", 1));
        assertEquals("CAFE0042", CliSrv.getClientId());
        assertEquals("CAFE0042", service.getPref("ID", ""));
        waitFor("broadcast", () -> broadcasts.contains("act.verif2.ok"));
        waitFor("login", () -> CliSrv.loggedIn);
    }
}
