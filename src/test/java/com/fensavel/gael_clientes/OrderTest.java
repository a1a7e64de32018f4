package com.fensavel.gael_clientes;

import static dispatch.DispatchServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import dispatch.DispatchServer;

import helpers.Route;
import helpers.SearchResult;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;

/** The calls the screens make to order a taxi. */
public class OrderTest extends HostTest {
    @Test
    public void addressCheckFillsTheOrderFieldsAndKeepsTheDialogSettings() {
        startLoggedIn();
        checkAddress("san martin", "120");
        assertEquals(1, CliSrv.resultCode);
        String line = server.got("QD", "V").get(0);
        assertEquals("Centro|san martin|120|2B|1155551234|-1", String.join("|", field(line, 3), field(line, 4),
                field(line, 5), field(line, 6), field(line, 7), field(line, 8)));
        assertEquals("101-120|SAN MARTIN 120|Centro|101|120|2B|1|1155551234|SAN MARTIN", String.join("|",
                CliSrv.originCode, CliSrv.originAddress, CliSrv.destAddress, CliSrv.destCode, CliSrv.destAlt,
                CliSrv.destExtra, CliSrv.originExtra, CliSrv.destRef, CliSrv.destStreet));
        assertEquals("Barrio Centro", CliSrv.detailText);
        assertTrue(CliSrv.addressDialog.rmEnabled && CliSrv.addressDialog.direstEnabled);
        assertEquals("Entre calles", CliSrv.addressDialog.direst);
        host.stop();
        CliSrv.addressDialog = null;
        host.start();
        assertEquals("Entre calles", CliSrv.addressDialog.direst);
        assertEquals(0, CliSrv.addressDialog.textEdit);
    }

    @Test
    public void addressCheckErrors() {
        startLoggedIn();
        CliSrv.sendOrderRegistration("Centro", "SAN MARTINEZ", "120", "1155551234");
        waitFor("suggestions", () -> CliSrv.resultCode == 3);
        assertEquals(2, CliSrv.historyErrList.size());
        CliSrv.HistoryEntry suggestion = CliSrv.historyErrList.get(0);
        assertEquals("SAN MARTIN|101|120|Centro|Centro", String.join("|", suggestion.dir, suggestion.cod, suggestion.alt,
                suggestion.esq, suggestion.extra));
        CliSrv.sendOrderUpdate("Centro", "SAN JUAN", "", "", "");
        waitFor("bad number", () -> CliSrv.resultCode == 4 && !CliSrv.badDetail.isEmpty()); // the code is set first
        assertEquals("ALTURA", CliSrv.badCode);
        assertEquals("La altura debe ser un n\u00famero hasta 3000", CliSrv.badDetail);
        CliSrv.lockedReason = "";
        checkAddress("BELGRANO", "100");
        waitFor("reason", () -> !CliSrv.lockedReason.isEmpty());
        assertEquals(5, CliSrv.resultCode);
        assertEquals("Cortada por obras", CliSrv.lockedReason);
    }

    @Test
    public void streetSearchListsTheMatchingStreets() {
        startLoggedIn();
        CliSrv.sendSearch("San");
        waitFor("search", () -> CliSrv.resultCode2 != 255);
        assertEquals(1, CliSrv.resultCode2);
        assertEquals(2, CliSrv.searchResults.size());
        SearchResult second = (SearchResult) CliSrv.searchResults.get(1);
        assertEquals("SAN JUAN|102|true|Sur|3000", String.join("|", second.getName(), second.getCode(),
                String.valueOf(second.isEnabled()), second.getDetail(), second.getExtra()));
        CliSrv.sendSearch("Rivadavia");
        waitFor("search", () -> CliSrv.resultCode2 != 255);
        assertEquals(2, CliSrv.resultCode2);
    }

