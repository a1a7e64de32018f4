package com.fensavel.gael_clientes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part: starts Act_princ and hands CliSrv every intent the app sends itself. */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<CliSrv> controller;
    CliSrv service;
    private int startId = 1;

    CliSrv start() {
        Robolectric.buildActivity(Act_princ.class).setup();
        controller = Robolectric.buildService(CliSrv.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, startId);
        service = controller.get();
        return service;
    }

    /** Runs the main looper and delivers the intents started since the last call. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(next).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000L;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50L);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void stop() {
        if (controller != null) {
            controller.destroy();
        }
        sleep(2100L); // the retry that the closed connection scheduled, at most 2 s away, runs out here

        CliSrv.slots = null;
        CliSrv.setClientId("");
        CliSrv.loggedIn = false;
        CliSrv.lastOrdersRequestTime = 0L;
        CliSrv.lastDpTime = 0L;
        CliSrv.dpStatus = 0;
        CliSrv.trackingState = 0;
        CliSrv.lastCalifTime = 0L;
    }
}
