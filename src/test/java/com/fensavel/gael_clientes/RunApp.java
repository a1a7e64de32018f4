package com.fensavel.gael_clientes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run command (see README): the app in its host, against a dispatch server (the stand-in) already
 * running. Prints what a person would see: connection and login state, and each notification posted.
 * Not one of the tests: run it by name, mvn test -Dtest=RunApp [-Drun.seconds=120].
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        AppHost host = new AppHost();
        host.start();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> shown = new HashSet<>();
        String lastState = "";
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 120L);
        while (System.currentTimeMillis() < end) {
            host.pump();
            String state = (CliSrv.connected ? "connected" : "not connected") + ", "
                    + (CliSrv.loggedIn ? "logged in as " + CliSrv.getClientId() : "not logged in");
            if (!state.equals(lastState)) {
                System.out.println("[app] " + state);
                lastState = state;
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                String text = n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
                if (shown.add(n.when + text)) {
                    System.out.println("[notification] " + text);
                }
            }
            AppHost.sleep(300L);
        }
        host.stop();
    }
}