    @Test
    public void orderWithRouteRaisesTheOrdersNotification() throws Exception {
        startLoggedIn();
        Route route = new Route();
        route.points.add(new Route.Point());
        route.points.get(0).lat = -34.6;
        route.startAddress = "SAN MARTIN 120";
        CliSrv.routes = new ArrayList<>();
        CliSrv.routes.add(route);
        CliSrv.distance = 2300L;
        CliSrv.remarks = "Timbre roto";
        DispatchServer.Order order = placeOrder();
        JSONObject p = new JSONObject(order.route).getJSONObject("p");
        assertEquals(2300L, p.getLong("d"));
        assertEquals("-34.6", p.getJSONArray("a").getJSONObject(0).getString("lat"));
        assertEquals("SAN MARTIN 120", p.getString("sadr"));
        assertEquals("101-120", p.getString("oc"));
        assertEquals("Timbre roto", order.note);
        waitFor("orders notification", () -> notification("Ten\u00e9s pedidos vigentes") != null);
        assertEquals("Ver pedidos", notification("Ten\u00e9s pedidos vigentes").actions[0].title.toString());
        CliSrv.distance = -1L;
        CliSrv.remarks = "";
    }

    @Test
    public void orderOnAnUncheckedAddressIsRefused() {
        startLoggedIn();
        CliSrv.originCode = "999-1";
        CliSrv.sendOrderDetail("", "5000");
        waitFor("refusal", () -> CliSrv.dispatchState == 3);
        assertEquals("Direcci\u00f3n no verificada: 999-1", CliSrv.errorText);
        assertEquals("", field(server.got("QD", "D").get(0), 8));
    }

    @Test
    public void ordersListCancelAndPrune() {
        startLoggedIn();
        listen("act.pedidos.cambiado");
        DispatchServer.Order order = placeOrder();
        host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).edit().putString("chatlist", "4999," + order.id)
                .putString("chatstore_4999", "x").commit();
        CliSrv.requestOrders();
        waitFor("orders", () -> broadcasts.size() == 1);
        assertEquals(1, CliSrv.orderList.size());
        CliSrv.OrderInfo info = CliSrv.orderList.get(0);
        assertEquals(order.id + "|P" + order.id + "|SAN MARTIN 120|" + order.vehicle + "|ASIGNADO",
                String.join("|", info.id, info.number, info.address, info.vehicle, info.status));
        assertEquals(String.valueOf(order.id), host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getString("chatlist", ""));
        CliSrv.requestOrders();
        assertEquals(1, server.got("QP", "R").size());
        CliSrv.cancelOrder("Demora");
        waitFor("cancel", () -> CliSrv.cancelState != 255);
        assertEquals(1, CliSrv.cancelState);
        assertFalse(server.orders().get(0).active);
        CliSrv.lastOrdersRequestTime = 0L;
        CliSrv.requestOrders();
        waitFor("orders", () -> broadcasts.size() == 2 && CliSrv.orderList.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        CliSrv.cancelOrder("Demora");
        waitFor("cancel error", () -> CliSrv.cancelState == 3);
        assertEquals("No ten\u00e9s pedidos para cancelar", CliSrv.cancelError);
    }

    @Test
    public void anUnansweredCancelShowsItsFailure() throws Exception {
        startLoggedIn();
        server.silent = true;
        CliSrv.cancelOrder("Demora");
        for (int i = 1; i <= 6; i++) {
            waitForLine("QP", "C", i);
            ageFirstSlot();
        }
        waitFor("failure notice", () -> notification("No se pudo cancelar su pedido") != null);
        assertEquals(2, CliSrv.cancelState);
    }

    @Test
    public void vehiclePositionAndPhoto() {
        startLoggedIn();
        DispatchServer.Order order = placeOrder();
        CliSrv.activeOrderId = String.valueOf(order.id);
        CliSrv.requestCurrentVehicle();
        waitFor("position", () -> CliSrv.dpStatus == 0);
        CliSrv.OrderInfo info = CliSrv.findOrCreateOrder(CliSrv.activeOrderId);
        assertEquals("M\u00f3vil 12 cerca de SAN MARTIN 120", info.address);
        assertEquals(-34603600L, info.lat);
        assertEquals(-58381500L, info.lng);
        CliSrv.requestCurrentVehicle();
        CliSrv.requestPhoto();
        waitFor("photo", () -> CliSrv.photoLoaded);
        assertEquals(1, server.got("QP", "DP").size());
        assertEquals("https://fotos.example/moviles/12.jpg", CliSrv.photoUrl);
        assertEquals(CliSrv.photoUrl, host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getString("_act_pedidos_foto", ""));
        CliSrv.lastDpTime = 0L;
        CliSrv.activeOrderId = "1";
        CliSrv.requestCurrentVehicle();
        waitFor("refusal", () -> CliSrv.dpStatus == 1);
    }

