/*
 * Runs an Android service that keeps one TCP session to a dispatch server, retries outgoing text
 * commands until the server answers them, and turns the CSV-style lines it receives into static
 * fields that screens read. Static helpers build commands such as orders, searches, verification,
 * chat and ratings, and pass them to sendCommand, which stores them in a 50-entry retry table. The
 * writer thread of ConnectionThread drains that table through processSlots, stampSlot and
 * outBuffer. The reader splits socket bytes into lines for handleServerLine, which answers server
 * requests and hands replies to handleReply before clearing the matching entries. MonitorThread
 * checks timeouts every 300 ms and scheduleReconnect retries after each session ends. Intents sent
 * to the service drive start and stop, voice output, the SMS retriever and notifications through
 * handleIntent.
 */
package com.fensavel.gael_clientes;

import helpers.Route;
import helpers.SearchResult;
import helpers.Speaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fensavel.gael_clientes.servitaxi.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and reply state lives in static fields, so screens can read results such as resultCode
 * or orderList directly and static helpers can queue commands without holding the service.
 * Instance fields hold what needs a Context: preferences, the notification manager, the voice
 * engine and the monitor thread.
 */
public class CliSrv extends Service {
    /**
     * Empty means the map defaults have not been loaded in this process yet. loadDefaults reads
     * them from preferences only while defaultLat is empty, and saveDefaults writes nothing while
     * it is empty.
     */
    private static String defaultLat = "";
    private static String defaultLng = "";
    public static int defaultZoom = 15;
    /**
     * Set true by startMonitoring and false when the STOP action runs or the service is destroyed.
     */
    public static boolean serviceActive = true;
    /**
     * Raised after every RP,R reply, successful or not, together with the act.pedidos.cambiado
     * broadcast; nothing in this class clears it.
     */
    public static boolean ordersChanged = true;
    /**
     * Phone verification progress. saveVerification sets 1, an RR,V BAD reply sets 3 and an RR,V
     * ERR reply sets 4. An RL,BADID reply, or any RR,V result other than these and OK, resets it
     * to 0.
     */
    public static int verifState;
    /**
     * Time of the last write or keep-alive tick in the writer thread; a gap of keepAliveSec
     * seconds without a write adds one to pendingLines.
     */
    private static long lastSendTime;
    public static AddressDialogConfig addressDialog;
    /**
     * Only the first route is read, by buildOrderJson, and only when distance is not -1.
     */
    public static List<Route> routes;
    /**
     * When true, each outgoing line is sent as "A" plus CodecUtils.encodeText of the line, and
     * incoming lines starting with "A" are decoded. When false, incoming characters go one by one
     * through CodecUtils.mapChar instead.
     */
    private static boolean useEncoding = true;
    /**
     * Identifier issued by the server after verification; empty means not registered, and
     * sendLogin sends nothing while it is empty. Persisted by saveClientId and read back by
     * loadStoredId.
     */
    private static String clientId = "";
    public static String aboutText = "Sistema Gael - Aplicaci\u00f3n para clientes m\u00f3viles.\n\nDise\u00f1ado para Movilred por Juan P\u00e9rez (Ejemplo Sistemas SRL).\nTodos los derechos reservados.\n\n\u00bfQuer\u00e9s conocer nuestras soluciones para taxis y remises? \u00a1Contactate con nosotros!\n\ninfo@ejemplo-sistemas.example\ncontacto@ejemplo-sistemas.example\n\nNOTA: Las marcas comerciales mencionadas y sus respectivos logotipos son utilizados exclusivamente con car\u00e1cter orientativo, cuya propiedad intelectual corresponde a sus respectivos propietarios.";
    /**
     * Volatile because the connection and monitor threads write it while the connectivity receiver
     * and screens read it. It is true only from a successful socket connect until the next abort,
     * forced drop or the end of ConnectionThread.run.
     */
    public static volatile boolean connected;
    public static boolean presEnabled;
    public static boolean chatEnabled;
    private static String osmServers = "";
    /**
     * Refreshed by most user-triggered senders. MonitorThread opens a verification window when
     * 1800 seconds (30 minutes) pass without a refresh.
     */
    public static long lastActionTime = now();
    public static String statusText = "";
    /**
     * Set true by an RL,OK reply, and false while a login is queued or after a BADID or UPDATE
     * reply.
     */
    public static boolean loggedIn = false;
    public static boolean sessionFlag = false;

    //Origen
    public static String originCode = "";
    /**
     * Filled from fields 4, 5 and 10 of an RD,V,OK reply, and cleared by each QD,V sender before a
     * new validation goes out.
     */
    public static String originAddress = "";
    public static String originExtra = "";

    //Destino
    public static String destAddress = "";
    /**
     * Filled from the same RD,V,OK reply. destRef and destStreet are sent back to the server as
     * part of the last field of QD,D.
     */
    public static String destCode = "";
    public static String destAlt = "";
    public static String destExtra = "";
    public static String destRef = "";
    public static String destStreet = "";

    /**
     * Encoded with CodecUtils.encodeBytes before it is appended as the last part of the QD,D
     * command.
     */
    public static String remarks = "";
    public static String detailText = "";
    public static String lockedReason = "";

    public static String verifResult = "";
    public static String verifDetail = "";

    /**
     * Outcome of the last address validation (QD,V). The senders set 255 while the request is in
     * flight. handleReply then sets 1 for OK, 3 for ERR1 (alternatives in historyErrList), 4 for
     * BAD, 5 for LOCKED and 2 for any other answer.
     */
    public static int resultCode = 0;
    /**
     * Outcome of the last search (QD,S): 255 while pending, 1 when an OK reply has at least 3
     * fields per result, and 2 when the reply is not OK. An OK reply with fewer fields per result
     * leaves it at 255.
     */
    public static int resultCode2 = 0;
    /**
     * Outcome of sending the order detail (QD,D, or RP,D): 255 while pending, 1 OK, 2 error, and 3
     * for ERR1 with the server text in errorText.
     */
    public static int dispatchState = 0;
    /**
     * Trip list progress for QC,L. requestTripList sets 0 and an RC,L reply of 1 sets 1. An RC,L
     * reply of 2 parses the list and sets 2, after which requestTripList sends nothing more.
     */
    public static int trackingState = 0;

    /**
     * Set from fields 4 and 5 of an RD,V BAD reply. For unclassified errors badDetail holds the
     * decoded field 4 instead.
     */
    public static String badCode = "";
    public static String badDetail = "";
    /**
     * Server text from an RD,D ERR1 reply, cleared on every RD,D reply.
     */
    public static String errorText = "";
    /**
     * Joined with | and encoded into the last field of QD,V by sendRequestOrder.
     */
    public static String noteFirst = "";
    public static String noteSecond = "";

    /**
     * Cancellation progress. cancelOrder sets 255, and an RP,C reply sets 1 for OK, 3 for STRERR
     * (text in cancelError) or 2 otherwise. notifyCancelFailed also sets 2 when the command runs
     * out of retries.
     */
    public static int cancelState = 0;
    public static String cancelError = "";

    /**
     * Phone number of the last verification request. lastVerifAge restores it from preferences,
     * and QR,V embeds it quoted and prefixed with an underscore.
     */
    public static String lastNumber = "";
    public static boolean ratingPending = false;
    public static boolean notifyEnabled = true;
    public static boolean callbackPending = false;
    public static long lastSyncTime = 0L;
    public static String positionLabel = "";
    public static String pendingRequest = "";
    public static String pendingPhone = "";
    public static String pendingReply = "";
    public static String pendingRoute = "";
    public static String lastException = "";
    /**
     * 0 disables the forced disconnect in processSlots. Otherwise every maxRetries-th timeout of
     * the head command makes processSlots return false: with maxRetries 3, the head command's 3rd
     * and 6th timeouts drop the connection.
     */
    public static int maxRetries = 0;
    public static String chatData = "";
    public static boolean avisoAsignado = false;
    public static boolean avisoDomicilio = false;
    public static boolean pendingFlag = false;
    public static boolean holdFlag = false;
    public static boolean waitFlag = false;
    private static long lastPingTime = 0L;
    private static long lastPongTime = 0L;
    public static boolean debugMode = false;
    public static int retryCount = 0;
    public static int failCount = 0;
    //0=Conectando, 2=Desconectado por el usuario, 3=Verificando
    public static volatile int connState = 0;
    public static boolean lastTrackVisible = false;
    public static String updateUrl = "";
    public static boolean notifyReady = true;
    public static String lastNotice = "";
    /**
     * When true, sendSearch inserts chatNumber after the search text. chatNumber is set from the
     * origin code of an RD,V,OK reply.
     */
    public static boolean useChatNumber = false;
    public static String chatNumber = "";
    /**
     * Copied from originExtra on an RD,V,OK reply and sent in QD,D.
     */
    public static String originSlot = "";
    private static boolean started = false;
    public static boolean createdFlag = false;
    /**
     * The single live ConnectionThread, or null. reconnectIfNeeded and the monitor create a new
     * one only when it is null, and the thread clears it under the service lock when it ends.
     */
    private static ConnectionThread connection = null;
    /**
     * Set by onCreate, handleServerLine and the static helpers that take a Context. Static methods
     * that touch preferences or start intents use it, so they depend on one of those having run
     * first.
     */
    static Context appContext = null;
    /**
     * Position in nextHost's host list for the next connection; resetVerifIfPending and onDestroy
     * reset it to 0.
     */
    public static int hostIndex = 0;
    /**
     * Seconds without a write after which the writer thread counts one keep-alive tick in
     * pendingLines.
     */
    private static long keepAliveSec = 15L;
    private static volatile long lastConnTime = 0L;
    private static long statusMask = 255L;
    private static long lastIdleTime = 0L;
    private static Notification foregroundNotif = null;
    /**
     * Lines waiting to be written. Producers on any thread append with accumulateAndGet, and the
     * writer takes the whole string with getAndSet(null), so a line appended between the two calls
     * stays for the next pass.
     */
    private static final AtomicReference<String> outBuffer = new AtomicReference<>();
    /**
     * -1 means unknown. A distance of -1 makes buildOrderJson return an empty string.
     */
    public static float rating = -1.0F;
    public static String selectedPlace = "";
    public static long distance = -1L;
    public static long durationSec = -1L;
    /**
     * Id of the chat currently on screen. Incoming messages for it raise no notification and are
     * marked read at once.
     */
    public static String activeChatVr = "";
    /**
     * Sequence number inserted as field 1 of every queued command. The server echoes it as field 1
     * of its reply, which is how handleServerLine finds the entry to remove.
     */
    private static int orderSeq = 0;
    /**
     * Keep-alive ticks since the last write; queueOutgoing resets it. At 5 ticks, about 75 seconds
     * of silence with a 15-second keepAliveSec, the writer either flushes an extra newline or
     * calls requestOrders.
     */
    private static long pendingLines = 0L;
    /**
     * Retry queue of commands awaiting a reply. Occupied entries (remaining > 0) are kept packed
     * from index 0: removeSlot shifts later entries up, processSlots sends only entry 0, and
     * isInQueue and handleServerLine stop scanning at the first free entry.
     */
    static PendingSlot[] slots = new PendingSlot[50];
    /**
     * Set true by notifyCancelFailed when a command runs out of retries, and cleared again by each
     * user-triggered sender.
     */
    public static boolean sendLocked = false;
    static boolean pendingStop = false;
    public static String activeOrderId = "";
    public static boolean photoLoaded = false;
    public static boolean photoLoading = false;
    public static String photoUrl = "";
    public static Bitmap mapBitmap = null;
    /**
     * Replaced as a whole by each RP,R reply, so a reader holding the old reference never sees a
     * half-filled list. findOrCreateOrder appends to the current list.
     */
    static volatile List<OrderInfo> orderList = new ArrayList<>();
    /**
     * SearchResult objects from the last RD,S,OK reply, cleared before each refill.
     */
    static ArrayList<Object> searchResults = new ArrayList<>();
    static volatile List<TripRecord> tripList = new ArrayList<>();
    public static long lastFetchTime = 0L;
    public static String lastStatusText = "";
    public static boolean ratingSent = false;
    public static TripRecord currentTrip = new TripRecord();
    public static String califNotes = "";
    public static String localityLabel = "";
    public static String localitySelectLabel = "";
    /**
     * Locality chosen by the user, -1 for none. sendSearch leaves it out of QD,S when it is -1,
     * while the QD,V senders send it as it is.
     */
    public static int selectedIndex = -1;
    public static JSONArray localityData = null;
    public static boolean localityEnabled = false;
    public static boolean ticketEnabled = true;
    public static String ticketLabel = "Con ticket";
    public static boolean baulEnabled = true;
    public static String baulLabel = "Con ba\u00fal grande y desocupado";
    public static boolean sillaEnabled = true;
    public static String sillaLabel = "Con silla de ruedas";
    public static boolean autoEnabled = true;
    public static String autoLabel = "M\u00f3vil grande o amplio";
    public static boolean cambioEnabled = true;
    public static String cambioLabel = "Con cambio de $";
    public static boolean generoEnabled = false;
    public static boolean mascotaEnabled = true;
    /**
     * Options written as code,label pairs separated by |. The login configuration can replace it
     * through str_mascota.
     */
    public static String mascotaLabel = "PG,Perro grande|PP,Perro chiquito|G,Gato";
    public static String ubicacionLabel = "Direcci\u00f3n de tu ubicaci\u00f3n (Para enviar al chofer):";
    public static String mapLegend = "Asegurate de ver el c\u00edrculo que indica tu posici\u00f3n. Si no lo ves, puls\u00e1 el icono que est\u00e1 arriba a a derecha.";
    public static String paymentMethods = "";
    /**
     * When the login configuration enables this, calleSMessage is replaced only if the server
     * sends a non-empty msg_calle_s.
     */
    public static boolean calleSEnabled = false;
    public static String calleSMessage = "Por favor indicanos a continuaci\u00f3n la direcci\u00f3n en la que necesit\u00e1s un veh\u00edculo:";
    /**
     * Verification window. A QZ,A ping or 30 idle minutes opens it. retryConnection,
     * resetVerifIfPending or the monitor close it, the monitor doing so once isConnectionStale
     * reports it expired.
     */
    static boolean verifPending = false;
    /**
     * Start of the open verification window in ms; isConnectionStale measures 30 seconds from it.
     */
    static long verifStartTime = 0L;
    /**
     * Set by the monitor after it closes an expired verification window. On the next pass that is
     * not stale, it triggers reconnectIfNeeded.
     */
    static boolean reconnectPending = false;
    /**
     * Saved addresses, stored in preferences as a count under hist_elem and one key per field and
     * index (dir0, cod0 and so on).
     */
    static volatile List<HistoryEntry> historyList = new ArrayList<>();
    /**
     * Alternative addresses offered by an RD,V,ERR1 reply, rebuilt on each such reply.
     */
    static volatile List<HistoryEntry> historyErrList = new ArrayList<>();
    public static long lastVerifSent = 0L;
    /**
     * Result of a new order (QZ,PC1): -1 while waiting, 0 after an OK or ERR reply, and 1 after
     * any other reply or a failed queue poll.
     */
    public static int newOrderStatus = -1;
    public static String newOrderResult = "";
    public static String queueTicket = "";
    /**
     * Number of queue polls sent after a QUEUE reply; -1 until the first poll is sent.
     */
    public static int queueCount = -1;
    public static String newOrderError = "";
    public static String lastChatCode = "";
    public static String lastChatCode2 = "";
    public static String destCity = "";
    public static String originNotes = "";
    public static boolean pedidoFlag = false;
    public static String destAltExtra = "";
    public static String destExtraCode = "";
    public static String orderNotes = "";
    public static String lastChatCode3 = "";
    /**
     * Result of QZ,PA: -1 while waiting, 0 OK, and 1 failed with the text in paError.
     */
    public static int paStatus = -1;
    public static String paError = "";
    /**
     * Time of the last rating-related request. requestTripList uses it to send at most one QC,L
     * every 2 seconds.
     */
    static long lastCalifTime = 0L;
    /**
     * State of the current-vehicle request (QP,DP): 255 in flight, 0 OK, 1 refused, 2 reply could
     * not be parsed. requestCurrentVehicle sends nothing while it is 255.
     */
    public static int dpStatus = 0;
    public static long lastDpTime = 0L;
    /**
     * State of the vehicle position reply (RP,DM): 0 OK, 1 not OK, 2 reply could not be parsed.
     */
    public static int dmStatus = 0;
    public static long lastOrdersRequestTime = 0L;

    /**
     * Action codes returned by handleIntent; onStartCommand acts again on START_SERVICE and
     * STOP_SERVICE. NOTIFICATION has no branch of its own in handleIntent, so that action does
     * nothing.
     */
    private static final int STATE_ACTION_STOP = 0;
    private static final int STATE_ACTION_START = 1;
    private static final int STATE_ACTION_KEEPALIVE = 2;
    private static final int STATE_ACTION_RECONNECT = 3;
    private static final int STATE_ACTION_SAVE_STATUS = 4;
    private static final int STATE_ACTION_RESTORE_STATUS = 5;
    private static final int STATE_ACTION_NOTIFICATION = 6;
    private static final int STATE_ACTION_START_TTS = 7;
    private static final int STATE_ACTION_STOP_TTS = 8;
    private static final int STATE_ACTION_USE_TTS = 9;
    private static final int STATE_ACTION_CLEAR_ADDRESS = 10;
    private static final int STATE_ACTION_START_SMS = 11;
    private static final int STATE_ACTION_STOP_SMS = 12;
    private static final int STATE_ACTION_NOTIFY_GEN = 13;
    private static final int STATE_ACTION_STOP_SERVICE = 14;
    private static final int STATE_ACTION_START_SERVICE = 15;

