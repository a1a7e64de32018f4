package com.fensavel.gael_clientes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dispatch.DispatchServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app in its host, against the dispatch-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String CLIENT_ID = "CAFE0001";
    final AppHost host = new AppHost();
    final List<String> broadcasts = new CopyOnWriteArrayList<>();
    DispatchServer server;
    CliSrv service;

    @Before
    public void startServer() throws IOException {
        server = new DispatchServer().start();
    }

    @After
    public void stopAll() {
        host.stop();
        server.stop();
    }

    /** Starts the app with a client id stored, as a verified app has it, and waits for the login. */
    void startLoggedIn() {
        server.clientIds.add(CLIENT_ID);
        storeClientId(CLIENT_ID);
        start();
        waitFor("login", () -> CliSrv.loggedIn);
    }

    void start() {
        service = host.start();
        waitFor("connection", () -> CliSrv.connected && server.connections > 0);
    }

    void checkAddress(String street, String number) {
        CliSrv.sendRequestOrder("Centro", street, number, "2B", "1155551234");
        waitFor("address check", () -> CliSrv.resultCode != 255);
    }

    DispatchServer.Order placeOrder() {
        checkAddress("SAN MARTIN", "120");
        CliSrv.sendOrderDetail("", "5000");
        waitFor("order", () -> CliSrv.dispatchState == 1);
        return server.orders().get(server.orders().size() - 1);
    }

    /** Makes the command on the wire ten seconds old, as if unanswered that long. */
    static void ageFirstSlot() throws Exception {
        Object slot = CliSrv.slots[0];
        Field time = slot.getClass().getDeclaredField("time");
        time.setAccessible(true);
        time.setLong(slot, 1L);
    }

    void storeClientId(String id) {
        host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).edit()
                .putString(CodecUtils.encodeText("ID"), CodecUtils.encodeText(id)).commit();
    }

    void waitFor(String what, BooleanSupplier condition) {
        host.waitFor(what, condition);
    }

    /** Waits for the n-th line (1-based) the server got with this command and sub-command. */
    String waitForLine(String command, String sub, int n) {
        waitFor(command + "," + sub, () -> server.got(command, sub).size() >= n);
        return server.got(command, sub).get(n - 1);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** The posted notification with this title, or null. */
    Notification notification(String title) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The activity a notification's content intent opens. */
    static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