    @Test
    public void tripsInfoAndRating() {
        startLoggedIn();
        listen("act.calif2.procesar.ok", "act.calif2.procesar.fallo");
        CliSrv.requestTripList();
        waitFor("no trips", () -> CliSrv.trackingState == 1);
        DispatchServer.Order order = placeOrder();
        CliSrv.trackingState = 0;
        CliSrv.lastCalifTime = 0L;
        CliSrv.requestTripList();
        waitFor("trips", () -> CliSrv.trackingState == 2);
        CliSrv.TripRecord trip = CliSrv.tripList.get(0);
        assertEquals(order.id, trip.vr);
        assertEquals("SAN MARTIN 120", trip.direction);
        Calendar made = Calendar.getInstance();
        made.setTimeInMillis(order.time);
        Calendar read = Calendar.getInstance();
        read.setTimeInMillis(trip.fv);
        assertEquals(made.get(Calendar.DAY_OF_YEAR) + "/" + made.get(Calendar.YEAR) + " " + made.get(Calendar.MINUTE),
                read.get(Calendar.DAY_OF_YEAR) + "/" + read.get(Calendar.YEAR) + " " + read.get(Calendar.MINUTE));
        assertEquals(server.ratingNotes, CliSrv.califNotes);
        assertEquals(1440, service.maxTime);
        CliSrv.requestTripInfo(order.id);
        waitFor("trip info", () -> CliSrv.lastStatusText.startsWith("Viaje " + order.id));
        assertFalse(CliSrv.isRatingDue(host.app));
        CliSrv.sendRatingComment("Muy bien");
        waitFor("rating", () -> broadcasts.contains("act.calif2.procesar.ok"));
        assertTrue(CliSrv.isRatingDue(host.app));
        CliSrv.markRatingTime();
        assertFalse(CliSrv.isRatingDue(host.app));
        CliSrv.sendRatingComment(" ");
        waitFor("rating refused", () -> broadcasts.contains("act.calif2.procesar.fallo"));
    }

    @Test
    public void orderByMapPositionWaitsInTheQueue() {
        startLoggedIn();
        CliSrv.sendNewOrder(-34600000L, -58380000L);
        waitFor("order", () -> CliSrv.newOrderStatus == 0);
        assertEquals(server.queueRounds, CliSrv.queueCount);
        assertEquals(server.queueRounds + 1, server.got("QZ", "PCA1").size());
        DispatchServer.Order order = server.orders().get(0);
        assertEquals(-34600000L, order.lat);
        assertEquals("Pedido " + order.id + " registrado, m\u00f3vil 12", CliSrv.newOrderResult);
        CliSrv.sendNewOrder(0L, 0L);
        waitFor("error", () -> CliSrv.newOrderStatus == 0);
        assertEquals("No pudimos ubicar tu posici\u00f3n", CliSrv.newOrderError);
    }

    @Test
    public void accountStatus() {
        start();
        CliSrv.requestPaStatus();
        waitFor("status", () -> CliSrv.paStatus != -1);
        assertEquals(1, CliSrv.paStatus);
        assertEquals("Cliente no identificado", CliSrv.paError);
        server.clientIds.add(CLIENT_ID);
        CliSrv.setClientId(CLIENT_ID);
        waitFor("login", () -> CliSrv.loggedIn);
        CliSrv.requestPaStatus();
        waitFor("status", () -> CliSrv.paStatus == 0);
    }
}