    private ConnectivityManager connectivity;
    private NotificationManager notificationManager;
    public PrefsHelper prefs;
    /**
     * Values of mint and maxt from the last trip list.
     */
    int minTime;
    int maxTime;
    /**
     * Voice engine, null while voice output is off. TtsInitTask assigns it in the background, so
     * it stays null for at least 300 ms after startTtsInit.
     */
    public Speaker ttsEngine = null;
    private MonitorThread monitor = null;
    /**
     * Last frame handled. A repeated server frame is detected through it, and the previous reply
     * is resent instead of acting twice.
     */
    private String lastRaw = "";
    /**
     * Field 1 of the last server request, echoed back as field 1 of each reply.
     */
    private String lastPrefix = "";
    /**
     * Last reply queued by sendReply; it is resent when the same frame arrives again.
     */
    private String lastMessage = "";
    NotificationChannel channel = null;
    /**
     * One-shot ringtone URI for the next notification. buildNotification uses it when it is
     * non-empty and then clears it.
     */
    public String ringtone = "";
    SmsRetrieverClient retriever = null;
    long lastPollTime = 0L;
    /**
     * Registered for connectivity changes in startMonitoring and unregistered in stopConnection.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Si la conexion fue cerrada por el usuario (connState=2) se mantiene asi
            if (!connected && connState != 2) {
                connState = 0;
            }
            // When the network comes back, a new connection is started if none is running, and
            // notifyReady is re-armed.
            boolean hasConnectivity = isNetworkConnected(context);
            logInfo("La conexi\u00f3n a Internet ha cambiado. Conectado=" + hasConnectivity);
            if (hasConnectivity) {
                reconnectIfNeeded();
                notifyReady = true;
            }
        }
    };
    /**
     * Time of the last line received. MonitorThread forces a reconnect after 100 s without a line.
     * The writer sets it to 0 when processSlots asks for a disconnect, so that check fires on the
     * next monitor pass.
     */
    volatile long lastIoTime = 0L;
    /**
     * Ends the reader loop. The writer sets it when processSlots fails, and the reader sets it
     * after 90 s without a line.
     */
    volatile boolean stopRequested = false;

    /**
     * Hooks called when the socket connects and when it closes; both are empty here.
     */
    private void onConnected() {}

    /**
     * Called from onCreate to resume after the process was recreated. The persisted isStarted flag
     * survives process death while the static started flag does not, so startMonitoring goes on to
     * open a new connection.
     */
    private void restartConnection() {
        if (isStarted()) {
            resetConnState();
            onDisconnected();
            startMonitoring();
        }
    }

    private void onDisconnected() {}

    /**
     * Stored under an encoded key through putPref. It runs at the end of every session and on
     * STOP, so loadStoredId reads the id back at the next start.
     */
    private void saveClientId() {
        putPref("ID", clientId);
    }

