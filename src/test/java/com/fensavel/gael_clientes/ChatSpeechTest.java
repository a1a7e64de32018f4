package com.fensavel.gael_clientes;

import static dispatch.DispatchServer.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Chat, speech, general notice, address history. */
public class ChatSpeechTest extends HostTest {
    /** Turns speech on and answers as the speech engine does once it is ready. */
    TextToSpeech startSpeech() {
        CliSrv.startTts(host.app);
        waitFor("speech engine", () -> host.service.ttsEngine != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void chatMessagesAreSentAndConfirmed() {
        startLoggedIn();
        listen("act.mensajesQZ.update");
        String vr = String.valueOf(placeOrder().id);
        CliSrv.addChatMessage(vr, 0, "T", "", "Estoy en la puerta");
        ChatEntry sent = CliSrv.loadMessages(vr).get(0);
        assertEquals("Estoy en la puerta|true|1", sent.getText() + "|" + sent.isMine() + "|" + sent.getStatus());
        assertEquals(vr, host.app.getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getString("chatlist", ""));
        waitFor("confirmation", () -> broadcasts.size() == 1);
        assertEquals(2L, CliSrv.loadMessages(vr).get(0).getStatus());
        assertEquals("Estoy en la puerta", server.orders().get(0).chat.get(0));
        CliSrv.addChatMessage("4999", 0, "T", "", "Hola");
        waitFor("refusal", () -> broadcasts.size() == 2);
        assertEquals(255L, CliSrv.loadMessages("4999").get(0).getStatus());
    }

    @Test
    public void driversMessageIsStoredOnceCountedAndNotified() {
        start();
        listen("act.mensajesQZ.recibido");
        server.push("QZ,5,MSGVR,5001," + hex("TYa llegu\u00e9") + "," + hex("77,5001"));
        assertEquals("RZ,5,MSGVR,OK," + hex("77,5001"), waitForLine("RZ", "MSGVR", 1));
        Notification n = notification("El conductor te ha escrito");
        assertEquals("Ya llegu\u00e9", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Act_chat.class.getName(), opens(n));
        assertEquals("5001", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("vr"));
        server.push("QZ,6,MSGVR,5001," + hex("TYa llegu\u00e9") + "," + hex("77,5001"));
        waitForLine("RZ", "MSGVR", 2);
        assertEquals(1, CliSrv.loadMessages("5001").size());
        assertEquals(1L, CliSrv.getPendingVr("5001"));
        CliSrv.activeChatVr = "5001";
        server.push("QZ,7,MSGVR,5001," + hex("TAfuera") + "," + hex("78,5001"));
        waitFor("message in the open chat", () -> broadcasts.size() == 1);
        CliSrv.activeChatVr = "";
        assertEquals(0L, CliSrv.getPendingVr("5001"));
        assertEquals("TAfuera", CliSrv.loadMessages("5001").get(1).getText());
    }

    @Test
    public void speechSpeaksRewrittenTextAndIsKeptAcrossRestarts() {
        start();
        listen("act.tts.problema");
        TextToSpeech tts = startSpeech();
        CliSrv.speakText(host.app, "Llega 20:30 hs por Av. Colon, $ 150,50 el 12/3");
        host.pump();
        assertEquals("llega , 20 horas , 30 minutos por avenida col\u00f3n , 150 pesos con , 50 centavos el , 12 de marzo  ",
                shadowOf(tts).getLastSpokenText());
        host.stop();
        host.start();
        waitFor("speech engine", () -> host.service.ttsEngine != null);
        CliSrv.speakText(host.app, "Hola");
        waitFor("refusal", () -> broadcasts.contains("act.tts.problema"));
        CliSrv.stopTts(host.app);
        host.pump();
        assertNull(host.service.ttsEngine);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals("FALSE", host.service.getPref("Enable_TTS", ""));
    }

    @Test
    public void generalNoticeOpensTheMainScreenAndSpeaks() {
        start();
        TextToSpeech tts = startSpeech();
        CliSrv.notifyGeneral(host.app, "Aviso", "Su pedido fue demorado", "Demora de 10 minutos");
        host.pump();
        Notification n = notification("Aviso");
        assertEquals("Su pedido fue demorado", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Act_princ.class.getName(), opens(n));
        assertEquals("demora de , 10 minutos ", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void addressHistoryIsKeptInThePreferences() {
        Context app = host.app;
        CliSrv.upsertHistory(app, "SAN MARTIN 120", "101", "120", "", "");
        CliSrv.upsertHistory(app, "SAN JUAN 50", "102", "50", "", "");
        CliSrv.upsertHistory(app, "Casa", "101", "120", "", "");
        CliSrv.upsertHistory(app, "Mi ubicaci\u00f3n", "", "", "", "");
        CliSrv.upsertHistory(app, "AV. COLON 900", "103", "900", "SAN JUAN", "Centro");
        CliSrv.removeHistoryEntry(app, "SAN JUAN 50");
        CliSrv.historyList.clear();
        CliSrv.loadHistory(app);
        List<String> read = new ArrayList<>();
        for (CliSrv.HistoryEntry e : CliSrv.historyList) {
            read.add(String.join("|", e.dir, e.cod, e.alt, e.esq, e.extra));
        }
        assertEquals("[Casa|101|120||, AV. COLON 900|103|900|SAN JUAN|Centro]", read.toString());
    }
}