    /**
     * Goes through the service rather than posting directly. The NOTIFY_GEN branch of handleIntent
     * builds notification id 1, which opens Act_princ, and speaks msgToSpeak only when voice
     * output is on.
     */
    public static void notifyGeneral(Context context, String titulo, String msg, String msgToSpeak) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.NOTIFY_GEN");
        Bundle b = new Bundle();
        b.putString("t", titulo);
        b.putString("m", msg);
        b.putString("tts", msgToSpeak);
        intent.putExtras(b);
        context.startService(intent);
    }

    /**
     * The USE_TTS branch passes the text to speakMessage; nothing is spoken while the engine is
     * off.
     */
    public static void speakText(Context context, String text) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.USE_TTS");
        intent.putExtra("TEXTO", text);
        context.startService(intent);
    }

    /**
     * The RECONNECT action closes any verification window and calls reconnectIfNeeded.
     */
    public static void reconnect(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.RECONNECT");
        context.startService(intent);
    }

    /**
     * Idempotent: the array is created if missing, and all 50 entries are filled only while entry
     * 0 is still null, so later calls keep the commands already queued.
     */
    static void initSlots() {
        if (slots == null) {
            slots = new PendingSlot[50];
        }
        if (slots[0] == null) {
            for (int i = 0; i < 50; i++) {
                slots[i] = new PendingSlot();
            }
        }
    }

    /**
     * Seconds since the last verification request (ultVerif), or 0 when none is recorded or it was
     * cleared. It also reloads lastNumber. A request stored 120000 ms ago gives 120.
     */
    public static long lastVerifAge(Context context) {
        PrefsHelper prefs = PrefsHelper.open(context, "CliSrv", MODE_PRIVATE);
        long tm = prefs.getLong("ultVerif", 0L);
        lastNumber = prefs.getString("ultNumero", "");
        if (tm == 0L) {
            return 0L;
        }
        return toSeconds(now() - tm);
    }

    /**
     * The START action registers the connectivity receiver and opens the first connection, unless
     * the service is already started.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.START");
        context.startService(intent);
    }

    /**
     * Copies field by field instead of sharing objects, so after a shift each index still holds
     * its own PendingSlot and later writes to one index do not change another.
     */
    static void copySlot(int source, int dest) {
        slots[dest].setRaw(slots[source].getRaw());
        slots[dest].setText(slots[source].getText());
        slots[dest].remaining = slots[source].remaining;
        slots[dest].attempts = slots[source].attempts;
        slots[dest].setTime(slots[source].getTime());
    }

    /**
     * Runs initSmsRetriever inside the service.
     */
    public static void startSms(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.START_SMS");
        context.startService(intent);
    }

    /**
     * Accepts an optional minus sign, digits, and an optional dot fraction. "-12" and "3.5" match;
     * "", "1,5" and "3." do not. A null argument throws NullPointerException.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    //Reenvia el primer comando pendiente cada 10 segundos. Devuelve false si hay que forzar la desconexion.
    static synchronized boolean processSlots() {
        boolean keepConnection = true;
        // An empty head means the whole queue is empty, because occupied entries are packed from
        // index 0.
        if (slots[0].remaining <= 0) {
            return true;
        }
        // Time 0 marks an entry not yet sent or due for a resend; stamping writes its text to
        // outBuffer now.
        if (slots[0].getTime() == 0L) {
            stampSlot();
        }
        // Math.abs makes a backwards clock jump also count as an expired wait. With the default 6
        // tries, the command goes out six times about 10 s apart and is dropped after the sixth
        // timeout, roughly a minute in.
        if (Math.abs(toSeconds(now() - slots[0].getTime())) >= 10L) {
            slots[0].remaining--;
            slots[0].setTime(0L);
            slots[0].attempts++;
            // Counts timeouts, not sends. The connection is dropped on every multiple of
            // maxRetries while retries remain.
            if (maxRetries > 0 && slots[0].attempts % maxRetries == 0) {
                keepConnection = false;
            }
            // Out of retries: the user is told only when the command was a cancellation, and the
            // queue closes up.
            if (slots[0].remaining == 0) {
                notifyCancelFailed(slots[0].getRaw());
                removeSlot(0);
            }
        }
        return keepConnection;
    }

    /**
     * STARTSVC makes onStartCommand post the ongoing notification and call startForeground. On
     * Android O and later startForegroundService is used, and if it throws, startService is tried
     * instead.
     */
    public static void startForegroundSvc(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.STARTSVC");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        context.startService(intent);
    }

    /**
     * Handles KEEP_ALIVE with the same check as any reconnect: drop a connection whose
     * verification window expired, and start one if none exists.
     */
    private synchronized void keepAlive() {
        reconnectIfNeeded();
    }

    /**
     * Reads the persisted flag written by setStarted.
     */
    private boolean isStarted() {
        return getPref("isStarted", "FALSE").equals("TRUE");
    }

    public static void startTts(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.START_TTS");
        context.startService(intent);
    }

    /**
     * Keeps only the chats whose ids appear in goodIds, the comma list of current order ids. With
     * chatlist 10,11,12 and goodIds 11, the stored messages and unread counters of 10 and 12 are
     * removed and chatlist becomes 11. When none remain the key is deleted, and an unchanged list
     * is not rewritten.
     */
    public static void pruneChats(String goodIds) {
        int pos = 0;
        SharedPreferences sp = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        String strVrs = sp.getString("chatlist", "");
        if (strVrs.length() == 0) {
            return;
        }
        StringBuilder updatedList = new StringBuilder();
        try {
            while (true) {
                String v = csvField(strVrs, pos);
                // Scanning stops at the first empty field, which is also how the end of the list
                // is found.
                if (v.length() == 0) {
                    break;
                }
                if (containsChat(v, goodIds)) {
                    if (updatedList.length() > 0) {
                        updatedList.append(",");
                    }
                    updatedList.append(v);
                } else {
                    //Borrar chat y pendientes.
                    sp.edit().remove("chatstore_" + v).apply();
                    clearChatPending(v);
                }
                pos++;
            }
        } catch (Exception e) {}
        SharedPreferences.Editor editor;
        if (updatedList.length() == 0) {
            editor = sp.edit().remove("chatlist");
        } else {
            if (updatedList.toString().equals(strVrs)) {
                return;
            }
            editor = sp.edit().putString("chatlist", updatedList.toString());
        }
        editor.apply();
    }

    public static void stopTts(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.servitaxi.STOP_TTS");
        context.startService(intent);
    }

    /**
     * Run by the CLEAR_ADDRESS action. It clears the validated origin and destination fields and
     * any BAD or LOCKED details.
     */
    public static void clearOrderFields() {
        originCode = "";
        originAddress = "";
        originExtra = "";
        destAddress = "";
        destCode = "";
        destAlt = "";
        destExtra = "";
        destRef = "";
        destStreet = "";
        remarks = "";
        lockedReason = "";
        badCode = "";
        badDetail = "";
    }

    /**
     * Queues the command for repeated sending until a reply removes it. The sequence number is
     * inserted after the first 3 characters, the two-letter code and its comma, so the command
     * needs at least 3 characters.
     */
    public static synchronized void sendCommand(String command, int maxTries) {
        if (command == null) {
            return;
        }
        initSlots();
        // Sending during an open verification window first aborts the current connection and
        // requests a fresh one.
        resetVerifIfPending();
        //Antes de cargar verifico que no haya un comando identico ya programado.
        for (int i = 0; i < 50; i++) {
            // Compares the command as given, without sequence number. Identical requests queued
            // back to back occupy one entry while it still has retries left.
            if (slots[i].getRaw().equals(command) && slots[i].remaining > 0) {
                return;
            }
        }
        //Buscar un slot disponible.
        int slot = 0;
        // Takes the first free entry; when all 50 are busy the command is dropped without notice.
        while (slots[slot].remaining != 0) {
            if (++slot >= 50) {
                return;
            }
        }
        // A maxTries of 0 means the default of 6 sends.
        int tries = maxTries == 0 ? 6 : maxTries;
        slots[slot].setRaw(command);
        orderSeq++;
        //Se inserta el numero de comando para saber si es respondido.
        String sFinal = command.substring(0, 3) + orderSeq + "," + command.substring(3);
        // With orderSeq raised to 7, "QP,R" goes out as "QP,7,R", and the reply "RP,7,..." carries
        // 7 in field 1.
        slots[slot].setText(sFinal);
        slots[slot].remaining = tries;
        slots[slot].attempts = 0;
        slots[slot].setTime(0L);
    }

    /**
     * Commits synchronously, so a following isVerifAllowed sees no recorded request and allows a
     * new one.
     */
    public static void clearVerifTime() {
        PrefsHelper.open(appContext, "CliSrv", MODE_PRIVATE).edit().putLong("ultVerif", 0L).commit();
    }

    //Agrega el comando al principio de la cola.
    public static synchronized void sendCommandFirst(String command, int maxTries) {
        // Shifts every entry down one place, so whatever was in entry 49 is lost, and puts the
        // command in entry 0 so processSlots sends it next. Unlike sendCommand there is no
        // duplicate check. The former head keeps its time and remaining count.
        resetVerifIfPending();
        initSlots();
        if (maxTries == 0) {
            maxTries = 6;
        }
        for (int i = 49; i > 0; i--) {
            copySlot(i - 1, i);
        }
        orderSeq++;
        slots[0].setRaw(command);
        String sFinal = command.substring(0, 3) + orderSeq + "," + command.substring(3);
        slots[0].setText(sFinal);
        slots[0].remaining = maxTries;
        slots[0].attempts = 0;
        slots[0].setTime(0L);
    }

    /**
     * A chat is stored as entries separated by |, with fields separated by @: encoded text, 1 or 0
     * for sent by the user, tag, time in ms, and optionally a status. An empty store splits into
     * one empty entry, which is skipped, giving an empty list.
     */
    public static List<ChatEntry> loadMessages(String vr) {
        List<ChatEntry> chat = new ArrayList<>();
        String[] sa = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).getString("chatstore_" + vr, "").split("\\|");
        for (String s : sa) {
            String[] df = s.split("@");
            if (df.length >= 3) {
                // Text is decoded from the CodecUtils.encodeBytes form written by saveMessages.
                ChatEntry e = new ChatEntry(new String(CodecUtils.decodeBytes(df[0])), df[1].equals("1"), df[2]);
                e.setTime(Long.parseLong(df[3]));
                if (df.length > 4) {
                    e.setStatus(Long.parseLong(df[4]));
                }
                chat.add(e);
            }
        }
        return chat;
    }

    static void notifyCancelFailed(String command) {
        // Called by processSlots when a command has used all its retries. Only a QP,C cancellation
        // is reported to the user, and it sets cancelState to 2.
        sendLocked = true;
        if (csvField(command, 0).equals("QP") && csvField(command, 1).equals("C")) {
            notifyGeneral(appContext, "No se pudo cancelar su pedido",
                    "Por favor, comun\u00edquese con la empresa para avisar sobre la cancelaci\u00f3n",
                    "No se ha podido enviar la cancelaci\u00f3n de su pedido. "
                    + "Por favor, comun\u00edquese con la empresa para avisar sobre la cancelaci\u00f3n");
            cancelState = 2;
        }
    }

    static void loadDefaults(Context context) {
        // Reads the map defaults only once per process, while defaultLat is still empty. Missing
        // coordinates default to "0", so the Float.parseFloat callers get 0.0.
        appContext = context;
        if (defaultLat.length() == 0) {
            PrefsHelper prefs = PrefsHelper.open(context, "CliSrv", MODE_PRIVATE);
            defaultLat = prefs.getString("str_Def_Lat", "0");
            defaultLng = prefs.getString("str_Def_Lng", "0");
            osmServers = prefs.getString("OSM", "");
            defaultZoom = prefs.getInt("Def_Zoom", 15);
        }
    }

    public static void sendNewOrder(long latitude, long longitude) {
        // Resets the reply fields the screen watches, then queues QZ,PC1,N with the coordinates
        // and the stored destination parts. The two notes are wrapped in double quotes, the
        // convention csvField uses to keep commas inside one field.
        newOrderStatus = -1;
        queueCount = -1;
        lastChatCode = "";
        lastChatCode2 = "";
        lastChatCode3 = "";
        sendCommand("QZ,PC1,N," + latitude + "," + longitude + "," + destCity + "," + destAltExtra + "," + destExtraCode
                + ",\"" + originNotes + "\",\"" + orderNotes + "\"", 0);
    }

    private void logInfo(String text) {
        Log.i("CliSrv", text);
    }

    private void logError(String text) {
        Log.e("CliSrv", text);
    }

    public static void cancelOrder(String reason) {
        // cancelState stays 255 until an RP,C reply arrives or the retries run out.
        sendLocked = false;
        cancelState = 255;
        lastActionTime = now();
        sendCommand("QP,C," + reason, 0);
    }

    static void loadHistory(Context context) {
        // Rebuilds historyList from preferences. Only the first hist_elem indices are read, so
        // keys left beyond that count are ignored.
        PrefsHelper prefs = PrefsHelper.open(context, "CliSrv", MODE_PRIVATE);
        int nroRegistros = prefs.getInt("hist_elem", 0);
        historyList.clear();
        if (nroRegistros == 0) {
            return;
        }
        for (int i = 0; i < nroRegistros; i++) {
            HistoryEntry e = new HistoryEntry();
            e.dir = prefs.getString("dir" + i, "");
            e.cod = prefs.getString("cod" + i, "");
            e.alt = prefs.getString("alt" + i, "");
            e.esq = prefs.getString("esq" + i, "");
            e.extra = prefs.getString("extra" + i, "");
            historyList.add(e);
        }
    }

    /**
     * Removes the unread counter of a chat.
     */
    public static void clearChatPending(String vrNumber) {
        appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).edit().remove("chatstore_pend_vr_" + vrNumber).apply();
    }

    private void broadcastLoginStatus() {
        broadcastIntent(new Intent("act.update.login.status"));
    }

    /**
     * Unread incoming messages for the chat, counted by handleServerLine while that chat is not on
     * screen.
     */
    public static long getPendingVr(String vrNumber) {
        return appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).getLong("chatstore_pend_vr_" + vrNumber, 0L);
    }

    /**
     * Returns to connecting unless the user disconnected (2), and tells the screens to refresh
     * their login status.
     */
    private void resetConnState() {
        if (connState != 2) {
            connState = 0;
        }
        broadcastLoginStatus();
    }

    public static void incrementPendingVr(String vrNumber) {
        SharedPreferences sp = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        long currentValue = sp.getLong("chatstore_pend_vr_" + vrNumber, 0L) + 1L;
        sp.edit().putLong("chatstore_pend_vr_" + vrNumber, currentValue).apply();
    }

    /**
     * Resets the new-order reply fields and the stored destination and notes used by sendNewOrder
     * and buildOrderJson.
     */
    public static void clearOrderIds() {
        newOrderStatus = -1;
        queueCount = -1;
        lastChatCode = "";
        lastChatCode2 = "";
        destCity = "";
        originNotes = "";
        pedidoFlag = false;
        destAltExtra = "";
        destExtraCode = "";
        orderNotes = "";
        lastChatCode3 = "";
    }

    public static void requestPaStatus() {
        // paStatus stays -1 until the RZ,PA reply arrives.
        paStatus = -1;
        paError = "";
        sendCommand("QZ,PA", 0);
    }

    public static boolean isRatingDue(Context context) {
        // False while no rating was ever confirmed (_fecha_calif 0). Otherwise true once 86400
        // seconds, one day, have passed since markRatingTime. A mark 25 hours old gives 90000
        // seconds, so true; a missing mark counts from 0 and is also true.
        PrefsHelper prefs = PrefsHelper.open(context, "CliSrv", MODE_PRIVATE);
        if (prefs.getLong("_fecha_calif", 0L) == 0L) {
            return false;
        }
        long ptm = prefs.getLong("_fecha_pedido_calif", 0L);
        return toSeconds(now() - ptm) >= 86400L;
    }

    public static OrderInfo findOrCreateOrder(String id) {
        // Linear search by id. An unknown id gets a new OrderInfo with only the id set, appended
        // to the current list so later position replies can fill it.
        for (int px = 0; px < orderList.size(); px++) {
            if (orderList.get(px).id.equals(id)) {
                return orderList.get(px);
            }
        }
        //Crear desde 0, ya que no existe.
        OrderInfo order = new OrderInfo();
        order.id = id;
        orderList.add(order);
        return orderList.get(orderList.size() - 1);
    }

    public static float getDefaultLatitude(Context context) {
        // Float.parseFloat throws NumberFormatException when the stored value is not a number.
        appContext = context;
        loadDefaults(context);
        return Float.parseFloat(defaultLat);
    }

    public static float getDefaultLongitude(Context context) {
        appContext = context;
        loadDefaults(context);
        return Float.parseFloat(defaultLng);
    }

    private void sendLogin() {
        // Nothing is sent while clientId is empty, so connState stays 0 and the writer tries again
        // on each pass until an id appears. A QL already queued is not queued again. The login
        // goes to the head of the queue with 999 tries and the version string as its last field.
        if (getClientId().length() != 0) {
            if (isInQueue("QL")) {
                return;
            }
            loggedIn = false;
            sendCommandFirst("QL," + getClientId() + "," + getVersionString(), 999);
            connState = 3;
            broadcastLoginStatus();
        }
    }

    private synchronized void stopConnection() {
        // The started guard matters here. unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered, and startMonitoring registers it only when it sets
        // started.
        if (!started) {
            return;
        }
        setStarted(false);
        started = false;
        unregisterReceiver(connectivityReceiver);
        releaseResources();
        if (connection != null) {
            connection.abort();
            connection = null;
        }
    }

    private void retryConnection() {
        // Closes the verification window and refreshes the idle clock before reconnecting.
        // isConnectionStale therefore does not abort the new connection at once, and the monitor
        // does not reopen the window straight away.
        verifPending = false;
        lastActionTime = now();
        lastPollTime = now();
        reconnectIfNeeded();
    }

    //Fecha en formato DOS empaquetada en un long.
    private static long parseDosDate(long dosDate) {
        // Bits 25 to 31 hold years counted from 1980, bits 21 to 24 the month, 16 to 20 the day,
        // 11 to 15 the hour, 5 to 10 the minute, and 0 to 4 the seconds halved. Date counts years
        // from 1900 and months from 0, hence the +80 and -1.
        int year = (int) ((dosDate >> 25 & 0x7fL) + 80L);
        int mon = (int) ((dosDate >> 21 & 0xfL) - 1L);
        int day = (int) (dosDate >> 16 & 0x1fL);
        int hrs = (int) (0x1fL & dosDate >> 11);
        int min = (int) (dosDate >> 5 & 0x3fL);
        // Shifting left by one and masking with 0x3e doubles the 5-bit field, so a stored 15 gives
        // 30 seconds.
        int sec = (int) (dosDate << 1 & 0x3eL);
        // The deprecated Date constructor reads the fields in the device's local time zone.
        return new Date(year, mon, day, hrs, min, sec).getTime();
    }

    public static String buildOrderJson() {
        // Returns "" unless a route distance is known (distance not -1) and at least one route
        // exists. Otherwise it builds {"p":{...}} from the first route's points, endpoints and
        // addresses, plus distance, duration, rating and the origin and destination codes. The
        // result is packed with CodecUtils.packText for the QD,D command.
        String ret = "";
        if (distance != -1L) {
            try {
                if (routes.size() > 0) {
                    JSONObject jObj = new JSONObject();
                    JSONObject jObjA = new JSONObject();
                    JSONArray jArr = new JSONArray();
                    for (int i = 0; i < routes.get(0).points.size(); i++) {
                        JSONObject jPoint = new JSONObject();
                        jPoint.put("lat", String.valueOf(routes.get(0).points.get(i).lat));
                        jPoint.put("lng", String.valueOf(routes.get(0).points.get(i).lng));
                        jArr.put(jPoint);
                    }
                    jObjA.put("a", jArr);
                    jObjA.put("sllat", routes.get(0).startPoint.lat);
                    jObjA.put("sllng", routes.get(0).startPoint.lng);
                    jObjA.put("sadr", routes.get(0).startAddress);
                    jObjA.put("eadr", routes.get(0).endAddress);
                    jObjA.put("ellat", routes.get(0).endPoint.lat);
                    jObjA.put("ellng", routes.get(0).endPoint.lng);
                    jObjA.put("d", distance);
                    jObjA.put("t", durationSec);
                    jObjA.put("v", rating);
                    jObjA.put("oc", originCode);
                    jObjA.put("oa", originAddress);
                    jObjA.put("oe", originExtra);
                    jObjA.put("dc", destCity);
                    jObjA.put("da", destAltExtra);
                    jObjA.put("de", destExtraCode);
                    jObj.put("p", jObjA);
                    ret = jObj.toString();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return ret.length() > 0 ? CodecUtils.packText(ret) : ret;
    }

    public static void requestTripInfo(long id) {
        // Asks for details of one trip and refreshes the throttle used by requestTripList.
        lastCalifTime = now();
        sendLocked = false;
        lastActionTime = now();
        sendCommand("QC,I," + id, 0);
    }

    public static String getClientId() {
        return clientId;
    }

    public static void requestTripList() {
        // Skipped once the list has been loaded (trackingState 2), and throttled by whole seconds.
        // A call 1.5 s after the previous one gives toSeconds(1500) = 1, below 2, so nothing is
        // sent.
        if (trackingState == 2) {
            return;
        }
        if (toSeconds(now() - lastCalifTime) < 2L) {
            return;
        }
        lastCalifTime = now();
        sendLocked = false;
        lastActionTime = now();
        trackingState = 0;
        sendCommand("QC,L", 0);
    }

    public static String[] getOsmServers(Context context) {
        // An empty configuration yields a one-element array holding "", not an empty array.
        appContext = context;
        loadDefaults(context);
        String[] result = osmServers.split("\\|");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }

    public static void requestOrders() {
        // At most one QP,R every 10 seconds. The writer thread also calls this after about 75 s of
        // silence.
        if (!canRequestOrders()) {
            return;
        }
        lastOrdersRequestTime = now();
        lastActionTime = now();
        sendLocked = false;
        sendCommand("QP,R", 0);
    }

    public static void sendRatingComment(String comment) {
        lastCalifTime = now();
        sendLocked = false;
        lastActionTime = now();
        sendCommand("QC,C," + comment, 0);
    }

    public static void requestCurrentVehicle() {
        // Throttled to once every 5 seconds and skipped while a previous request is still in
        // flight (dpStatus 255); it is sent with 999 tries.
        if (!canRequestVehicle()) {
            return;
        }
        if (dpStatus == 255) {
            return;
        }
        sendLocked = false;
        dpStatus = 255;
        lastDpTime = now();
        lastActionTime = now();
        sendCommand("QP,DP," + activeOrderId, 999);
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static void sendOrderDetail(String streetBack, String postalCode) {
        // Any older QD,D still queued is removed, so only the latest detail goes out. The last
        // field joins destRef, destStreet and the encoded remarks with |, and the route JSON from
        // buildOrderJson may be empty.
        sendLocked = false;
        dispatchState = 255;
        lastActionTime = now();
        removeSlotsMatching("QD", "D");
        sendCommand("QD,D," + originCode + "," + originAddress + "," + streetBack + ",\"" + postalCode + "\"," + originSlot
                + "," + buildOrderJson() + "," + destRef + "|" + destStreet + "|"
                + CodecUtils.encodeBytes(remarks.getBytes()), 0);
    }

    /**
     * Devuelve el campo indicado de una linea CSV (respetando comillas).
     */
    public static String csvField(String data, int field) {
        // Splits on commas followed by an even number of double quotes, so commas inside a quoted
        // value do not split, and the -1 limit keeps trailing empty fields. For QD,S,"a,b",3,
        // field 2 is "a,b", returned as a,b without the quotes, and field 9 gives "".
        if (data == null) {
            return "";
        }
        if (data.length() == 0) {
            return "";
        }
        String[] result = data.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        if (result.length <= field) {
            return "";
        }
        if (result[field] != null && result[field].length() != 0) {
            if (result[field].charAt(0) == '"') {
                result[field] = result[field].substring(1, result[field].length() - 1);
            }
            if (result[field].length() > 0 && result[field].charAt(result[field].length() - 1) == '"') {
                result[field] = result[field].substring(0, result[field].length());
            }
            return result[field];
        }
        return "";
    }

    public static void requestPhoto() {
        // Sent with a single try, so an unanswered request is dropped after one 10-second wait.
        photoLoaded = false;
        photoLoading = false;
        sendCommand("QP,F," + activeOrderId, 1);
    }

    public static boolean isVerifAllowed(Context context) {
        // Allowed when no request is recorded or the last one is at least 300 seconds (5 minutes)
        // old; a request 200 seconds ago blocks a new one.
        long totalTime = lastVerifAge(context);
        return totalTime == 0L || totalTime >= 300L;
    }

    public static void sendSearch(String text) {
        // With useChatNumber false and selectedIndex -1 the command is QD,S,"calle",, while
        // chatNumber 12 and index 3 give QD,S,"calle",12,3. Older searches still queued are
        // removed, and the search is tried only once.
        String dataToSend = "\"" + text + "\"";
        sendLocked = false;
        resultCode2 = 255;
        lastActionTime = now();
        removeSlotsMatching("QD", "S");
        String withRef = dataToSend + ",";
        String withChat = (useChatNumber ? withRef + chatNumber : withRef) + ",";
        sendCommand("QD,S," + (selectedIndex != -1 ? withChat + selectedIndex : withChat), 1);
    }

    static void removeHistoryEntry(Context context, String dir) {
        // Removes only the first entry whose dir matches, then rewrites the count and every
        // remaining index. Keys beyond the new count stay in preferences, but loadHistory no
        // longer reads them.
        PrefsHelper prefs = PrefsHelper.open(context, "CliSrv", MODE_PRIVATE);
        loadHistory(context);
        int size = historyList.size();
        boolean changed = false;
        for (int i = 0; i < size; i++) {
            if (historyList.get(i).dir.equals(dir)) {
                historyList.remove(i);
                changed = true;
                break;
            }
        }
        if (!changed) {
            return;
        }
        //Guardar la lista completa.
        prefs.edit().putInt("hist_elem", historyList.size()).apply();
        for (int i = 0; i < historyList.size(); i++) {
            prefs.edit().putString("dir" + i, historyList.get(i).dir).apply();
            prefs.edit().putString("cod" + i, historyList.get(i).cod).apply();
            prefs.edit().putString("alt" + i, historyList.get(i).alt).apply();
            prefs.edit().putString("esq" + i, historyList.get(i).esq).apply();
            prefs.edit().putString("extra" + i, historyList.get(i).extra).apply();
        }
    }

    public static void sendVerifRequest(String validationCode) {
        // Sends the code typed by the user with the number from the last saveVerification, quoted
        // and prefixed with an underscore.
        sendLocked = false;
        lastActionTime = now();
        sendCommand("QR,V,\"_" + lastNumber + "\"," + validationCode, 0);
    }

    static void resetVerifIfPending() {
        // Called from the senders. If a verification window is open, it is closed, host rotation
        // restarts at the first host, and the current connection is aborted and replaced through a
        // RECONNECT intent, so queued commands go out on a fresh connection.
        if (verifPending) {
            verifPending = false;
            lastActionTime = now();
            hostIndex = 0;
            if (connection != null) {
                connection.abort();
                connection = null;
            }
            reconnect(appContext);
        }
    }

    public static void sendRequestOrder(String zone, String street, String number, String floor, String phone) {
        // Clears the previously validated origin and any BAD details, and marks resultCode as
        // pending until the RD,V reply. It also replaces any queued QD,V. noteFirst and noteSecond
        // are joined with | and encoded as the last field.
        String sCP = noteFirst + "|" + noteSecond;
        sendLocked = false;
        resultCode = 255;
        badCode = "";
        badDetail = "";
        originCode = "";
        originAddress = "";
        originExtra = "";
        destAddress = zone;
        lastActionTime = now();
        removeSlotsMatching("QD", "V");
        sendCommand("QD,V,\"" + zone + "\"," + street + "," + number + "," + floor + ",\"" + phone + "\"," + selectedIndex + ","
                + CodecUtils.encodeBytes(sCP.getBytes()), 0);
    }

    static void removeSlotsMatching(String command, String subCommand) {
        // Matches on the command as queued, where field 1 is the subcommand; the sequence number
        // appears only in the sent text. An empty subCommand removes every entry of that command.
        if (slots == null) {
            return;
        }
        if (slots[0] == null) {
            return;
        }
        int pos = 0;
        // pos is not advanced after a removal, because removeSlot moves the next entry into pos.
        // Entries QD,S, QP,R, QD,S with ("QD","S") leave QP,R alone.
        while (pos < 50) {
            String strLine = slots[pos].getRaw();
            if (csvField(strLine, 0).equals(command) && (csvField(strLine, 1).equals(subCommand) || subCommand.length() == 0)) {
                removeSlot(pos);
            } else {
                pos++;
            }
        }
    }

    public static void sendOrderRegistration(String zone, String street, String number, String cellPhone) {
        // Same reset and replacement as sendRequestOrder, but floor and phone are left empty and
        // the encoded cellPhone goes, quoted, in the last field.
        sendLocked = false;
        resultCode = 255;
        badCode = "";
        badDetail = "";
        originCode = "";
        originAddress = "";
        originExtra = "";
        destAddress = zone;
        lastActionTime = now();
        removeSlotsMatching("QD", "V");
        sendCommand("QD,V,\"" + zone + "\"," + street + "," + number + ",,," + selectedIndex + ",\""
                + CodecUtils.encodeBytes(cellPhone.getBytes()) + "\"", 0);
    }

    private synchronized void reconnectIfNeeded() {
        // A connection whose verification window has expired is aborted first. A new
        // ConnectionThread to the next host starts only when the service is started and no
        // connection exists.
        if (isConnectionStale()) {
            if (connection != null) {
                connection.abort();
            }
            connection = null;
        }
        if (started && connection == null) {
            if (!connected && connState != 2) {
                connState = 0;
            }
            logInfo("Reconectando...");
            (connection = new ConnectionThread(nextHost(), 1902)).start();
        }
    }

    public static void sendOrderUpdate(String zone, String street, String number, String floor, String excludingCadets) {
        // Variant of sendRequestOrder with an empty phone field; its last field is the encoded
        // excludingCadets text, quoted.
        sendLocked = false;
        resultCode = 255;
        badCode = "";
        badDetail = "";
        originCode = "";
        originAddress = "";
        originExtra = "";
        destAddress = zone;
        lastActionTime = now();
        removeSlotsMatching("QD", "V");
        sendCommand("QD,V,\"" + zone + "\"," + street + "," + number + "," + floor + ",," + selectedIndex + ",\""
                + CodecUtils.encodeBytes(excludingCadets.getBytes()) + "\"", 0);
    }

    public static void markRatingTime() {
        // Starts the one-day wait checked by isRatingDue.
        PrefsHelper.open(appContext, "CliSrv", MODE_PRIVATE).edit().putLong("_fecha_pedido_calif", now()).apply();
    }

    public static void saveVerification(String numero, boolean smsAuto) {
        // Records the time and number and starts the SMS retriever. It then queues QR,R with the
        // quoted number, a fixed literal field, and 1 when the code may be read from SMS
        // automatically or 0 otherwise. The number is committed synchronously; the time is applied
        // asynchronously.
        PrefsHelper prefs = PrefsHelper.open(appContext, "CliSrv", MODE_PRIVATE);
        prefs.edit().putLong("ultVerif", now()).apply();
        prefs.edit().putString("ultNumero", numero).commit();
        verifState = 1;
        startSms(appContext);
        lastNumber = numero;
        sendLocked = false;
        lastVerifSent = lastActionTime = now();
        verifResult = "";
        String strDataString = "QR,R,\"_" + numero + "\",";
        strDataString += "6xK0DDLaeIm";
        strDataString += ",";
        if (smsAuto) {
            strDataString += "1";
        } else {
            strDataString += "0";
        }
        sendCommand(strDataString, 0);
    }

    public static void addChatId(String vrNumber) {
        // Appends vrNumber to the comma list in chatlist unless it is present: 10,11 plus 12 gives
        // 10,11,12, and an empty list gives 12. The scan ends at the first empty field, so an
        // empty vrNumber matches it and is not added.
        int pos = 0;
        SharedPreferences sp = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        String strVrs = sp.getString("chatlist", "");
        String v;
        do {
            v = csvField(strVrs, pos);
            if (v.equals(vrNumber)) {
                return;
            }
            pos++;
        } while (v.length() > 0);
        String updated = (strVrs.length() > 0 ? strVrs + "," : strVrs) + vrNumber;
        sp.edit().putString("chatlist", updated).apply();
    }

    static synchronized void removeSlot(int slot) {
        // Shifts every later entry up one and clears entry 49, keeping occupied entries packed
        // from index 0. It takes the class lock, as sendCommand and processSlots do.
        if (slots == null) {
            return;
        }
        for (; slot < 49; slot++) {
            copySlot(slot + 1, slot);
        }
        slots[49].remaining = 0;
        slots[49].attempts = 0;
        slots[49].setText("");
        slots[49].setRaw("");
        slots[49].setTime(0L);
    }

    public static void queueOutgoing(String str) {
        // Null and empty lines are ignored. Any queued line resets pendingLines, since something
        // is about to be written.
        if (str == null) {
            return;
        }
        if (str.length() == 0) {
            return;
        }
        String encoded = useEncoding ? "A" + CodecUtils.encodeText(str) : str;
        pendingLines = 0L;
        String line = encoded + "\n";
        outBuffer.accumulateAndGet(line, (buf, add) -> buf != null ? buf + add : add);
    }

    static void stampSlot() {
        // Marks the head as sent now and queues its sequence-numbered text.
        slots[0].setTime(now());
        queueOutgoing(slots[0].getText());
    }

    private void loadStoredId() {
        // An empty stored id leaves the current one unchanged.
        String storedId = getPref("ID", "");
        if (storedId.length() > 0) {
            setClientId(storedId);
        }
    }

    public static void addChatMessage(String vr, int messageSlot, String type, String msgTest, String msg) {
        // The tag is type$messageSlot$vr$time-in-ms. The new message is appended, and the entry at
        // index messageSlot of the updated list gets status 1; an index past the end throws
        // IndexOutOfBoundsException. The RZ,MSGVR reply later sets status 2 or 255.
        String tag = type + "$" + messageSlot + "$" + vr + "$" + now();
        ChatEntry e = new ChatEntry(msg, true, tag);
        List<ChatEntry> chat = loadMessages(vr);
        chat.add(e);
        chat.get(messageSlot).setStatus(1L);
        saveMessages(vr, chat);
        addChatId(vr);
        // Sent with 999 tries, so the message keeps being retried across reconnects. Text and tag
        // are both encoded.
        sendCommand("QZ,MSGVR," + vr + "," + type + "," + CodecUtils.encodeBytes(msg.getBytes()) + ","
                + CodecUtils.encodeBytes(tag.getBytes()), 999);
    }

    public static void saveMessages(String vr, List<ChatEntry> chat) {
        // Writes the format read by loadMessages: entries joined with |, fields with @, and text
        // encoded through CodecUtils.encodeBytes. Each save replaces the whole chat.
        SharedPreferences sp = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        StringBuilder pay = new StringBuilder();
        for (int i = 0; i < chat.size(); i++) {
            ChatEntry c = chat.get(i);
            String st = CodecUtils.encodeBytes(c.getText().getBytes()) + "@";
            st += c.isMine() ? "1@" : "0@";
            st += c.getTag() + "@" + c.getTime() + "@" + c.getStatus();
            if (pay.length() > 0) {
                pay.append("|");
            }
            pay.append(st);
        }
        sp.edit().putString("chatstore_" + vr, pay.toString()).apply();
    }

    static void saveDefaults() {
        // Skipped while defaultLat is empty.
        if (defaultLat.length() != 0) {
            PrefsHelper.open(appContext, "CliSrv", MODE_PRIVATE).edit().putString("str_Def_Lat", defaultLat).putString("str_Def_Lng", defaultLng)
                    .putInt("Def_Zoom", defaultZoom).putString("OSM", osmServers).apply();
        }
    }

    static boolean containsChat(String vr, String goodIds) {
        // Linear scan of the comma list; the first empty field ends it with false.
        int pos = 0;
        while (true) {
            String v = csvField(goodIds, pos);
            if (v.length() == 0) {
                return false;
            }
            if (v.equals(vr)) {
                return true;
            }
            pos++;
        }
    }

    static long now() {
        // Milliseconds since the epoch.
        return new Date().getTime();
    }

    static long toSeconds(long time) {
        // Truncates, so 1999 ms gives 1; a check such as >= 10 needs a full 10000 ms.
        return time / 1000L;
    }

    private int getNotificationIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.not_movil : R.drawable.not_movil_legado;
    }

    static void upsertHistory(Context context, String dir, String cod, String alt, String esq, String extra) {
        // An entry counts as the same address when cod, alt, esq and extra all match, and each
        // such entry is replaced by one carrying the new dir. Otherwise the address fills the
        // first entry with an empty cod, or is appended. The whole list is then rewritten.
        PrefsHelper prefs = PrefsHelper.open(context, "CliSrv", MODE_PRIVATE);
        loadHistory(context);
        int sz = historyList.size();
        boolean flagDuplicated = false;
        int emptyIndex = -1;
        for (int i = 0; i < sz; i++) {
            if (historyList.get(i).cod.equals(cod) && historyList.get(i).alt.equals(alt) && historyList.get(i).esq.equals(esq)
                    && historyList.get(i).extra.equals(extra)) {
                HistoryEntry ns = new HistoryEntry();
                ns.dir = dir;
                ns.cod = cod;
                ns.alt = alt;
                ns.esq = esq;
                ns.extra = extra;
                historyList.set(i, ns);
                flagDuplicated = true;
            }
            if (historyList.get(i).cod.equals("") && emptyIndex == -1) {
                emptyIndex = i;
            }
        }
        if (!flagDuplicated) {
            HistoryEntry e = new HistoryEntry();
            e.dir = dir;
            e.cod = cod;
            e.alt = alt;
            e.esq = esq;
            e.extra = extra;
            if (emptyIndex != -1) {
                historyList.set(emptyIndex, e);
            } else {
                historyList.add(e);
            }
        }
        //Guardar la lista completa.
        prefs.edit().putInt("hist_elem", historyList.size()).apply();
        for (int i = 0; i < historyList.size(); i++) {
            prefs.edit().putString("dir" + i, historyList.get(i).dir).apply();
            prefs.edit().putString("cod" + i, historyList.get(i).cod).apply();
            prefs.edit().putString("alt" + i, historyList.get(i).alt).apply();
            prefs.edit().putString("esq" + i, historyList.get(i).esq).apply();
            prefs.edit().putString("extra" + i, historyList.get(i).extra).apply();
        }
    }

    private void setStarted(boolean value) {
        // Keeps the persisted flag read by isStarted and the static flag in step.
        putPref("isStarted", value ? "TRUE" : "FALSE");
        started = value;
    }

    public static boolean canRequestOrders() {
        // True once 10 whole seconds have passed since the last QP,R; while lastOrdersRequestTime
        // is 0 it is true at once.
        return toSeconds(now() - lastOrdersRequestTime) >= 10L;
    }

    private synchronized boolean startMonitoring() {
        // loadStoredId runs on every call. Registration and the first connection happen only when
        // the service is not already started.
        serviceActive = true;
        loadStoredId();
        if (started) {
            return true;
        }
        setStarted(true);
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        (connection = new ConnectionThread(nextHost(), 1902)).start();
        return true;
    }

    public static boolean canRequestVehicle() {
        // True once 5 whole seconds have passed since the last QP,DP.
        return toSeconds(now() - lastDpTime) >= 5L;
    }

    //La verificacion esta pendiente y no hay red, o demoro mas de 30 segundos.
    boolean isConnectionStale() {
        // Checked by the monitor, both connection loops and reconnectIfNeeded, so expiry here
        // tears the connection down. With a network it turns true 30 whole seconds after
        // verifStartTime; with no network it is true at once.
        if (!verifPending) {
            return false;
        }
        if (!isNetworkConnected(appContext)) {
            return true;
        }
        return toSeconds(now() - verifStartTime) >= 30L;
    }

    /**
     * Maps the action string to a code and performs it. A null intent, which START_STICKY restarts
     * deliver, is treated as START, and an unknown action is treated as STOP.
     */
    public int handleIntent(Intent intent) {
        int action;
        if (intent != null) {
            if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.STOP")) {
                action = STATE_ACTION_STOP;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.START")) {
                action = STATE_ACTION_START;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.KEEP_ALIVE")) {
                action = STATE_ACTION_KEEPALIVE;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.RECONNECT")) {
                action = STATE_ACTION_RECONNECT;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.SAVE_STATUS")) {
                action = STATE_ACTION_SAVE_STATUS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.RESTORE_STATUS")) {
                action = STATE_ACTION_RESTORE_STATUS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.NOTIFICATION")) {
                action = STATE_ACTION_NOTIFICATION;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.START_TTS")) {
                action = STATE_ACTION_START_TTS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.STOP_TTS")) {
                action = STATE_ACTION_STOP_TTS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.USE_TTS")) {
                action = STATE_ACTION_USE_TTS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.CLEAR_ADDRESS")) {
                action = STATE_ACTION_CLEAR_ADDRESS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.START_SMS")) {
                action = STATE_ACTION_START_SMS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.STOP_SMS")) {
                action = STATE_ACTION_STOP_SMS;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.NOTIFY_GEN")) {
                action = STATE_ACTION_NOTIFY_GEN;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.STOPSVC")) {
                action = STATE_ACTION_STOP_SERVICE;
            } else if (intent.getAction().equals("com.fensavel.gael_clientes.servitaxi.STARTSVC")) {
                action = STATE_ACTION_START_SERVICE;
            } else {
                action = STATE_ACTION_STOP;
            }
        } else {
            //Reiniciado por el sistema, se restaura el estado anterior.
            logInfo("El servicio no se inicio con intent!!!");
            action = STATE_ACTION_START;
        }

        if (action == STATE_ACTION_STOP) {
            // STOP releases voice, saves the id, closes the connection and receiver, clears
            // notifications, ends the monitor and stops the service.
            if (ttsEngine != null) {
                ttsEngine.shutdown();
                ttsEngine = null;
            }
            serviceActive = false;
            saveClientId();
            stopConnection();
            notificationManager.cancelAll();
            if (monitor != null) {
                monitor.stopMonitor();
                monitor = null;
            }
            stopForeground(true);
            stopSelf();
        } else if (action == STATE_ACTION_START) {
            logInfo("El servicio se inicio con intent=" + intent);
            if (!startMonitoring()) {
                return 1;
            }
        } else if (action == STATE_ACTION_KEEPALIVE) {
            keepAlive();
        } else if (action == STATE_ACTION_RECONNECT) {
            retryConnection();
        } else if (action == STATE_ACTION_SAVE_STATUS) {
            saveClientId();
        } else if (action == STATE_ACTION_RESTORE_STATUS) {
            loadStoredId();
        } else if (action == STATE_ACTION_START_TTS) {
            startTtsInit(appContext);
        } else if (action == STATE_ACTION_STOP_TTS) {
            stopTtsEngine();
        } else if (action == STATE_ACTION_CLEAR_ADDRESS) {
            clearOrderFields();
        } else {
            // The remaining actions share this branch. USE_TTS speaks its TEXTO extra, and
            // START_SMS and STOP_SMS return at once. NOTIFY_GEN posts notification id 1 and speaks
            // the tts extra only when the engine exists.
            String texto;
            if (action == STATE_ACTION_USE_TTS) {
                texto = intent.getStringExtra("TEXTO");
            } else {
                if (action == STATE_ACTION_START_SMS) {
                    initSmsRetriever();
                    return action;
                }
                if (action == STATE_ACTION_STOP_SMS) {
                    stopRetriever();
                    return action;
                }
                if (action != STATE_ACTION_NOTIFY_GEN) {
                    return action;
                }
                Bundle bundle = intent.getExtras();
                Intent resultIntent = new Intent(this, Act_princ.class);
                // FLAG_IMMUTABLE is added only from Android M, where the flag exists.
                PendingIntent resultPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(this, 0, resultIntent, 0);
                notifyUser(bundle.getString("t"), bundle.getString("m"), 0, 1, resultPendingIntent);
                if (ttsEngine == null) {
                    return action;
                }
                texto = bundle.getString("tts");
            }
            speakMessage(texto);
        }
        return action;
    }

    boolean isNetworkConnected(Context context) {
        // Checks only the active network's connected state.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public String getVersionString() {
        // Format A<versionCode>+0*V<sdk>: versionCode 60 on SDK 30 gives A60+0*V30. A failed
        // lookup leaves versionCode at 0.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            logError(Log.getStackTraceString(e));
        }
        return "A" + versionCode + "+0" + "*V" + Build.VERSION.SDK_INT;
    }

    void startTtsInit(Context context) {
        // Persists Enable_TTS so onCreate restarts voice after a restart, and broadcasts that
        // voice is starting. The engine itself is created asynchronously.
        if (ttsEngine != null) {
            return;
        }
        broadcastIntent(new Intent("act.tts.iniciando"));
        putPref("Enable_TTS", "TRUE");
        new TtsInitTask().execute(context);
    }

    void stopTtsEngine() {
        // Clears the persisted flag so voice stays off after a restart.
        if (ttsEngine == null) {
            return;
        }
        putPref("Enable_TTS", "FALSE");
        ttsEngine.shutdown();
        ttsEngine = null;
    }

    void createNotificationChannels() {
        // On Android O and later, the body runs once per service instance, while channel is null.
        // It creates the high-importance gael_clientes_mv60 channel used by buildNotification and
        // the low-importance gael_clientes_conn channel used by the foreground notice, and deletes
        // an older channel id. channel ends up holding the second channel.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
            (channel = new NotificationChannel("gael_clientes_mv60", "Avisos de tus pedidos (Alta importancia)",
                    NotificationManager.IMPORTANCE_HIGH))
                    .setDescription("Este grupo de notificaciones avisa cuando un m\u00f3vil es asignado a un pedido y cuando dicho m\u00f3vil est\u00e1 llegando al domicilio. Es recomendable consultar la secci\u00f3n de ajustes de la aplicaci\u00f3n para modificar los tonos asociados a estas notificaciones.");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
            (channel = new NotificationChannel("gael_clientes_conn", "Pedidos vigentes", NotificationManager.IMPORTANCE_LOW))
                    .setDescription("Esta notificaci\u00f3n permite que se muestre el listado de tus pedidos vigentes");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
                nm.deleteNotificationChannel("gael_clientes_mv");
            }
        }
    }

    /**
     * Empty hook called by stopConnection.
     */
    public void releaseResources() {}

    public String getPref(String key, String defValue) {
        // Key and default are both encoded before the lookup and the result is decoded. These
        // entries therefore live under encoded keys, apart from plain keys such as RDVExtra that
        // are read through prefs directly.
        return CodecUtils.decodeText(prefs.getString(CodecUtils.encodeText(key), CodecUtils.encodeText(defValue)));
    }

    public void putPref(String key, String value) {
        prefs.edit().putString(CodecUtils.encodeText(key), CodecUtils.encodeText(value)).apply();
    }

    String getQueryParam(String query, String name) {
        // Parses a bare query string by adding a dummy URI in front: "D=abc&x=1" with name D gives
        // abc, and a missing name gives "". Uri decodes percent escapes in the value.
        String queryParameter = Uri.parse("http://localhost?" + query).getQueryParameter(name);
        return queryParameter == null ? "" : queryParameter;
    }

    public NotificationManager notifyUser(String title, String msg, int flags, int id, PendingIntent pdv) {
        // Flag bits: 1 adds insistent and auto-cancel, 2 replaces all flags with ongoing and
        // no-clear, 4 adds auto-cancel, and 8 makes buildNotification skip sound and vibration.
        // Chat messages use 8. Order notices use 0 with id 1, so each new notice replaces the
        // previous one.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = buildNotification(title, msg, pdv, (flags & 8) > 0);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = builder.build();
        if ((flags & 1) > 0) {
            notification.flags = notification.flags | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        }
        if ((flags & 2) > 0) {
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        if ((flags & 4) > 0) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        nm.notify(id, notification);
        return nm;
    }

    public NotificationCompat.Builder buildNotification(String title, String msg, PendingIntent pdv, boolean silent) {
        // Sound and vibration are produced here by hand from the ringer mode, not through the
        // builder. Silent mode does nothing, vibrate mode runs a fixed pattern once, and normal
        // mode plays the default notification sound or the one-shot override. The override is
        // cleared even when silent is true.
        createNotificationChannels();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "gael_clientes_mv60").setSmallIcon(getNotificationIcon()).setContentTitle(title).setContentText(msg).setContentIntent(pdv);
        if (!silent) {
            if (ringtone.length() > 0) {
                soundUri = Uri.parse(ringtone);
            }
            int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                Log.i("MyApp", "Silent mode");
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(new long[]{100L, 200L, 200L, 300L, 500L, 400L, 1000L, 500L, 800L, 300L, 1000L, 500L}, -1);
                }
            } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                new SoundPlayer().playUri(appContext, soundUri);
            }
        }
        ringtone = "";
        return builder;
    }

    void playChatSound() {
        // Exceptions are only logged, so a failed sound does not stop message handling.
        try {
            new SoundPlayer().playRes(appContext, R.raw.chat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void playBurbujaSound() {
        try {
            new SoundPlayer().playRes(appContext, R.raw.burbuja);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isInQueue(String cmd) {
        // Compares field 0 of the sent text case-insensitively, and stops at the first free entry
        // because occupied entries are packed from index 0.
        String wantedCmd = cmd.toUpperCase(Locale.US);
        for (int i = 0; i < 50; i++) {
            if (slots[i].remaining == 0) {
                return false;
            }
            if (getField(slots[i].getText(), 0).toUpperCase(Locale.US).equals(wantedCmd)) {
                return true;
            }
        }
        return false;
    }

    public void handleServerLine(String line) {
        String frame = line;
        // Runs on the reader thread, once per line. appContext is refreshed so the static helpers
        // called from here have a context.
        appContext = this;
        int i = 0;
        // An A prefix marks an encoded line.
        if (line.startsWith("A") && useEncoding) {
            frame = CodecUtils.decodeText(line.substring(1));
        }
        if (frame.length() == 0) {
            return;
        }
        if (!useEncoding) {
            StringBuilder tx = new StringBuilder();
            for (int k = 0; k < frame.length(); k++) {
                tx.append(CodecUtils.mapChar(frame.charAt(k)));
            }
            frame = tx.toString();
        }
        Locale locale = Locale.US;
        // A reply's field 1 is the sequence number inserted by sendCommand. After handleReply
        // updates state, every queued entry whose sent text has the same field 1 is removed. The
        // index is not advanced after a removal, because the next entry moves into place. Replies
        // with an empty field 1 are ignored.
        if (frame.toUpperCase(locale).charAt(0) == 'R') {
            //Respuestas, se borran de pendientes
            String prefix = getField(frame, 1).toUpperCase(locale);
            if (prefix.length() > 0) {
                handleReply(frame);
                while (i < 50) {
                    if (slots[i].remaining == 0) {
                        return;
                    }
                    if (getField(slots[i].getText(), 1).toUpperCase(Locale.US).equals(prefix)) {
                        removeSlot(i);
                        continue;
                    }
                    i++;
                }
            }
            return;
        }
        // QK is a keep-alive from the server, answered with RK. It is not stored as lastRaw, so
        // each repeat is answered too.
        if (getField(frame, 0).toUpperCase(locale).equals("QK")) {
            queueOutgoing("RK");
            return;
        }
        // A frame identical to the previous one is treated as a retransmission: the previous reply
        // is sent again and nothing is processed twice.
        if (frame.equals(lastRaw)) {
            queueOutgoing(lastMessage);
            return;
        }
        lastPrefix = getField(frame, 1);
        lastRaw = frame;
        String st = frame.replace("\n", "");
        // Verification success pushed by the server: store the new id, acknowledge it, and tell
        // the verification screen.
        if (getField(st, 0).toUpperCase(locale).equals("QR") && getField(st, 2).toUpperCase(locale).equals("V")
                && getField(st, 3).toUpperCase(locale).equals("OK")) {
            clientId = getField(st, 4);
            saveClientId();
            sendReply("RR," + lastPrefix + ",V,OK");
            broadcastIntent(new Intent("act.verif2.ok"));
            return;
        }
        if (getField(st, 0).toUpperCase(locale).equals("QN")) {
            // N means a vehicle was assigned and D that it is arriving. The user is notified only
            // when the matching setting is on, and the ringtone override is used only when no
            // voice engine will speak. The acknowledgement is sent either way.
            if (getField(st, 2).toUpperCase(locale).equals("N")) {
                if (avisoAsignado) {
                    Intent loadOrderIntent = new Intent(this, Act_pedidos.class);
                    PendingIntent pdv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.getActivity(this, 0, loadOrderIntent, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, loadOrderIntent, 0);
                    String msg = "El m\u00f3vil " + getField(st, 4) + " fue asignado a " + getField(st, 3);
                    if (ttsEngine == null) {
                        ringtone = prefs.getString("Tono_Asignado", "");
                    }
                    notifyUser("M\u00f3vil asignado", msg, 0, 1, pdv);
                    if (ttsEngine != null) {
                        speakMessage(msg);
                    }
                    broadcastIntent(new Intent("act.mensaje"));
                }
                sendReply("RN," + lastPrefix + ",N,OK");
                return;
            }
            if (getField(st, 2).toUpperCase(locale).equals("D")) {
                if (avisoDomicilio) {
                    Intent loadOrderIntent = new Intent(this, Act_pedidos.class);
                    PendingIntent pdv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.getActivity(this, 0, loadOrderIntent, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, loadOrderIntent, 0);
                    String msg = "El m\u00f3vil " + getField(st, 4) + " est\u00e1 llegando a " + getField(st, 3);
                    if (ttsEngine == null) {
                        ringtone = prefs.getString("Tono_Domicilio", "");
                    }
                    notifyUser("El m\u00f3vil ya est\u00e1 llegando", msg, 0, 1, pdv);
                    if (ttsEngine != null) {
                        speakMessage("Atenci\u00f3n: " + msg);
                    }
                    broadcastIntent(new Intent("act.mensaje"));
                }
                sendReply("RN," + lastPrefix + ",D,OK");
                return;
            }
            // Unknown QN subtypes get a ? answer.
            sendReply("RN," + lastPrefix + ",?");
        }
        if (getField(st, 0).toUpperCase(locale).equals("QZ")) {
            // A is a ping that also opens a verification window unless one is already open. Unless
            // a user command or reconnect closes it first, the monitor drops and reopens the
            // connection 30 seconds later.
            if (getField(st, 2).toUpperCase(locale).equals("A")) {
                //Ping. Responder y efectuar verificacion.
                sendReply("RZ," + lastPrefix + ",A,OK");
                if (!verifPending) {
                    verifStartTime = now();
                    verifPending = true;
                }
                return;
            }
            if (getField(st, 2).toUpperCase(locale).equals("MSGVR")) {
                // Incoming chat message: field 3 is the chat id, field 4 the encoded text whose
                // first character is the type, and field 5 the tag.
                String vr = getField(st, 3);
                String texto = getField(st, 4);
                String tag = getField(st, 5);
                String decoded = new String(CodecUtils.decodeBytes(texto));
                //T = texto, G = ubicacion.
                char type = decoded.charAt(0);
                String cuerpo = decoded.substring(1);
                List<ChatEntry> chat = loadMessages(vr);
                ChatEntry e = new ChatEntry(decoded, false, tag);
                // A tag already stored means the server resent the message; it is not stored again
                // but is still acknowledged below.
                if (!isDuplicateMessage(tag, chat)) {
                    e.setTime(now());
                    // When the chat is not on screen, the user gets a sound or spoken text and a
                    // silent notification (id 1004, flag 8) that opens the chat. When it is open,
                    // only the bubble sound plays and the unread counter is cleared.
                    if (!activeChatVr.equals(vr)) {
                        if (ttsEngine == null) {
                            playChatSound();
                        } else {
                            if (type == 'T') {
                                speakMessage("El conductor te ha escrito: " + cuerpo);
                            }
                            if (type == 'G') {
                                speakMessage("El conductor te ha enviado una ubicaci\u00f3n");
                            }
                        }
                        Intent loadOrderIntent = new Intent(this, Act_chat.class);
                        loadOrderIntent.putExtra("vr", vr);
                        PendingIntent pdv = PendingIntent.getActivity(this, 0, loadOrderIntent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                        : PendingIntent.FLAG_UPDATE_CURRENT);
                        if (type == 'T') {
                            notifyUser("El conductor te ha escrito", cuerpo, 8, 1004, pdv);
                        }
                        if (type == 'G') {
                            notifyUser("El conductor te ha enviado una ubicaci\u00f3n", "", 8, 1004, pdv);
                        }
                    }
                    chat.add(e);
                    saveMessages(vr, chat);
                    if (!activeChatVr.equals(vr)) {
                        incrementPendingVr(vr);
                    } else {
                        clearChatPending(vr);
                        playBurbujaSound();
                    }
                    addChatId(vr);
                    if (activeChatVr.equals(vr)) {
                        broadcastIntent(new Intent("act.mensajesQZ.recibido"));
                    }
                }
                // Acknowledged even for duplicates, so the server stops resending.
                sendReply("RZ," + lastPrefix + ",MSGVR,OK," + tag);
            }
        }
    }

    void updatePhoto() {
        // photoUrl arrives packed. After unpacking it is a query string; its D parameter is kept
        // as the URL and persisted.
        photoUrl = getQueryParam(CodecUtils.unpackText(photoUrl), "D");
        prefs.edit().putString("_act_pedidos_foto", photoUrl).apply();
    }

    void parseAddressConfig(String extra) {
        // Every field is reset to its default before parsing, so a key missing from the JSON
        // clears the earlier value, and empty or invalid text leaves only defaults. Text fields
        // are decoded with CodecUtils.decodeBytes only when non-empty.
        String text = CodecUtils.unpackText(extra);
        if (addressDialog == null) {
            addressDialog = new AddressDialogConfig();
        }
        AddressDialogConfig config = addressDialog;
        config.active = false;
        config.rmEnabled = false;
        config.rms = "";
        config.direst = "";
        config.text = "";
        config.textHint = "";
        config.txtDirText = "";
        config.textEdit = 1;
        config.textNmd = "";
        config.direstEnabled = false;
        try {
            if (text.length() > 0) {
                JSONObject jObj = new JSONObject(text);
                addressDialog.rmEnabled = jObj.optInt("rm", 0) == 1;
                addressDialog.rms = jObj.optString("rms", "");
                addressDialog.direstEnabled = jObj.optInt("direst", 0) == 1;
                String tx = jObj.optString("s_direst", "");
                addressDialog.direst = tx.length() > 0 ? new String(CodecUtils.decodeBytes(tx)) : tx;
                tx = jObj.optString("s_text", "");
                addressDialog.text = tx.length() > 0 ? new String(CodecUtils.decodeBytes(tx)) : tx;
                addressDialog.textEdit = jObj.optInt("s_text_edit", 1);
                tx = jObj.optString("s_txtDirText", "");
                addressDialog.txtDirText = tx.length() > 0 ? new String(CodecUtils.decodeBytes(tx)) : tx;
                tx = jObj.optString("s_text_hint", "");
                addressDialog.textHint = tx.length() > 0 ? new String(CodecUtils.decodeBytes(tx)) : tx;
                tx = jObj.optString("s_text_nmd", "");
                addressDialog.textNmd = tx.length() > 0 ? new String(CodecUtils.decodeBytes(tx)) : tx;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void parseTrips(String text) {
        // Clears the list first; if parsing fails part way, the trips parsed before the failure
        // remain. Text fields are URL-decoded as UTF-8, and fv is converted from the packed DOS
        // form to epoch ms.
        tripList.clear();
        califNotes = "";
        try {
            JSONObject jObj = new JSONObject(text);
            minTime = jObj.optInt("mint");
            maxTime = jObj.optInt("maxt");
            califNotes = URLDecoder.decode(jObj.optString("calif_notas"), "UTF-8");
            JSONArray jArr = jObj.optJSONArray("r");
            for (int i = 0; i < jArr.length(); i++) {
                TripRecord newTrip = new TripRecord();
                JSONObject jo = jArr.optJSONObject(i);
                newTrip.vr = jo.optLong("vr");
                newTrip.direction = URLDecoder.decode(jo.optString("d"), "UTF-8");
                newTrip.mode = jo.optString("m");
                newTrip.modeDetail = URLDecoder.decode(jo.optString("md"), "UTF-8");
                newTrip.chat = URLDecoder.decode(jo.optString("ch"), "UTF-8");
                newTrip.fv = parseDosDate(jo.optLong("fv"));
                newTrip.completed = jo.optLong("c") == 1L;
                tripList.add(newTrip);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Rota entre los servidores disponibles.
    public String nextHost() {
        // Returns the host at hostIndex and advances the index. An index past the end wraps to the
        // first host, so successive connections cycle through the first, second and third hosts
        // and back to the first.
        String hosts = "gael.movilred.example,gael2.movilred.example,movilred.gael.example";
        String result = hosts;
        String host = getField(hosts, hostIndex);
        if (host.length() == 0) {
            hostIndex = 0;
            host = getField(hosts, 0);
            if (host.length() != 0) {
                result = host;
            }
        } else {
            result = host;
        }
        hostIndex++;
        return result;
    }

    void parseLoginConfig(String data) {
        // Applied only when v is 1, and the locality labels only when loc is also 1. The map
        // defaults are saved at once when def_lat is non-empty, so loadDefaults finds them in the
        // next process. Each flag and label falls back to the value given in its opt call when the
        // key is absent.
        String text = CodecUtils.unpackText(data);
        try {
            JSONObject jObj = new JSONObject(text.length() == 0 ? "{}" : text);
            if (jObj.optInt("v", 0) == 1) {
                if (jObj.optInt("loc", 0) == 1) {
                    localityLabel = jObj.optString("lstr", "Localidad");
                    localitySelectLabel = jObj.optString("lselstr", "Localidad") + ": ";
                    localityData = jObj.optJSONArray("locdata");
                }
                osmServers = jObj.optString("osm");
                defaultLat = jObj.optString("def_lat");
                defaultLng = jObj.optString("def_lng");
                defaultZoom = jObj.optInt("def_zoom", 15);
                saveDefaults();
                presEnabled = jObj.optInt("pres", 0) == 1;
                chatEnabled = jObj.optInt("chat", 0) == 1;
                localityEnabled = jObj.optInt("loca", 0) == 1;
                ticketEnabled = jObj.optInt("ticket", 1) == 1;
                ticketLabel = jObj.optString("str_ticket", "Con ticket");
                baulEnabled = jObj.optInt("baulgde", 1) == 1;
                baulLabel = jObj.optString("str_baulgde", "Con ba\u00fal grande y desocupado");
                sillaEnabled = jObj.optInt("silla", 1) == 1;
                sillaLabel = jObj.optString("str_silla", "Con silla de ruedas");
                autoEnabled = jObj.optInt("autogde", 1) == 1;
                autoLabel = jObj.optString("str_autogde", "M\u00f3vil grande o amplio");
                cambioEnabled = jObj.optInt("cambio", 1) == 1;
                cambioLabel = jObj.optString("str_cambio", "Con cambio de");
                generoEnabled = jObj.optInt("genero", 0) == 1;
                mascotaEnabled = jObj.optInt("mascota", 1) == 1;
                mascotaLabel = jObj.optString("str_mascota", "PG,Perro grande|PP,Perro chiquito|G,Gato");
                ubicacionLabel = jObj.optString("str_dir_ubicacion", "Direcci\u00f3n de tu ubicaci\u00f3n (Para enviar al chofer):");
                String legend = jObj.optString("ley_mapa", "");
                mapLegend = legend.length() > 0 ? new String(CodecUtils.decodeBytes(legend)) : legend;
                String payments = jObj.optString("medios_pago", "");
                paymentMethods = payments.length() > 0 ? new String(CodecUtils.decodeBytes(payments)) : payments;
                calleSEnabled = jObj.optInt("calle_s", 0) == 1;
                localityEnabled = jObj.optInt("loca", 0) == 1;
                if (calleSEnabled) {
                    String msg = jObj.optString("msg_calle_s", "");
                    if (msg.length() > 0) {
                        calleSMessage = new String(CodecUtils.decodeBytes(msg));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getField(String data, int field) {
        // Same parsing as csvField, as an instance method.
        if (data == null) {
            return "";
        }
        if (data.length() == 0) {
            return "";
        }
        String[] result = data.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        if (result.length <= field) {
            return "";
        }
        if (result[field] != null && result[field].length() != 0) {
            if (result[field].charAt(0) == '"') {
                result[field] = result[field].substring(1, result[field].length() - 1);
            }
            if (result[field].length() > 0 && result[field].charAt(result[field].length() - 1) == '"') {
                result[field] = result[field].substring(0, result[field].length());
            }
            return result[field];
        }
        return "";
    }

    void handleReply(String msg) {
        // Dispatches on field 0, the reply type, and field 2, the subcommand; field 1 is the
        // sequence number, which the caller handles.
        String cmd = getField(msg, 0);
        Locale locale = Locale.US;
        if (cmd.toUpperCase(locale).equals("RD")) {
            // On OK, fields 4 to 12 go into the origin and destination fields. Field 14 becomes
            // the address dialog config and is persisted as RDVExtra, so onCreate can restore it.
            if (getField(msg, 2).toUpperCase(locale).equals("V")) {
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    originCode = getField(msg, 4);
                    originAddress = getField(msg, 5);
                    destAddress = getField(msg, 6);
                    destCode = getField(msg, 7);
                    destAlt = getField(msg, 8);
                    destExtra = getField(msg, 9);
                    originExtra = getField(msg, 10);
                    destRef = getField(msg, 11);
                    destStreet = getField(msg, 12);
                    originSlot = originExtra;
                    chatNumber = originCode;
                    detailText = new String(CodecUtils.decodeBytes(getField(msg, 13)));
                    prefs.edit().putString("RDVExtra", getField(msg, 14)).apply();
                    parseAddressConfig(getField(msg, 14));
                    resultCode = 1;
                } else if (getField(msg, 3).toUpperCase(locale).equals("ERR1")) {
                    historyErrList.clear();
                    // Field 4 is the number of alternatives and field 5 the fields per
                    // alternative, starting at field 6. With 2 alternatives of 3 fields, the first
                    // uses fields 6 to 8 and the second 9 to 11. A fourth field is esq and a fifth
                    // is extra; fewer than 3 fields per entry yields no alternatives.
                    int count = isNumeric(getField(msg, 4)) ? Integer.parseInt(getField(msg, 4)) : 0;
                    int elements;
                    if (isNumeric(getField(msg, 5))) {
                        elements = Integer.parseInt(getField(msg, 5));
                    } else {
                        elements = 0;
                    }
                    if (elements >= 3) {
                        for (int i = 0; i < count; i++) {
                            HistoryEntry e = new HistoryEntry();
                            int pos = i * elements;
                            e.dir = getField(msg, pos + 6);
                            e.cod = getField(msg, pos + 1 + 6);
                            e.alt = getField(msg, pos + 2 + 6);
                            if (elements >= 4) {
                                e.esq = getField(msg, pos + 3 + 6);
                            }
                            if (elements >= 5) {
                                pos += 4;
                                e.extra = getField(msg, pos + 6);
                            }
                            historyErrList.add(e);
                        }
                    }
                    resultCode = 3;
                } else if (getField(msg, 3).toUpperCase(locale).equals("BAD")) {
                    resultCode = 4;
                    badCode = getField(msg, 4);
                    badDetail = getField(msg, 5);
                } else if (getField(msg, 3).toUpperCase(locale).equals("LOCKED")) {
                    resultCode = 5;
                    lockedReason = getField(msg, 4);
                } else {
                    resultCode = 2;
                    badDetail = new String(CodecUtils.decodeBytes(getField(msg, 4)));
                }
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("S")) {
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    searchResults.clear();
                    // Same layout as ERR1: count in field 4 and fields per result in field 5,
                    // starting at field 6, with name, code and enabled flag ("1") first.
                    int count = isNumeric(getField(msg, 4)) ? Integer.parseInt(getField(msg, 4)) : 0;
                    int elements;
                    if (isNumeric(getField(msg, 5))) {
                        elements = Integer.parseInt(getField(msg, 5));
                    } else {
                        elements = 0;
                    }
                    if (elements >= 3) {
                        for (int i = 0; i < count; i++) {
                            SearchResult e = new SearchResult();
                            int pos = i * elements;
                            e.setName(getField(msg, pos + 6));
                            e.setCode(getField(msg, pos + 1 + 6));
                            e.setEnabled(getField(msg, pos + 2 + 6).equals("1"));
                            // Detail and extra are read only when there are at least 5 fields per
                            // result.
                            if (elements >= 5) {
                                e.setDetail(getField(msg, pos + 3 + 6));
                                pos += 4;
                                e.setExtra(getField(msg, pos + 6));
                            }
                            searchResults.add(e);
                        }
                        resultCode2 = 1;
                    }
                } else {
                    resultCode2 = 2;
                }
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("D")) {
                errorText = "";
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    // A confirmed detail puts the service in the foreground with the
                    // pending-orders notice.
                    dispatchState = 1;
                    startForegroundSvc(this);
                } else if (getField(msg, 3).toUpperCase(locale).equals("ERR1")) {
                    errorText = getField(msg, 4);
                    dispatchState = 3;
                } else {
                    dispatchState = 2;
                }
                return;
            }
        }
        if (getField(msg, 0).toUpperCase(locale).equals("RC")) {
            // 1 marks the trip list as acknowledged. 2 parses the packed list in field 4, marks it
            // loaded and records when.
            if (getField(msg, 2).toUpperCase(locale).equals("L")) {
                if (getField(msg, 3).toUpperCase(locale).equals("1")) {
                    trackingState = 1;
                }
                if (getField(msg, 3).toUpperCase(locale).equals("2")) {
                    parseTrips(CodecUtils.unpackText(getField(msg, 4)));
                    trackingState = 2;
                    lastFetchTime = now();
                }
            }
            if (getField(msg, 2).toUpperCase(locale).equals("I")) {
                lastStatusText = CodecUtils.unpackText(getField(msg, 3));
            }
            //Respuesta a la calificacion.
            if (getField(msg, 2).toUpperCase(locale).equals("C")) {
                // 1 confirms the rating and stores its time, which isRatingDue needs before it can
                // return true; 2 reports failure.
                String sResult = getField(msg, 3);
                ratingSent = false;
                if (sResult.equals("1")) {
                    broadcastIntent(new Intent("act.calif2.procesar.ok"));
                    PrefsHelper califPrefs = PrefsHelper.open(appContext, "CliSrv", MODE_PRIVATE);
                    if (califPrefs != null) {
                        califPrefs.edit().putLong("_fecha_calif", now()).apply();
                    }
                }
                if (sResult.equals("2")) {
                    broadcastIntent(new Intent("act.calif2.procesar.fallo"));
                }
            }
        }
        if (getField(msg, 0).toUpperCase(locale).equals("RL")) {
            // OK marks the login and applies the configuration in field 3. BADID forgets the
            // stored id. UPDATE records the URL in field 3.
            if (getField(msg, 2).toUpperCase(locale).equals("OK")) {
                loggedIn = true;
                parseLoginConfig(getField(msg, 3));
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("BADID")) {
                loggedIn = false;
                verifState = 0;
                clientId = "";
                saveClientId();
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("UPDATE")) {
                loggedIn = false;
                updateUrl = getField(msg, 3);
                return;
            }
        }
        if (getField(msg, 0).toUpperCase(locale).equals("RP")) {
            if (getField(msg, 2).toUpperCase(locale).equals("R")) {
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    // Field 4 is the order count and field 5 the fields per order, starting at
                    // field 6: id, number, address, timestamp, two optional numbers, vehicle,
                    // status and, with 9 or more fields, a note. The new list replaces orderList
                    // only after the loop; if parsing throws, the orders parsed so far are kept.
                    StringBuilder ordersDetected = new StringBuilder();
                    List<OrderInfo> newList = new ArrayList<>();
                    try {
                        int result = Integer.parseInt(getField(msg, 4));
                        int elements = Integer.parseInt(getField(msg, 5));
                        for (int i = 0; i < result; i++) {
                            OrderInfo a = new OrderInfo();
                            int pos = i * elements + 6;
                            a.id = getField(msg, pos);
                            if (ordersDetected.length() > 0) {
                                ordersDetected.append(",");
                            }
                            ordersDetected.append(a.id);
                            a.number = getField(msg, pos + 1);
                            a.address = getField(msg, pos + 2);
                            a.timestamp = Long.parseLong(getField(msg, pos + 3));
                            a.startValue = 0L;
                            a.endValue = 0L;
                            if (isNumeric(getField(msg, pos + 4))) {
                                a.startValue = Long.parseLong(getField(msg, pos + 4));
                            }
                            if (isNumeric(getField(msg, pos + 5))) {
                                a.endValue = Long.parseLong(getField(msg, pos + 5));
                            }
                            a.vehicle = getField(msg, pos + 6);
                            a.status = getField(msg, pos + 7);
                            if (elements >= 9) {
                                a.note = getField(msg, pos + 8);
                            }
                            newList.add(a);
                        }
                    } catch (Exception ex) {}
                    orderList = newList;
                    // Any current order keeps the service in the foreground, and no orders removes
                    // the notice. Chats of orders no longer listed are pruned.
                    if (orderList.size() > 0) {
                        startForegroundSvc(this);
                    } else {
                        stopForeground(true);
                    }
                    pruneChats(ordersDetected.toString());
                }
                // Screens are told even when the reply was not OK.
                ordersChanged = true;
                broadcastIntent(new Intent("act.pedidos.cambiado"));
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("D")) {
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    dispatchState = 1;
                } else {
                    dispatchState = 2;
                    if (getField(msg, 3).toUpperCase(locale).equals("ERR1")) {
                        dispatchState = 3;
                    }
                }
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("C")) {
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    cancelState = 1;
                } else if (getField(msg, 3).toUpperCase(locale).equals("STRERR")) {
                    cancelError = getField(msg, 4);
                    cancelState = 3;
                } else {
                    cancelState = 2;
                }
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("DM")) {
                // On OK, fields 5 to 8 give order id, vehicle and coordinates. An unknown order id
                // creates a new entry.
                if (!getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    dmStatus = 1;
                } else {
                    try {
                        OrderInfo a = findOrCreateOrder(getField(msg, 5));
                        a.vehicle = getField(msg, 6);
                        a.lat = Long.parseLong(getField(msg, 7));
                        a.lng = Long.parseLong(getField(msg, 8));
                        dmStatus = 0;
                    } catch (Exception ex) {
                        dmStatus = 2;
                    }
                }
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("DP")) {
                // On OK, field 4 is the order id and field 5 the address. Coordinates in fields 6
                // and 7 are used only when numeric, otherwise they stay 0.
                if (!getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    dpStatus = 1;
                } else {
                    try {
                        String id = getField(msg, 4);
                        OrderInfo r = findOrCreateOrder(id);
                        r.id = id;
                        r.address = getField(msg, 5);
                        r.lat = 0L;
                        r.lng = 0L;
                        if (isNumeric(getField(msg, 6))) {
                            r.lat = Long.parseLong(getField(msg, 6));
                        }
                        if (isNumeric(getField(msg, 7))) {
                            r.lng = Long.parseLong(getField(msg, 7));
                        }
                        dpStatus = 0;
                    } catch (Exception ex) {
                        dpStatus = 2;
                        logError("Error procesando datos del movil actual: " + ex.toString());
                    }
                }
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("F")) {
                // Field 5 holds the packed photo reference passed to updatePhoto.
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    photoUrl = getField(msg, 5);
                    updatePhoto();
                    photoLoading = false;
                    photoLoaded = true;
                }
                return;
            }
        }
        if (getField(msg, 0).toUpperCase(locale).equals("RR")) {
            if (getField(msg, 2).toUpperCase(locale).equals("R")) {
                // Any result other than OK clears the recorded request time, so isVerifAllowed
                // allows a new attempt at once.
                String resultText = verifResult = getField(msg, 3).toUpperCase(locale);
                verifDetail = "";
                if (!resultText.equals("OK")) {
                    //Invalidar fecha de verificacion.
                    clearVerifTime();
                    verifDetail = new String(CodecUtils.decodeBytes(getField(msg, 4).toUpperCase(locale)));
                    broadcastIntent(new Intent("act.verif2.fallo.detalles"));
                }
            }
            if (getField(msg, 2).toUpperCase(locale).equals("V")) {
                // OK stores the id in field 4. BAD, ERR and any other result clear the stored id
                // and set verifState to 3, 4 or 0.
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    clientId = getField(msg, 4);
                    saveClientId();
                    return;
                }
                if (getField(msg, 3).toUpperCase(locale).equals("BAD")) {
                    clientId = "";
                    saveClientId();
                    verifState = 3;
                    return;
                }
                boolean isError = getField(msg, 3).toUpperCase(locale).equals("ERR");
                clientId = "";
                saveClientId();
                if (isError) {
                    verifState = 4;
                    return;
                }
                verifState = 0;
            }
        }
        if (getField(msg, 0).toUpperCase(locale).equals("RZ")) {
            if (getField(msg, 2).toUpperCase(locale).equals("PC1")) {
                // QUEUE means the server holds the order in a queue, with the ticket in field 4.
                // One second later a QZ,PCA1,Q poll is queued and queueCount counts the polls; an
                // interrupted sleep sets newOrderStatus to 1.
                if (getField(msg, 3).toUpperCase(locale).equals("QUEUE")) {
                    queueTicket = getField(msg, 4);
                    //Se vuelve a consultar la cola al segundo.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                                queueCount++;
                                sendCommand("QZ,PCA1,Q," + queueTicket, 0);
                            } catch (Exception ex) {
                                newOrderStatus = 1;
                            }
                        }
                    }).start();
                    return;
                }
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    newOrderResult = new String(CodecUtils.decodeBytes(getField(msg, 4)));
                    newOrderStatus = 0;
                    return;
                }
                if (getField(msg, 3).toUpperCase(locale).equals("ERR")) {
                    newOrderError = new String(CodecUtils.decodeBytes(getField(msg, 4)));
                    newOrderStatus = 0;
                    return;
                }
                // Any other result counts as failure.
                newOrderStatus = 1;
                return;
            }
            if (getField(msg, 2).toUpperCase(locale).equals("PA")) {
                if (getField(msg, 3).toUpperCase(locale).equals("OK")) {
                    paStatus = 0;
                    return;
                }
                paError = CodecUtils.unpackText(getField(msg, 4));
                paStatus = 1;
                return;
            }
            //Confirmacion de mensajes de chat enviados.
            if (getField(msg, 2).toUpperCase(locale).equals("MSGVR")) {
                // Finds the first own message with this tag still below status 2, and sets 2 when
                // it is confirmed or 255 on ERR. It then saves, broadcasts an update and plays the
                // sent sound.
                String vr = getField(msg, 4);
                String tag = new String(CodecUtils.decodeBytes(getField(msg, 5)));
                List<ChatEntry> chat = loadMessages(vr);
                for (int i = 0; i < chat.size(); i++) {
                    if (chat.get(i).getTag().equals(tag) && chat.get(i).getStatus() < 2L) {
                        if (getField(msg, 3).toUpperCase(Locale.US).equals("ERR")) {
                            chat.get(i).setStatus(255L);
                        } else {
                            chat.get(i).setStatus(2L);
                        }
                        saveMessages(vr, chat);
                        addChatId(vr);
                        broadcastIntent(new Intent("act.mensajesQZ.update"));
                        try {
                            new SoundPlayer().playRes(appContext, R.raw.chatsend);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                }
            }
        }
    }

    //Adapta el texto para que el motor de voz lo pronuncie correctamente.
    public void speakMessage(String text) {
        // Rewrites the text in stages so the voice engine reads it naturally. It lower-cases it
        // and removes quotes, drops clock times and long numbers, and expands money, hours and
        // day/month forms. It then replaces abbreviations and names word by word before speaking.
        if (ttsEngine == null) {
            return;
        }
        if (text == null) {
            return;
        }
        String spokenText = text.toLowerCase(Locale.getDefault()).replace("\"", " ");
        String emitirOK = "";
        int pos = 0;
        //Elimino horas como (20:20:14).
        while (true) {
            // Removes times in parentheses that include seconds, such as (20:20:14). The pattern
            // is rebuilt on each pass, and the loop ends when no match remains.
            Matcher m = Pattern.compile("\\(\\d{1,2}\\:\\d{1,2}\\:\\d{1,2}\\)").matcher(spokenText);
            if (!m.find()) {
                break;
            }
            spokenText = spokenText.replace(m.group(0), "");
        }
        //Elimino numeros de 11 cifras o mas.
        while (true) {
            // Numbers of 11 or more digits are dropped entirely.
            Matcher m = Pattern.compile("\\d{11,}").matcher(spokenText);
            if (!m.find()) {
                break;
            }
            spokenText = spokenText.replace(m.group(0), "");
        }
        // c/ and p/ become con and para, and 1/2 becomes media. This runs before the date stage,
        // so 1/2 is not read as a date.
        spokenText = spokenText.replace("(", " ").replace(")", " ").replace("!", "").replace("c/", "con ").replace("p/", "para ")
                .replace("1/2", "media").replace("*", "");
        String replacement = "buenos aires";
        spokenText = spokenText.replace("bs. as", "buenos aires").replace("bs.as.", "buenos aires");
        String original = "bs as";
        //Montos en pesos.
        while (true) {
            // Each pass first applies the replacement found on the previous pass (the first pass
            // replaces bs as), then looks for the next amount. $150.50 becomes 150 pesos con 50
            // centavos, and $ 80 becomes 80 pesos.
            spokenText = spokenText.replace(original, replacement);
            Matcher m = Pattern.compile("\\$(\\s*)(\\d+)((\\.|\\,)*)(\\d*)").matcher(spokenText);
            if (!m.find()) {
                break;
            }
            replacement = m.group(2) + " pesos ";
            if (m.group(5) != null && m.group(5).length() > 0) {
                replacement = replacement + "con " + m.group(5) + " centavos ";
            }
            original = m.group(0);
        }
        //Horas.
        while (true) {
            // "20:30 hs" becomes 20 horas 30 minutos, "20:00 hs" becomes 20 horas en punto, and "8
            // hs" becomes 8 horas.
            Matcher m = Pattern.compile("(\\d{1,2})(((\\:)|(\\.))(\\d{1,2})){0,1}(\\s)(hs)").matcher(spokenText);
            if (!m.find()) {
                break;
            }
            String spokenTime = m.group(1) + " horas ";
            if (m.group(6) != null) {
                if (Integer.parseInt(m.group(6)) > 0) {
                    spokenTime = spokenTime + m.group(6) + " minutos ";
                } else {
                    spokenTime = spokenTime + "en punto ";
                }
            }
            spokenText = spokenText.replace(m.group(0), spokenTime);
        }
        //Fechas dia/mes.
        while (true) {
            // A day up to 31 with a month up to 12 becomes a spoken date, so 15/3 gives 15 de
            // marzo. Other pairs lose the slash, so 40/3 gives 40 3. A parse failure ends the
            // stage.
            Matcher m = Pattern.compile("(\\d{1,2})\\/(\\d{1,2})").matcher(spokenText);
            if (!m.find()) {
                break;
            }
            try {
                if (Integer.parseInt(m.group(1)) <= 31) {
                    if (Integer.parseInt(m.group(2)) <= 12) {
                        String spokenDate = m.group(1) + " de ";
                        if (Integer.parseInt(m.group(2)) == 1) {
                            spokenDate = spokenDate + "enero ";
                        }
                        if (Integer.parseInt(m.group(2)) == 2) {
                            spokenDate = spokenDate + "febrero ";
                        }
                        if (Integer.parseInt(m.group(2)) == 3) {
                            spokenDate = spokenDate + "marzo ";
                        }
                        if (Integer.parseInt(m.group(2)) == 4) {
                            spokenDate = spokenDate + "abril ";
                        }
                        if (Integer.parseInt(m.group(2)) == 5) {
                            spokenDate = spokenDate + "mayo ";
                        }
                        if (Integer.parseInt(m.group(2)) == 6) {
                            spokenDate = spokenDate + "junio ";
                        }
                        if (Integer.parseInt(m.group(2)) == 7) {
                            spokenDate = spokenDate + "julio ";
                        }
                        if (Integer.parseInt(m.group(2)) == 8) {
                            spokenDate = spokenDate + "agosto ";
                        }
                        if (Integer.parseInt(m.group(2)) == 9) {
                            spokenDate = spokenDate + "septiembre ";
                        }
                        if (Integer.parseInt(m.group(2)) == 10) {
                            spokenDate = spokenDate + "octubre ";
                        }
                        if (Integer.parseInt(m.group(2)) == 11) {
                            spokenDate = spokenDate + "noviembre ";
                        }
                        if (Integer.parseInt(m.group(2)) == 12) {
                            spokenDate = spokenDate + "diciembre ";
                        }
                        spokenText = spokenText.replace(m.group(0), spokenDate);
                        continue;
                    }
                }
                spokenText = spokenText.replace(m.group(0), m.group(1) + " " + m.group(2));
                continue;
            } catch (Exception ex) {}
            break;
        }
        //Separar texto desde el espacio omitiendo dentro de las comillas.
        String[] words = spokenText.replace(",", " ").replace("  ", " ").split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        // Commas turn into spaces before splitting. Quotes were replaced at the start, so every
        // remaining space separates words.
        for (; pos < words.length; pos++) {
            // These replace calls change substrings inside any word; the equals checks below
            // replace whole words only.
            words[pos] = words[pos].replace("della", "dela");
            words[pos] = words[pos].replace("delle", "dele");
            words[pos] = words[pos].replace("elli", "eli");
            words[pos] = words[pos].replace("maria", "mar\u00eda");
            words[pos] = words[pos].replace("nautica", "n\u00e1utica");
            words[pos] = words[pos].replace("nautico", "n\u00e1utico");
            words[pos] = words[pos].replace("prog.", "programado");
            words[pos] = words[pos].replace("william", "g\u00fciliam");
            words[pos] = words[pos].replace("wi", "g\u00fci");
            words[pos] = words[pos].replace("\u00aa", "\u00ba");
            if (words[pos].equals("00")) {
                words[pos] = "doblecero";
            }
            if (words[pos].equals("q")) {
                words[pos] = "que";
            }
            if (words[pos].equals("x")) {
                words[pos] = "por";
            }
            if (words[pos].equals("xq")) {
                words[pos] = "porque";
            }
            if (words[pos].equals("w")) {
                words[pos] = "doble ve";
            }
            if (words[pos].equals("www")) {
                words[pos] = "triple doble ve";
            }
            if (words[pos].equals("b\u00ba")) {
                words[pos] = "barrio";
            }
            if (words[pos].equals("n\u00ba")) {
                words[pos] = "n\u00famero";
            }
            if (words[pos].equals("av") || words[pos].equals("av.")) {
                words[pos] = "avenida";
            }
            if (words[pos].equals("baln") || words[pos].equals("baln.")) {
                words[pos] = "balneario";
            }
            if (words[pos].equals("bv") || words[pos].equals("bv.") || words[pos].equals("boul.")) {
                words[pos] = "bulevar";
            }
            if (words[pos].equals("bvar") || words[pos].equals("bvar.")) {
                words[pos] = "bulevar";
            }
            if (words[pos].equals("cia") || words[pos].equals("cia.")) {
                words[pos] = "compa\u00f1ia";
            }
            if (words[pos].equals("diag") || words[pos].equals("diag.")) {
                words[pos] = "diagonal";
            }
            if (words[pos].equals("esc") || words[pos].equals("esc.")) {
                words[pos] = "escuela";
            }
            if (words[pos].equals("esq") || words[pos].equals("esq.")) {
                words[pos] = "esquina";
            }
            if (words[pos].equals("estac") || words[pos].equals("estac.")) {
                words[pos] = "estacionamiento";
            }
            if (words[pos].equals("gral") || words[pos].equals("gral.")) {
                words[pos] = "general";
            }
            if (words[pos].equals("hnos") || words[pos].equals("hnos.")) {
                words[pos] = "hermanos";
            }
            if (words[pos].equals("nro") || words[pos].equals("nro.")) {
                words[pos] = "n\u00famero";
            }
            if (words[pos].equals("panad") || words[pos].equals("panad.")) {
                words[pos] = "panader\u00eda";
            }
            if (words[pos].equals("prov") || words[pos].equals("prov.")) {
                words[pos] = "provincia";
            }
            if (words[pos].equals("pcia") || words[pos].equals("pcia.")) {
                words[pos] = "provincia";
            }
            if (words[pos].equals("sgo") || words[pos].equals("sgo.")) {
                words[pos] = "santiago";
            }
            if (words[pos].equals("sgto") || words[pos].equals("sgto.")) {
                words[pos] = "sargento";
            }
            if (words[pos].equals("sold") || words[pos].equals("sold.")) {
                words[pos] = "soldado";
            }
            if (words[pos].equals("sta") || words[pos].equals("sta.")) {
                words[pos] = "santa";
            }
            if (words[pos].equals("sto") || words[pos].equals("sto.")) {
                words[pos] = "santo";
            }
            if (words[pos].equals("tte") || words[pos].equals("tte.")) {
                words[pos] = "teniente";
            }
            if (words[pos].equals("adrian")) {
                words[pos] = "adri\u00e1n";
            }
            if (words[pos].equals("aguero")) {
                words[pos] = "ag\u00fcero";
            }
            if (words[pos].equals("albarracin")) {
                words[pos] = "albarrac\u00edn";
            }
            if (words[pos].equals("alen")) {
                words[pos] = "al\u00e9n";
            }
            if (words[pos].equals("alice")) {
                words[pos] = "al\u00edce";
            }
            if (words[pos].equals("alio")) {
                words[pos] = "ali\u00f3";
            }
            if (words[pos].equals("alvaro")) {
                words[pos] = "\u00e1lvaro";
            }
            if (words[pos].equals("aristobulo")) {
                words[pos] = "arist\u00f3bulo";
            }
            if (words[pos].equals("aragon")) {
                words[pos] = "arag\u00f3n";
            }
            if (words[pos].equals("araoz")) {
                words[pos] = "ar\u00e1oz";
            }
            if (words[pos].equals("arrue")) {
                words[pos] = "arru\u00e9";
            }
            if (words[pos].equals("azcuenaga")) {
                words[pos] = "azcu\u00e9naga";
            }
            if (words[pos].equals("bahia")) {
                words[pos] = "bah\u00eda";
            }
            if (words[pos].equals("batan")) {
                words[pos] = "bat\u00e1n";
            }
            if (words[pos].equals("balcon")) {
                words[pos] = "balc\u00f3n";
            }
            if (words[pos].equals("baston")) {
                words[pos] = "bast\u00f3n";
            }
            if (words[pos].equals("belen")) {
                words[pos] = "bel\u00e9n";
            }
            if (words[pos].equals("belgica")) {
                words[pos] = "b\u00e9lgica";
            }
            if (words[pos].equals("bolivar")) {
                words[pos] = "bol\u00edvar";
            }
            if (words[pos].equals("boulevard")) {
                words[pos] = "bulevar";
            }
            if (words[pos].equals("champagnat")) {
                words[pos] = "champaniat";
            }
            if (words[pos].equals("chapeaurouge")) {
                words[pos] = "chaperush";
            }
            if (words[pos].equals("canada")) {
                words[pos] = "canad\u00e1";
            }
            if (words[pos].equals("casteli")) {
                words[pos] = "cast\u00e9li";
            }
            if (words[pos].equals("colon")) {
                words[pos] = "col\u00f3n";
            }
            if (words[pos].equals("constitucion")) {
                words[pos] = "constituci\u00f3n";
            }
            if (words[pos].equals("construccion")) {
                words[pos] = "construcci\u00f3n";
            }
            if (words[pos].equals("cordoba")) {
                words[pos] = "c\u00f3rdoba";
            }
            if (words[pos].equals("czetz")) {
                words[pos] = "sets";
            }
            if (words[pos].equals("daireaux")) {
                words[pos] = "der\u00f3";
            }
            if (words[pos].equals("decile")) {
                words[pos] = "dec\u00edle";
            }
            if (words[pos].equals("dutto")) {
                words[pos] = "duto";
            }
            if (words[pos].equals("echeverria") || words[pos].equals("etcheverria")) {
                words[pos] = "echeverr\u00eda";
            }
            if (words[pos].equals("esquiu")) {
                words[pos] = "esqui\u00fa";
            }
            if (words[pos].equals("fernandez")) {
                words[pos] = "fern\u00e1ndez";
            }
            if (words[pos].equals("ferre")) {
                words[pos] = "ferr\u00e9";
            }
            if (words[pos].equals("fournier")) {
                words[pos] = "furnier";
            }
            if (words[pos].equals("gascon")) {
                words[pos] = "gasc\u00f3n";
            }
            if (words[pos].equals("genova")) {
                words[pos] = "g\u00e9nova";
            }
            if (words[pos].equals("geronimo") || words[pos].equals("jeronimo")) {
                words[pos] = "ger\u00f3nimo";
            }
            if (words[pos].equals("gianelli") || words[pos].equals("gianeli")) {
                words[pos] = "gian\u00e9li";
            }
            if (words[pos].equals("gomez")) {
                words[pos] = "g\u00f3mez";
            }
            if (words[pos].equals("gonzalez")) {
                words[pos] = "gonz\u00e1lez";
            }
            if (words[pos].equals("guarani")) {
                words[pos] = "guaran\u00ed";
            }
            if (words[pos].equals("guemes")) {
                words[pos] = "g\u00fcemes";
            }
            if (words[pos].equals("guiraldes")) {
                words[pos] = "g\u00fciraldes";
            }
            if (words[pos].equals("hipolito")) {
                words[pos] = "hip\u00f3lito";
            }
            if (words[pos].equals("hernandez")) {
                words[pos] = "hern\u00e1ndez";
            }
            if (words[pos].equals("joaquin")) {
                words[pos] = "joaqu\u00edn";
            }
            if (words[pos].equals("jose")) {
                words[pos] = "jos\u00e9";
            }
            if (words[pos].equals("juarez")) {
                words[pos] = "ju\u00e1rez";
            }
            if (words[pos].equals("julian")) {
                words[pos] = "juli\u00e1n";
            }
            if (words[pos].equals("leguizamon")) {
                words[pos] = "leguizam\u00f3n";
            }
            if (words[pos].equals("libano")) {
                words[pos] = "l\u00edbano";
            }
            if (words[pos].equals("liniers")) {
                words[pos] = "lini\u00e9rs";
            }
            if (words[pos].equals("lopez")) {
                words[pos] = "l\u00f3pez";
            }
            if (words[pos].equals("magnasco")) {
                words[pos] = "maniasco";
            }
            if (words[pos].equals("maritima")) {
                words[pos] = "mar\u00edtima";
            }
            if (words[pos].equals("maritimo")) {
                words[pos] = "mar\u00edtimo";
            }
            if (words[pos].equals("marmol")) {
                words[pos] = "m\u00e1rmol";
            }
            if (words[pos].equals("maipu")) {
                words[pos] = "maip\u00fa";
            }
            if (words[pos].equals("martin")) {
                words[pos] = "mart\u00edn";
            }
            if (words[pos].equals("martinez")) {
                words[pos] = "mart\u00ednez";
            }
            if (words[pos].equals("medico")) {
                words[pos] = "m\u00e9dico";
            }
            if (words[pos].equals("mexico")) {
                words[pos] = "m\u00e9jico";
            }
            if (words[pos].equals("millan")) {
                words[pos] = "mill\u00e1n";
            }
            if (words[pos].equals("napoles")) {
                words[pos] = "n\u00e1poles";
            }
            if (words[pos].equals("neuquen")) {
                words[pos] = "neuqu\u00e9n";
            }
            if (words[pos].equals("nicolas")) {
                words[pos] = "nicol\u00e1s";
            }
            if (words[pos].equals("noemi")) {
                words[pos] = "noem\u00ed";
            }
            if (words[pos].equals("olavarria")) {
                words[pos] = "olavarr\u00eda";
            }
            if (words[pos].equals("olazabal")) {
                words[pos] = "olaz\u00e1bal";
            }
            if (words[pos].equals("ombu")) {
                words[pos] = "omb\u00fa";
            }
            if (words[pos].equals("ortiz")) {
                words[pos] = "ort\u00edz";
            }
            if (words[pos].equals("o'higgins")) {
                words[pos] = "ojiguins";
            }
            if (words[pos].equals("pellegrini")) {
                words[pos] = "pelegrini";
            }
            if (words[pos].equals("pehuajo")) {
                words[pos] = "pehuaj\u00f3";
            }
            if (words[pos].equals("payro")) {
                words[pos] = "payr\u00f3";
            }
            if (words[pos].equals("peru")) {
                words[pos] = "per\u00fa";
            }
            if (words[pos].equals("pigue")) {
                words[pos] = "pig\u00fc\u00e9";
            }
            if (words[pos].equals("piran")) {
                words[pos] = "pir\u00e1n";
            }
            if (words[pos].equals("platanos")) {
                words[pos] = "pl\u00e1tanos";
            }
            if (words[pos].equals("puan")) {
                words[pos] = "pu\u00e1n";
            }
            if (words[pos].equals("pueyrredon")) {
                words[pos] = "puerred\u00f3n";
            }
            if (words[pos].equals("rawson")) {
                words[pos] = "rauson";
            }
            if (words[pos].equals("rejon")) {
                words[pos] = "rej\u00f3n";
            }
            if (words[pos].equals("republica")) {
                words[pos] = "rep\u00fablica";
            }
            if (words[pos].equals("rio")) {
                words[pos] = "r\u00edo";
            }
            if (words[pos].equals("rios")) {
                words[pos] = "r\u00edos";
            }
            if (words[pos].equals("rodriguez")) {
                words[pos] = "rodr\u00edguez";
            }
            if (words[pos].equals("roldan")) {
                words[pos] = "rold\u00e1n";
            }
            if (words[pos].equals("saenz")) {
                words[pos] = "s\u00e1enz";
            }
            if (words[pos].equals("sanchez")) {
                words[pos] = "s\u00e1nchez";
            }
            if (words[pos].equals("schweitzer")) {
                words[pos] = "su\u00e1izer";
            }
            if (words[pos].equals("sebastian")) {
                words[pos] = "sebasti\u00e1n";
            }
            if (words[pos].equals("sheraton")) {
                words[pos] = "y\u00e9raton";
            }
            if (words[pos].equals("solis")) {
                words[pos] = "sol\u00eds";
            }
            if (words[pos].equals("suarez")) {
                words[pos] = "su\u00e1rez";
            }
            if (words[pos].equals("tambien")) {
                words[pos] = "tambi\u00e9n";
            }
            if (words[pos].equals("tecnico")) {
                words[pos] = "t\u00e9cnico";
            }
            if (words[pos].equals("tucuman")) {
                words[pos] = "tucum\u00e1n";
            }
            if (words[pos].equals("tuyu")) {
                words[pos] = "tuy\u00fa";
            }
            if (words[pos].equals("veronica")) {
                words[pos] = "ver\u00f3nica";
            }
            if (words[pos].equals("vertiz")) {
                words[pos] = "v\u00e9rtiz";
            }
            if (words[pos].equals("vignolo")) {
                words[pos] = "viniolo";
            }
            if (words[pos].equals("zarate")) {
                words[pos] = "z\u00e1rate";
            }
            if (words[pos].equals("zubiria")) {
                words[pos] = "zubir\u00eda";
            }
            if (words[pos].equals("zuviria")) {
                words[pos] = "zuvir\u00eda";
            }
            words[pos] = words[pos].replace("eau", "\u00f3");
            // A number after the first word is preceded by a comma so the engine pauses: "calle
            // 123" is spoken as calle , 123.
            if (isNumeric(words[pos]) && emitirOK.length() > 0) {
                emitirOK = emitirOK + ", " + words[pos] + " ";
            } else {
                emitirOK = emitirOK + words[pos] + " ";
            }
        }
        // A false result from the engine is reported to the screens through act.tts.problema.
        if (!ttsEngine.speak(emitirOK)) {
            broadcastIntent(new Intent("act.tts.problema"));
        }
    }

    /**
     * Binding is not supported; clients start the service with intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // prefs must be opened before getPref is used, and slots must be initialised before any
        // connection thread runs. Voice output and the address dialog config are restored from
        // preferences. restartConnection then resumes a session that was started before, and the
        // monitor starts.
        super.onCreate();
        prefs = PrefsHelper.open(this, "CliSrv", MODE_PRIVATE);
        appContext = this;
        createdFlag = true;
        verifPending = false;
        verifStartTime = 0L;
        reconnectPending = false;
        initSlots();
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        positionLabel = getPref("str_posicion", "");
        if (getPref("Enable_TTS", "FALSE").equals("TRUE") && ttsEngine == null) {
            startTtsInit(appContext);
        }
        parseAddressConfig(prefs.getString("RDVExtra", ""));
        // Both notice settings default to on when they have never been set.
        avisoAsignado = prefs.getBoolean("Aviso_Movil_Asignado", true);
        avisoDomicilio = prefs.getBoolean("Aviso_Movil_En_Domicilio", true);
        restartConnection();
        if (monitor == null) {
            (monitor = new MonitorThread()).start();
        }
    }

    @Override
    public void onDestroy() {
        // Releases voice, the SMS retriever and the connection, resets host rotation, and stops
        // the monitor loop at its next pass.
        logInfo("Servicio destruido (Iniciado=" + started + ")");
        if (ttsEngine != null) {
            ttsEngine.shutdown();
            ttsEngine = null;
        }
        stopRetriever();
        stopConnection();
        serviceActive = false;
        hostIndex = 0;
        createdFlag = false;
        if (monitor != null) {
            monitor.stopMonitor();
            monitor = null;
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * The older start callback is left empty; the work happens in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_SERVICE builds the ongoing pending-orders notice (id 1000). A tap opens Act_princ
        // with its parent stack, and its action opens Act_pedidos. The service is then promoted
        // with startForeground, and a failure to do so is ignored. STOP_SERVICE only removes the
        // foreground state.
        int action = handleIntent(intent);
        if (action == STATE_ACTION_START_SERVICE) {
            createNotificationChannels();
            NotificationCompat.Builder foreGroundNotification = new NotificationCompat.Builder(this, "gael_clientes_conn");
            foreGroundNotification.setAutoCancel(false).setOngoing(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(Act_princ.class);
            stackBuilder.addNextIntent(new Intent(this, Act_princ.class));
            int sdk = Build.VERSION.SDK_INT;
            PendingIntent contentIntent = sdk >= Build.VERSION_CODES.M
                    ? stackBuilder.getPendingIntent(1000, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : stackBuilder.getPendingIntent(1000, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent ordersIntent = new Intent(this, Act_pedidos.class);
            ordersIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
            PendingIntent ordersPendingIntent = sdk >= Build.VERSION_CODES.M
                    ? PendingIntent.getActivity(this, 0, ordersIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getActivity(this, 0, ordersIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            foreGroundNotification.setSmallIcon(R.drawable.logo).setContentTitle("Ten\u00e9s pedidos vigentes").setContentIntent(contentIntent)
                    .addAction(R.drawable.not_movil, "Ver pedidos", ordersPendingIntent);
            Notification notification = foreGroundNotification.build();
            notificationManager.notify(1000, notification);
            foregroundNotif = notification;
            try {
                startForeground(1000, notification);
            } catch (Exception ef) {}
        }
        if (action == STATE_ACTION_STOP_SERVICE) {
            stopForeground(true);
        }
        // START_STICKY makes the system recreate the service after it is killed and call this with
        // a null intent, which handleIntent treats as START.
        return START_STICKY;
    }

    public void stopRetriever() {
        // Only drops the client reference.
        if (retriever != null) {
            retriever = null;
        }
    }

    void sendReply(String reply) {
        // Remembers the reply so handleServerLine can resend it if the same frame arrives again.
        lastMessage = reply;
        queueOutgoing(reply);
    }

    boolean isDuplicateMessage(String tag, List<ChatEntry> chat) {
        // Compares the first comma field of the decoded tag with that of each stored tag. An empty
        // decoded tag, or a decoding error, counts as a new message.
        String decodedTag = new String(CodecUtils.decodeBytes(tag));
        if (decodedTag.length() == 0) {
            return false;
        }
        String tagKey = getField(decodedTag, 0);
        int idx = 0;
        try {
            for (; idx < chat.size(); idx++) {
                if (getField(new String(CodecUtils.decodeBytes(chat.get(idx).getTag())), 0).equals(tagKey)) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    //Programa un reintento de conexion, duplicando la espera hasta 2 segundos.
    public void scheduleReconnect(long startTime) {
        // Skipped while a verification window is open, because the monitor reconnects when it
        // expires. The wait comes from retryInterval (default 1000 ms): a connection that lasted
        // less than that waits min(2 x interval, 2000) ms, otherwise 1000 ms, and the result is
        // stored for next time. With 1000 stored, a failure after 300 ms waits 2000 and stores
        // 2000; a connection lasting 2 s or more goes back to 1000.
        if (verifPending) {
            return;
        }
        lastPollTime = now();
        long delay = 1000L;
        long interval = 1000L;
        try {
            interval = Long.parseLong(getPref("retryInterval", String.valueOf(1000L)));
        } catch (Exception e) {}
        if (System.currentTimeMillis() - startTime < interval) {
            delay = Math.min(interval * 2L, 2000L);
        }
        logInfo("Programando reconexi\u00f3n en " + delay + "ms.");
        putPref("retryInterval", String.valueOf(delay));
        final long wait = delay;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {} finally {
                    // retryConnection runs in the finally block, so an interrupted sleep still
                    // leads to a reconnect.
                    retryConnection();
                }
            }
        }).start();
    }

    void broadcastIntent(Intent intent) {
        // In-process broadcast through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void initSmsRetriever() {
        // Starts the Play services SMS Retriever; the two listeners only log whether listening
        // started.
        Task<Void> task = (retriever = SmsRetriever.getClient(appContext)).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("CliSrv", "Successfully started retriever");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("CliSrv", "Failed to start retriever");
            }
        });
    }

    /**
     * Background loop, one pass every 300 ms, that enforces connection timeouts and tracks how
     * long the service has been disconnected. stopMonitor clears running, which is checked once
     * per pass.
     */
    private class MonitorThread extends Thread {
        boolean running = false;
        /**
         * Start of the current disconnected period, 0 while connected.
         */
        long firstDisconnected = 0L;

        public MonitorThread() {}

        public void stopMonitor() {
            running = false;
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                //Cada 30 minutos sin actividad se fuerza una verificacion.
                if (!verifPending && toSeconds(now() - lastActionTime) >= 1800L) {
                    // Opening the window here means that 30 seconds later isConnectionStale turns
                    // true and the branch below replaces the connection, unless a user command or
                    // reconnect closes the window first.
                    lastActionTime = now();
                    verifStartTime = now();
                    verifPending = true;
                }
                // Once the window expires, the connection is dropped if still up. reconnectPending
                // then makes the next pass, which is no longer stale, call reconnectIfNeeded.
                if (isConnectionStale()) {
                    if (connected) {
                        connected = false;
                        resetConnState();
                        if (connection != null) {
                            connection.abort();
                            connection = null;
                        }
                    }
                    //La verificacion vencio, con o sin conexion: se da por terminada y se reconecta.
                    verifPending = false;
                    reconnectPending = true;
                } else if (reconnectPending) {
                    reconnectPending = false;
                    verifStartTime = 0L;
                    reconnectIfNeeded();
                }
                // After 120 whole seconds disconnected, notifyReady is cleared. On reconnect,
                // notification 1103 is cancelled and lastNotice emptied.
                if (!connected) {
                    long curTime = now();
                    if (firstDisconnected == 0L) {
                        firstDisconnected = curTime;
                    } else if (toSeconds(curTime - firstDisconnected) >= 120L && notifyReady) {
                        notifyReady = false;
                    }
                } else {
                    if (!notifyReady) {
                        ((NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE)).cancel(1103);
                        lastNotice = "";
                    }
                    firstDisconnected = 0L;
                    notifyReady = true;
                    //Sin datos del servidor durante 100 segundos: se fuerza la reconexion.
                    if (toSeconds(now() - lastIoTime) >= 100L && connected) {
                        // No line for 100 s while connected: the connection is aborted and a new
                        // one is started at once on the next host, without waiting for
                        // scheduleReconnect. lastIoTime is reset so this does not fire again on
                        // the next pass.
                        try {
                            connected = false;
                            resetConnState();
                            if (connection != null) {
                                connection.abort();
                                connection = null;
                            }
                        } catch (Exception e) {
                        } finally {
                            lastConnTime = 0L;
                            saveClientId();
                            if (connection == null) {
                                connection = new ConnectionThread(nextHost(), 1902);
                                connection.start();
                            }
                            lastIoTime = now();
                        }
                    }
                }
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ex) {
                    logError("*** Error de interrupci\u00f3n del monitor de la conexi\u00f3n*** " + ex.toString());
                }
            }
        }
    }

    /**
     * One session attempt: connect, log in, run a writer thread, and read lines until the stream
     * ends, times out or is aborted. It then cleans up and schedules the next attempt.
     */
    private class ConnectionThread extends Thread {
        private volatile boolean aborted = false;
        private String host;
        private final int port;
        /**
         * Exists from construction, so abort can close it even while connect is still running.
         */
        private final Socket socket;

        public ConnectionThread(String host, int port) {
            this.host = host;
            this.port = port;
            socket = new Socket();
        }

        public void abort() {
            // Shuts down both directions and closes the socket so a blocked read or write returns,
            // then waits up to 1 s for the thread to end. Each close step ignores its own
            // IOException.
            logInfo("Abortando conexi\u00f3n.");
            connected = false;
            aborted = true;
            try {
                socket.shutdownOutput();
            } catch (IOException e) {}
            try {
                socket.shutdownInput();
            } catch (IOException e) {}
            try {
                socket.close();
            } catch (IOException e) {}
            try {
                connected = false;
                aborted = true;
                join(1000L);
            } catch (Exception e) {}
        }

        public void forceClose() {
            // Used by the writer on any failure; closing makes the reader's blocked read fail,
            // which ends the session.
            try {
                socket.close();
            } catch (Exception e) {
                logInfo("Error al forzar desconexion: " + e.toString());
            }
        }

        @Override
        public void run() {
            // Start of this attempt, which scheduleReconnect uses to choose the backoff.
            long startTime = System.currentTimeMillis();
            // An expired verification window means no attempt at all. This early return also skips
            // scheduleReconnect, leaving the retry to the monitor's reconnectPending path.
            if (isConnectionStale()) {
                return;
            }
            try {
                logInfo("Conectando a: " + host + ":" + port);
                // Connect times out after 5 seconds. The 22.5-second read timeout makes blocked
                // reads return regularly, so the loop can check stopRequested and staleness.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(22500);
                lastIoTime = now();
                logInfo("Conexi\u00f3n establecida");
                connected = true;
                if (connState != 2) {
                    connState = 0;
                }
                onConnected();
                lastSendTime = now();
                broadcastLoginStatus();
                // The login is queued before the writer starts, so it heads the queue for the
                // first send.
                sendLogin();
                //Hilo de escritura: envia los comandos pendientes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            if (!isConnectionStale()) {
                                PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                                // Each pass, about 300 ms apart, retries the login while connState
                                // is 0, runs processSlots, writes whatever outBuffer holds, and
                                // counts keep-alive ticks. The loop ends when the socket is
                                // aborted or disconnected or the verification window expires.
                                while (!Thread.currentThread().isInterrupted() && connected && !aborted && !isConnectionStale()) {
                                    long current = now();
                                    if (connState == 0) {
                                        sendLogin();
                                    }
                                    // A false result asks for a disconnect: the reader is told to
                                    // stop, lastIoTime is zeroed so the monitor forces a
                                    // reconnect, and this thread ends.
                                    if (!processSlots()) {
                                        stopRequested = true;
                                        lastIoTime = 0L;
                                        aborted = true;
                                        return;
                                    }
                                    String pending = null;
                                    // After 5 idle ticks, an extra newline is appended when
                                    // something is queued. With nothing queued, requestOrders is
                                    // called instead; it only adds an entry that processSlots
                                    // sends on a later pass, so nothing is written on this pass.
                                    if (pendingLines >= 5L || outBuffer.get() != null) {
                                        if (pendingLines >= 5L) {
                                            if (outBuffer.get() != null) {
                                                outBuffer.accumulateAndGet("\n", (buf, add) -> buf != null ? buf + add : add);
                                            } else {
                                                requestOrders();
                                            }
                                        }
                                        pending = outBuffer.getAndSet(null);
                                        if (pending != null) {
                                            writer.write(pending);
                                            writer.flush();
                                        }
                                        pendingLines = 0L;
                                    }
                                    if (pending != null) {
                                        pendingLines = 0L;
                                        lastSendTime = current;
                                    }
                                    Thread.sleep(300L);
                                    // A tick is counted only when nothing is queued. lastSendTime
                                    // moves forward on each tick, so ticks come 15 s apart and 5
                                    // of them take about 75 s.
                                    if (toSeconds(current - lastSendTime) >= keepAliveSec) {
                                        if (outBuffer.get() == null) {
                                            pendingLines++;
                                        }
                                        lastSendTime = current;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure closes the socket, which makes the reader's blocked read
                            // fail and ends the session.
                            forceClose();
                        }
                    }
                }).start();
                InputStream inputStream = socket.getInputStream();
                byte[] buffer = new byte[8192];
                StringBuilder builder = new StringBuilder();
                long lastReceived = System.currentTimeMillis();
                stopRequested = false;
                lastIoTime = lastReceived;
                // Splits the incoming bytes into lines: CR is ignored, LF ends a line, and each
                // byte becomes one char, so multi-byte characters are not reassembled here.
                while (!stopRequested) {
                    try {
                        if (isConnectionStale()) {
                            break;
                        }
                        while (true) {
                            int read = inputStream.read(buffer, 0, 8192);
                            // read returns -1 at end of stream, which leaves the inner loop.
                            if (read <= 0) {
                                break;
                            }
                            for (int i = 0; i < read; i++) {
                                if (buffer[i] != 13) {
                                    if (buffer[i] == 10) {
                                        handleServerLine(builder.toString());
                                        lastReceived = System.currentTimeMillis();
                                        lastIoTime = lastReceived;
                                        builder = new StringBuilder();
                                    } else {
                                        builder.append((char) buffer[i]);
                                    }
                                }
                            }
                        }
                        // Reached only after the stream ended. More than 90 s since the last line
                        // is logged as a server timeout; otherwise, unless aborted, it is logged
                        // as an unexpected close. Either way the session ends.
                        if (System.currentTimeMillis() - lastReceived >= 90000L) {
                            stopRequested = true;
                            logInfo("Se alcanz\u00f3 el tiempo m\u00e1ximo de espera sin recibir ordenes o comunicaci\u00f3n v\u00e1lida desde el servidor.");
                        } else {
                            if (aborted) {
                                break;
                            }
                            logInfo("El servidor cerr\u00f3 la conexi\u00f3n inesperadamente.");
                        }
                        break;
                    } catch (SocketTimeoutException e) {
                        // A read timeout is normal idle time, and the loop goes round again.
                        logInfo("EAGAIN en conexi\u00f3n, lectura vac\u00eda, prosiguiendo...");
                    } catch (SocketException e) {
                        logError("Excepci\u00f3n: Hubo un problema al utilizar la conexi\u00f3n activa. Res=" + e.toString());
                        break;
                    } catch (IOException e) {
                        logError("Error de I/O: " + e.toString());
                        break;
                    } catch (Exception e) {
                        Calendar instance = Calendar.getInstance();
                        lastException = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(instance.getTime())
                                + " --> " + e.toString();
                        break;
                    }
                }
            } catch (SocketException e) {
                logError("Excepci\u00f3n: Hubo un problema al utilizar la conexi\u00f3n activa. " + e.toString());
            } catch (Exception e) {
                logError("Error general: " + e.toString());
                Calendar instance = Calendar.getInstance();
                lastException = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(instance.getTime())
                        + " --> " + e.toString();
            } finally {
                // Runs for every session outcome: marks the service disconnected, saves the id,
                // and closes the socket. It then clears the connection field under the same
                // service lock that reconnectIfNeeded and startMonitoring hold, so the clearing
                // cannot interleave with them.
                connected = false;
                onDisconnected();
                resetConnState();
                lastConnTime = 0L;
                saveClientId();
                try {
                    if (socket.isConnected()) {
                        socket.close();
                    }
                } catch (IOException e) {
                    logError("Error de I/O: " + e.toString());
                }
                synchronized (CliSrv.this) {
                    connection = null;
                }
            }
            // The backoff depends on how long this attempt lasted.
            scheduleReconnect(startTime);
        }
    }

    /**
     * Saved address. The field names match the preference key prefixes dir, cod, alt, esq and
     * extra.
     */
    static class HistoryEntry {
        String dir = "";
        String cod = "";
        String alt = "";
        String esq = "";
        String extra = "";
    }

    /**
     * Filled by parseAddressConfig from the JSON stored as RDVExtra; textEdit defaults to 1 when
     * the key is missing.
     */
    static class AddressDialogConfig {
        boolean active;
        boolean rmEnabled;
        String rms;
        boolean direstEnabled;
        String direst;
        String text;
        String textHint;
        String txtDirText;
        String textNmd;
        int textEdit = 1;
    }

    /**
     * fv holds epoch ms converted by parseDosDate; completed is true when c was 1.
     */
    static class TripRecord {
        long vr = 0L;
        String direction = "";
        String mode = "";
        String modeDetail = "";
        String chat = "";
        long fv = 0L;
        boolean completed = false;
        boolean flagH = false;
        boolean flagI = false;
    }

    /**
     * Filled from RP,R replies; lat and lng are set only by RP,DM and RP,DP replies.
     */
    public static class OrderInfo {
        long lat;
        long lng;
        String id = "";
        String number = "";
        String address = "";
        String vehicle = "";
        String status = "";
        String note = "";
        long startValue = 0L;
        long endValue = 0L;
        long timestamp = 0L;
    }

    /**
     * Each call site creates its own instance, so sounds play independently. The player releases
     * itself on completion, and when MediaPlayer.create returns null nothing plays.
     */
    class SoundPlayer {
        private MediaPlayer mediaPlayer;

        void playRes(Context context, int resource) {
            release();
            mediaPlayer = MediaPlayer.create(context, resource);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        release();
                    }
                });
                mediaPlayer.start();
            }
        }

        void playUri(Context context, Uri uri) {
            release();
            mediaPlayer = MediaPlayer.create(context, uri);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        release();
                    }
                });
                mediaPlayer.start();
            }
        }

        void release() {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    //Comando pendiente de confirmacion por el servidor.
    private static class PendingSlot {
        /**
         * attempts counts timeouts. text is the sent form with the sequence number, and raw is the
         * command as queued, used for duplicate and subcommand matching. time is the ms of the
         * last send, 0 meaning send on the next pass, and remaining is the sends left, 0 meaning
         * the entry is free.
         */
        private int attempts = 0;
        private String text = "";
        private String raw = "";
        private long time = 0L;
        private int remaining = 0;

        PendingSlot() {}

        String getText() {
            return text;
        }

        String getRaw() {
            // A null raw reads as "", so the csvField and equals checks on it do not fail.
            return raw == null ? "" : raw;
        }

        long getTime() {
            return time;
        }

        void setText(String value) {
            text = value;
        }

        void setRaw(String value) {
            // Setting a null raw also clears text.
            if (value == null) {
                text = "";
            }
            raw = value;
        }

        void setTime(long value) {
            time = value;
        }
    }

    /**
     * Creates the Speaker on the AsyncTask background thread after a 300 ms pause. Until it
     * finishes, ttsEngine stays null and speech requests are skipped.
     */
    private class TtsInitTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                Thread.sleep(300L);
                ttsEngine = new Speaker(contexts[0]);
            } catch (InterruptedException e) {
                logError(Log.getStackTraceString(e));
            }
            return null;
        }
    }
}
