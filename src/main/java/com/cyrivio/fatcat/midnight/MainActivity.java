/*
 * Runs the client of a multiplayer quiz over a socket.io connection. It connects, logs in with a
 * name, creates or joins a match by code, then shows each question with a shrinking time bar and
 * sends the chosen answer. Every incoming message goes through one listener, which copies the JSON
 * fields into cp and then, by ctx, act and msts, updates the shared state fields and calls a trans
 * method to swap the visible layouts and buttons. Socket callbacks, the 100 ms Timer task and the
 * button handlers all read and write these same fields, and each view change is posted with
 * runOnUiThread. The server drives the order: a CONNECTION message, then a HANDSHAKE reply, then
 * MATCH messages whose msts steps through the question cycle.
 */
package com.cyrivio.fatcat.midnight;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

public class MainActivity extends AppCompatActivity
{

    EditText eText1, eText2;
    TextView verText, loginText, lobbyText, qstText, scoText, catText, splashText, titleText, auxText;
    Button b1, b2, b3;
    /**
     * Button ans[i] shows slot i of cp.question.answers, so the five buttons follow the shuffled
     * slot order, not the server's answer numbers.
     */
    Button[] ans = new Button[5];
    ProgressBar timeBar;
    ImageView imageView;
    RelativeLayout connLayout;
    LinearLayout buttonsLayout, menuLayout, loginLayout, lobbyLayout, matchLayout, scoreLayout;
    ListView listView;
    Socket socket;
    /**
     * sid is the session id from the latest CONNECTION message. csid takes sid when a handshake
     * reply arrives and is sent with the next HANDSHAKE. mid is the current match code and is kept
     * across reconnects. ctx is the ctx of the last handled message. usr is the login id sent to
     * the server, and una is the typed name. version must equal the server's ver for a login to
     * succeed.
     */
    String serverIP = "http://203.0.113.10:8080/", version = "0.34", sid = "", csid = "", mid = "", ctx = "", usr = "", una = "";
    /**
     * sts and msts take their values from server messages, and initData sets both back to 0.
     * watchdog counts 100 ms ticks spent connected with no ping. qTimDecr is the progress taken
     * off the bar on each tick.
     */
    int sts = 0, msts = 0, watchdog = 0, qTimDecr = 0;
    long qTimeExpiration = 0;
    /**
     * appBusy records whether the buttons are hidden while a reply is awaited. progBarTimerEnable
     * lets the tick shrink the bar. host is this user's host flag from the user list. picLoad
     * marks that the current question's image load has already started.
     */
    boolean appBusy = false, progBarTimerEnable = false, host = false, picLoad = false;
    /**
     * Holds the slot index (0 to 4) of the answer sent for the current question, or -1 if none was
     * sent; clearQuestion resets it.
     */
    int ansGiven = -1;
    /**
     * Maps the server's answer number to a button slot: the server's ans i is stored at
     * answers[ansArray[i-1]]. It starts as the identity order.
     */
    int[] ansArray = {0, 1, 2, 3, 4};
    /**
     * reconnDelay waits one second before connecting. actTimeout frees the busy state if no reply
     * comes within eight seconds.
     */
    CountDownTimer reconnDelay, actTimeout;
    TimerTask timeTask;
    Timer timeTaskTimer;
    ListViewAdapter adapter;
    /**
     * Rows built by getPlayersList. b2 checks its size, so away users, who are left out of it, do
     * not count as players.
     */
    private ArrayList<HashMap<String, String>> players;
    comPars cp = new comPars();

    /**
     * While a question is on screen (msts 4), back does nothing. In a match (sts 3), it asks the
     * server to remove this player, and the lobby appears only when the MREM reply arrives.
     * Otherwise the task moves to the background rather than the activity finishing.
     */
    @Override
    public void onBackPressed() {
        if(msts != 4) {
            if(sts == 3) {
                // LEAVE THE CURRENT MATCH
                final Map<String, Object> pak = new HashMap<String, Object>();
                pak.put("ctx", "LOBBY");
                pak.put("act", "MREM");
                socket.send(encJson(pak));
                trafficLog("OUT: " + pak.toString());
            }
            else moveTaskToBack(true);
        }
    }

    /**
     * Recomputes the per-tick decrement from the current progress and the time left before
     * qTimeExpiration, so the bar again reaches 0 at expiry after the activity returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        qTimDecr = calcQuestionTimeDecr(qTimeExpiration);
    }

    /**
     * The timer and the socket go with the activity. The listeners are removed first, so the
     * disconnect starts no new connect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeTaskTimer.cancel();
        reconnDelay.cancel();
        socket.off();
        socket.disconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BIND THE COMPONENTS
        eText1 = findViewById(R.id.txt1);
        eText2 = findViewById(R.id.txt2);
        verText = findViewById(R.id.ver_text);
        loginText = findViewById(R.id.login_text);
        lobbyText = findViewById(R.id.lobby_text);
        qstText = findViewById(R.id.question_text);
        splashText = findViewById(R.id.splash_text);
        titleText = findViewById(R.id.title2_text);
        auxText = findViewById(R.id.aux2_text);
        scoText = findViewById(R.id.qsco_text);
        catText = findViewById(R.id.qcat_text);
        b1 = findViewById(R.id.b1);
        b2 = findViewById(R.id.b2);
        b3 = findViewById(R.id.b3);
        ans[0] = findViewById(R.id.ans1);
        ans[1] = findViewById(R.id.ans2);
        ans[2] = findViewById(R.id.ans3);
        ans[3] = findViewById(R.id.ans4);
        ans[4] = findViewById(R.id.ans5);
        connLayout = findViewById(R.id.conn_layout);
        buttonsLayout = findViewById(R.id.buttons_layout);
        menuLayout = findViewById(R.id.menu_layout);
        loginLayout = findViewById(R.id.login_layout);
        lobbyLayout = findViewById(R.id.lobby_layout);
        matchLayout = findViewById(R.id.match_layout);
        scoreLayout = findViewById(R.id.score_layout);
        imageView = findViewById(R.id.imageView);
        listView = findViewById(R.id.listView);
        timeBar = findViewById(R.id.progressBar);

        // INIT THE PLAIN VALUES
        players = new ArrayList<HashMap<String, String>>();

        // CREATE AND CONFIGURE THE SOCKET
        // The system property serverIP, where set, replaces the built-in address.
        serverIP = System.getProperty("serverIP", serverIP);
        // Reconnection is off, so new connects come only from the disconnect listener through
        // connectToServer. forceNew gives this socket its own manager. The 7000 ms timeout bounds
        // a connect attempt; after it, the connect-timeout listener fires.
        try {
            IO.Options opt = new IO.Options();
            opt.forceNew = true;
            opt.reconnection = false;
            opt.timeout = 7000;
            socket = IO.socket(serverIP, opt);
        } catch (URISyntaxException e) {
            trafficLog("Socket error: " + e.toString());
        }

        // INIT THE TIMERS
        timeTask = new TimerTask() {
            @Override
            public void run() {
                // The bar shrinks only while enabled and above 0, and the result is clamped at 0.
                // For example, progress 3 with decrement 2 becomes 1, and on the next tick 0.
                if(progBarTimerEnable && timeBar.getProgress() > 0) {
                    int qt = timeBar.getProgress() - qTimDecr;
                    timeBar.setProgress((qt <= 0) ? 0 : qt);
                }
                // While connected, the count grows by one per tick; it returns to 0 on any tick
                // spent disconnected, or on a ping. Past 7000 ticks, about 700 s at the 100 ms
                // period, the socket is disconnected, and the disconnect listener starts a fresh
                // connect.
                watchdog = (socket.connected())? watchdog + 1: 0;
                if(watchdog > 7000){
                    socket.disconnect(); trafficLog("Watchdog activated");
                }
            }
        };
        // connectToServer starts this one-second delay, and onFinish then connects, so attempts
        // after a drop are spaced at least a second apart.
        reconnDelay = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                reconnDelay.cancel();
                socket.connect();
                trafficLog("Connecting...");
            }
        };
        // appBusy(true) starts this timer. If nothing calls appBusy(false) within 8 s, onFinish
        // shows the buttons again, so a lost reply cannot leave the screen without buttons.
        actTimeout = new CountDownTimer(8000, 8000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() { appBusy(false); }
        };

        timeTaskTimer = new Timer();
        // The first run is immediate, then one every 100 ms. calcQuestionTimeDecr and the watchdog
        // limit both count in ticks of this period.
        timeTaskTimer.schedule(timeTask, 0, 100);

        // DEFINE THE SOCKET LISTENERS
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                setText(splashText,"Connesso al server");
                transToConnection(false);
                appBusy(false);
                trafficLog("Connected");
            }
        });

        // With reconnection off, every disconnect, including the one the watchdog forces, goes
        // through connectToServer. That resets the state and reconnects after one second.
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                connectToServer();
                trafficLog("Disconnected");
            }
        });

        // The error and timeout listeners only free the buttons and show a message. The connect
        // button, made visible by connectToServer, is then left for a manual retry through b1 at
        // sts 0.
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                appBusy(false);
                setText(splashText,"Si è verificato un problema con la connessione al server");
                trafficLog("Connection error");
            }
        });

        socket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                appBusy(false);
                setText(splashText,"Il server non risponde, riprova più tardi");
                trafficLog("Connection timed out");
            }
        });

        socket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                trafficLog("Socket error: " + args[0]);
            }
        });

        // Each ping proves the link is alive, so the watchdog count starts over.
        socket.on(Socket.EVENT_PING, new Emitter.Listener() {
            public void call(final Object... args) {
                watchdog = 0;
            }
        });

        socket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
            public void call(final Object... args) {
                // The users are cleared first, so cp.users holds only the mus entries of this
                // message.
                cp.clearUsers();
                Map<String, Object> lastMex = decJson((String) args[0]);
                trafficLog("IN: " + lastMex.toString());

                // UNZIP THE JSON
                cp.ctx  = (String)lastMex.get("ctx");
                cp.act  = (String)lastMex.get("act");
                cp.sub  = (lastMex.get("sub" ) == null)? "": (String)lastMex.get("sub" );
                cp.sid  = (lastMex.get("sid" ) == null)? "": (String)lastMex.get("sid" );
                cp.mid  = (lastMex.get("mid" ) == null)? "": (String)lastMex.get("mid" );
                cp.usr  = (lastMex.get("usr" ) == null)? "": (String)lastMex.get("usr" );
                cp.ver  = (lastMex.get("ver" ) == null)? "": (String)lastMex.get("ver" );
                cp.sts  = (lastMex.get("sts" ) == null)?  0: (int)   lastMex.get("sts" );
                cp.msts = (lastMex.get("msts") == null)?  0: (int)   lastMex.get("msts");
                cp.mtim = (lastMex.get("mtim") == null)?  0: (int)   lastMex.get("mtim");
                cp.qtim = (lastMex.get("qtim") == null)?  0: (int)   lastMex.get("qtim");
                cp.qnum = (lastMex.get("qnum") == null)?  0: (int)   lastMex.get("qnum");

                // UNZIP THE USERS OBJECTS
                @SuppressWarnings("unchecked")
                final Map<String, Map<String, Object>> users = (lastMex.get("mus") == null)? null: (Map<String, Map<String, Object>>) lastMex.get("mus");
                // For each mus entry, the key is the user id and its values are copied as strings.
                // The entry whose key equals usr refreshes host, so the host flag follows the
                // server on every message that carries mus.
                if(users != null) {
                    for (Map.Entry<String, Map<String, Object>> user: users.entrySet()) {
                        final Map<String, Object> values = user.getValue();
                        cp.addUser(user.getKey(),
                                values.get("una").toString(),
                                values.get("score").toString(),
                                values.get("qsco").toString(),
                                values.get("host").toString(),
                                values.get("away").toString());
                        if(user.getKey().equals(usr))
                                host = values.get("host").toString().equals("true");
                    }
                }

                // UNZIP THE QUESTION OBJECTS
                @SuppressWarnings("unchecked")
                final Map<String, Object> questions = (lastMex.get("qst") == null)? null: (Map<String, Object>) lastMex.get("qst");
                if(questions != null) {
                    cp.question.qtxt = (questions.get("qtxt") == null)? "" : (String) questions.get("qtxt");
                    cp.question.qsco = (questions.get("qsco") == null)? "" : (String) questions.get("qsco");
                    cp.question.qcat = (questions.get("qcat") == null)? "" : (String) questions.get("qcat");
                    cp.question.qkey = (questions.get("qkey") == null)? "" : (String) questions.get("qkey");
                    cp.question.qimg = (questions.get("qimg") == null)? "" : (String) questions.get("qimg");
                    // Only ans1 to ans5 are read. An absent answer empties its slot, so no answer of
                    // an earlier question or permutation is left behind.
                    for(int i = 1; i <= 5; i++){
                        @SuppressWarnings("unchecked")
                        final Map<String, Object> answers = (questions.get("ans" + i) == null)? new HashMap<String, Object>(): (Map<String, Object>) questions.get("ans" + i);
                        // Example: with ansArray {2,0,4,1,3}, the server's ans1 fills slot 2 and
                        // ans2 fills slot 0, so the third button shows the first answer. The
                        // shuffle at msts 3 runs after this step, so a new order takes effect from
                        // the next message that carries qst.
                        cp.question.answers[ansArray[i-1]].atxt = (answers.get("atxt") == null)? "" : (String) answers.get("atxt");
                        cp.question.answers[ansArray[i-1]].akey = (answers.get("akey") == null)? "" : (String) answers.get("akey");
                    }
                }

                // CONTEXT SWITCHING:
                switch(cp.ctx){
                    case "LOBBY":
                        // CONNECTION is handled only right after initData (sts 0). If usr is set
                        // from an earlier login, the handshake is resent at once with the saved
                        // csid, usr, una and version; otherwise the login screen appears.
                        if(cp.act.equals("CONNECTION") && sts == 0){
                            sts = cp.sts;
                            sid = cp.sid;
                            if(!usr.equals("")) {
                                // USER ALREADY PROVIDED, AUTO_HS
                                final Map<String, Object> pak = new HashMap<String, Object>();
                                pak.put("ctx", "LOBBY");
                                pak.put("act", "HANDSHAKE");
                                pak.put("csid", csid);
                                pak.put("usr", usr);
                                pak.put("una", una);
                                pak.put("ver", version);
                                socket.send(encJson(pak));
                                trafficLog("OUT: " + pak.toString());
                            } else transToLogin();
                        }
                        // HANDSHAKE is handled only at sts 1. csid takes the current sid, so the
                        // next handshake, for example after a reconnect, carries the session this
                        // one used.
                        if(cp.act.equals("HANDSHAKE") && sts == 1){
                            usr = cp.usr;
                            csid = sid;
                            // The server's ver must equal version exactly. Otherwise sts stays as
                            // it is, and the login screen shows one of two messages, chosen by
                            // whether ver is MNT.
                            if(cp.ver.equals(version)) {
                                sts = cp.sts;
                                // A reply with sts 2 is taken as accepted, and any other value
                                // returns to login. Because initData keeps mid, a client that was
                                // in a match asks to rejoin it after a reconnect, and goes to the
                                // lobby only when it had none.
                                if (sts == 2) {
                                    // SUCCESSFUL HANDSHAKE, REJOIN THE PREVIOUS MATCH IF ANY
                                    if (!mid.equals("")) {
                                        final Map<String, Object> pak = new HashMap<String, Object>();
                                        pak.put("ctx", "LOBBY");
                                        pak.put("act", "MJOIN");
                                        pak.put("mid", mid);
                                        socket.send(encJson(pak));
                                        trafficLog("OUT: " + pak.toString());
                                    } else transToLobby();
                                } else transToLogin();
                            }else {
                                String text = (cp.ver.equals("MNT"))? "Applicazione in manutenzione, riprova più tardi"
                                                : "Versione obsoleta, aggiorna l'applicazione";
                                setText(loginText,text);
                                transToLogin();
                            }
                        }
                        // MREM clears the match on the client: msts, mid and host are reset, sts
                        // is taken from the server, and the lobby is shown. It also answers the
                        // removal that onBackPressed requests. sub MJOIN_FAIL adds a message about
                        // an unknown code.
                        if(cp.act.equals("MREM")){
                            msts = 0;
                            mid = "";
                            sts = cp.sts;
                            host = false;
                            if(cp.sub.equals("MJOIN_FAIL"))
                                setText(lobbyText,"Non esiste una partita attiva con questo codice, provane un altro");
                            transToLobby();
                        }
                        // The new code goes into eText2, the same field b3 reads for joining.
                        // There is no screen change here; it comes with the following MATCH
                        // messages.
                        if(cp.act.equals("MCREATE")){
                            mid = cp.mid;
                            sts = cp.sts;
                            setText(eText2,cp.mid);
                        }
                        if(cp.act.equals("MJOIN")){
                            mid = cp.mid;
                            sts = cp.sts;
                        }
                        break;
                    case "MATCH":
                        // IGNORE MESSAGES OF OTHER MATCHES, THE CONTEXT IS NOT UPDATED
                        if(!mid.equals(cp.mid) || sts != 3) return;
                        // ctx is still LOBBY only for the first accepted MATCH message after a
                        // LOBBY one. If that message is a STREAM, the question area is cleared,
                        // the bar stopped and the base match screen shown, once per entry into a
                        // match.
                        if(ctx.equals("LOBBY") && cp.act.equals("STREAM") && !cp.mid.equals("")) {
                            clearQuestion(false);
                            enableProgressbar(false);
                            transToMatch(0,0);
                        }
                        // msts 1 and 2 show the present players on the score screen, and 2 adds
                        // the question count.
                        if(cp.msts == 1) {
                            players = getPlayersList(cp.users, false);
                            setList(listView, players);
                            setText(titleText, "Partita " + mid);
                            setText(auxText, "");
                            transToMatch(cp.msts,msts);
                        }
                        if(cp.msts == 2) {
                            players = getPlayersList(cp.users, false);
                            setList(listView, players);
                            setText(titleText, "Partita " + mid);
                            setText(auxText, cp.qnum + " domande");
                            transToMatch(cp.msts,msts);
                        }
                        if(cp.msts == 3) {
                            // msts 3 prepares the next question. It sets a new answer order,
                            // starts the image load once (guarded by picLoad, which clearQuestion
                            // resets), refills the bar and shows a loading text until the question
                            // itself arrives.
                            shuffleArray(ansArray);
                            if (!cp.question.qimg.equals("") && !picLoad) { picLoad = true; loadImage(imageView, cp.question.qimg); }
                            timeBar.setProgress(timeBar.getMax());
                            setText(catText,"Caricamento...");
                            setText(scoText,"");
                            transToMatch(cp.msts,msts);
                        }
                        if(cp.msts == 4) {
                            if (!cp.question.qimg.equals("") && !picLoad) { picLoad = true; loadImage(imageView, cp.question.qimg); }
                            setImageVisibility(imageView, (cp.question.qimg.equals(""))? INVISIBLE: VISIBLE);
                            setText(qstText,cp.question.qtxt);
                            setText(scoText, cp.question.qsco + " punti");
                            setText(catText, cp.question.qcat.toUpperCase());
                            // Only slots with a non-empty akey are shown. The others stay GONE
                            // from clearQuestion, and their click handlers refuse them as well.
                            for(int i = 0; i < 5; i++)
                                if(!cp.question.answers[i].akey.equals(""))
                                { setText(ans[i], cp.question.answers[i].atxt);
                                    setButtonVisibility(ans[i], VISIBLE); }
                            // Expiry is set 1000 ms before mtim runs out. Example: mtim 11000
                            // leaves 10000 ms, which is 100 ticks; with progress 1000 the
                            // decrement is 10 per tick.
                            qTimeExpiration = System.currentTimeMillis() + cp.mtim - 1000;
                            enableProgressbar(true);
                            transToMatch(cp.msts,msts);
                        }
                        if(cp.msts == 5) {
                            setText(catText, cp.question.qcat.toUpperCase());
                            // ansGiven -1 means nothing was sent in time, so the bar is emptied.
                            // Otherwise the akey in the chosen slot is compared with qkey.
                            // ansGiven is a slot index, so it matches the shuffled order used to
                            // fill answers.
                            if(ansGiven == -1) {
                                setText(scoText, "Tempo scaduto!");
                                timeBar.setProgress(0);
                            }else if (cp.question.qkey.equals(cp.question.answers[ansGiven].akey))
                                setText(scoText, "Corretto!");
                            else
                                setText(scoText, "Sbagliato!");
                            // Only with a non-empty qkey: the slot holding the key turns green,
                            // and a different slot that was chosen turns red. Any other slot keeps
                            // its colour, including the yellow set by sendAnswer.
                            if(!cp.question.qkey.equals(""))
                                for(int i = 0; i < 5; i++)
                                    if(cp.question.qkey.equals(cp.question.answers[i].akey))
                                        setButtonColor(ans[i], Color.argb(255, 77, 255, 77));
                                    else if(ansGiven == i)
                                        setButtonColor(ans[i], Color.argb(255, 255, 77, 77));
                            enableProgressbar(false);
                            transToMatch(cp.msts,msts);
                        }
                        // msts 7 and 8 list present players with their round scores, sorted by
                        // total, and unload the image. Only 8 renames the title, and transToMatch
                        // then offers b3 to the host for a new match.
                        if(cp.msts == 7) {
                            setText(titleText, "Partita " + mid);
                            setText(auxText, cp.qnum + " domande");
                            players = getPlayersList(cp.users, true);
                            Collections.sort(players, new MapComparator("Third"));
                            setList(listView, players);
                            clearQuestion(true);
                            transToMatch(cp.msts,msts);
                        }
                        if(cp.msts == 8) {
                            setText(titleText, "Partita conclusa");
                            setText(auxText, "");
                            players = getPlayersList(cp.users, true);
                            Collections.sort(players, new MapComparator("Third"));
                            setList(listView, players);
                            clearQuestion(true);
                            transToMatch(cp.msts,msts);
                        }
                        // msts is stored only after transToMatch, which receives the old value to
                        // decide whether entering the state frees the busy buttons.
                        msts = cp.msts;
                        break;
                }
                // Reached only by messages that were not dropped above, so the next message sees
                // this one's ctx.
                ctx = cp.ctx;
            }});

        // INIT THE ACTION BUTTONS
        b1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // b1's role follows sts: at 0 it connects, at 1 it logs in, and at 2 it creates a
            // match when not in one.
            if(sts == 0) connectToServer();
            if(sts == 1){
                una = eText1.getText().toString();
                if(una.length() > 0) {
                    // An empty name sends nothing. Example: model "X 1", serial "S9" and name "cat
                    // fan" give usr "X1S9_catfan".
                    usr = getUniqueDeviceId() + "_" + una.replace(" ", "");
                    appBusy(true);
                    final Map<String, Object> pak = new HashMap<String, Object>();
                    pak.put("ctx", "LOBBY");
                    pak.put("act", "HANDSHAKE");
                    pak.put("csid", csid);
                    pak.put("usr", usr);
                    pak.put("una", una);
                    pak.put("ver", version);
                    socket.send(encJson(pak));
                    trafficLog("OUT: " + pak.toString());
                }
            }
            if(sts == 2 && msts == 0) {
                appBusy(true);
                final Map<String, Object> pak = new HashMap<String, Object>();
                pak.put("ctx", "LOBBY");
                pak.put("act", "MCREATE");
                socket.send(encJson(pak));
                trafficLog("OUT: " + pak.toString());
            }
        }});

        b2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Asks the server to move the match on (sub ENT). Allowed only inside a match, with
            // more than one present player or with the name admin.
            if(msts > 0 && ctx.equals("MATCH") && (players.size() > 1 || una.equals("admin"))) {
                appBusy(true);
                final Map<String, Object> pak = new HashMap<String, Object>();
                pak.put("ctx", "MATCH");
                pak.put("act", "MACT");
                pak.put("sub", "ENT");
                pak.put("mid", mid);
                socket.send(encJson(pak));
                trafficLog("OUT: " + pak.toString());
            }
        }});

        b3.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // At sts 2, b3 joins the typed code in upper case, and an empty field does nothing. At
            // sts 3, once the match has ended (msts 8), it asks for a new match.
            if(sts == 2){
                String key = eText2.getText().toString().toUpperCase();
                if(key.length() > 0) {
                    appBusy(true);
                    final Map<String, Object> pak = new HashMap<String, Object>();
                    pak.put("ctx", "LOBBY");
                    pak.put("act", "MJOIN");
                    pak.put("mid", key);
                    socket.send(encJson(pak));
                    trafficLog("OUT: " + pak.toString());
                }
            }
            if(sts == 3 && msts == 8){
                appBusy(true);
                final Map<String, Object> pak = new HashMap<String, Object>();
                pak.put("ctx", "MATCH");
                pak.put("act", "MACT");
                pak.put("sub", "NEW");
                pak.put("mid", mid);
                socket.send(encJson(pak));
                trafficLog("OUT: " + pak.toString());
            }
        }});

        // INIT THE QUESTION BUTTONS
        ans[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Each answer button acts only while a question is open (msts 4), only once per
            // question (ansGiven -1), and only for a slot that has an akey.
            if(msts == 4 && ansGiven == -1) if(!cp.question.answers[0].akey.equals("")) sendAnswer(0);
        }});
        ans[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if(msts == 4 && ansGiven == -1) if(!cp.question.answers[1].akey.equals("")) sendAnswer(1);
        }});
        ans[2].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if(msts == 4 && ansGiven == -1) if(!cp.question.answers[2].akey.equals("")) sendAnswer(2);
        }});
        ans[3].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if(msts == 4 && ansGiven == -1) if(!cp.question.answers[3].akey.equals("")) sendAnswer(3);
        }});
        ans[4].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if(msts == 4 && ansGiven == -1) if(!cp.question.answers[4].akey.equals("")) sendAnswer(4);
        }});

        // DO THE CONNECTION
        connectToServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The settings item is consumed with no action, and other items go to the default
        // handling.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows only the connection layout. buttonVisibility decides whether b1 can be pressed to
     * connect by hand.
     */
    private void transToConnection(boolean buttonVisibility){
        setButtonText(b1, "CONNETTI");
        setButtonVisibility(b1, (buttonVisibility)? VISIBLE: INVISIBLE);
        setButtonVisibility(b2, INVISIBLE);
        setButtonVisibility(b3, INVISIBLE);
        setLayoutVisibility(connLayout, VISIBLE);
        setLayoutVisibility(menuLayout, GONE);
        setLayoutVisibility(loginLayout, GONE);
        setLayoutVisibility(lobbyLayout, GONE);
        setLayoutVisibility(matchLayout, GONE);
        setLayoutVisibility(scoreLayout, GONE);
    }

    /**
     * Also frees the busy state, so login replies and version failures give the buttons back.
     */
    private void transToLogin(){
        setButtonText(b1, "LOGIN");
        setButtonText(b3, "UNISCITI");
        setText(verText, "versione " + version);
        setButtonVisibility(b1, VISIBLE);
        setButtonVisibility(b2, INVISIBLE);
        setButtonVisibility(b3, INVISIBLE);
        setLayoutVisibility(connLayout, GONE);
        setLayoutVisibility(menuLayout, VISIBLE);
        setLayoutVisibility(loginLayout, VISIBLE);
        setLayoutVisibility(lobbyLayout, GONE);
        setLayoutVisibility(matchLayout, GONE);
        setLayoutVisibility(scoreLayout, GONE);
        appBusy(false);
    }

    /**
     * Frees the busy state as well, so create, join and removal replies end the wait here.
     */
    private void transToLobby(){
        setButtonText(b1, "CREA");
        setButtonText(b3, "UNISCITI");
        setButtonVisibility(b1, VISIBLE);
        setButtonVisibility(b2, INVISIBLE);
        setButtonVisibility(b3, VISIBLE);
        setLayoutVisibility(connLayout, GONE);
        setLayoutVisibility(menuLayout, VISIBLE);
        setLayoutVisibility(loginLayout, GONE);
        setLayoutVisibility(lobbyLayout, VISIBLE);
        setLayoutVisibility(matchLayout, GONE);
        setLayoutVisibility(scoreLayout, GONE);
        appBusy(false);
    }

    /**
     * newState is an msts value. Cases 0 to 8, except 6, set the screens, and any other value
     * changes nothing. b2 is shown to the host in 0, 1, 2 and 7, and b3 in 8. In states 2, 7 and
     * 8, busy is freed only on entry, so a repeated message in the same state leaves a pending
     * request waiting.
     */
    private void transToMatch(int newState, int oldState){
        switch(newState){
            // Case 0 leaves the match and score layouts as they were.
            case 0:
                setButtonText(b2,"CONTINUA");
                setButtonText(b3,"NUOVA");
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, (host)? VISIBLE: INVISIBLE);
                setButtonVisibility(b3, INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                break;
            case 1:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, (host)? VISIBLE: INVISIBLE);
                setButtonVisibility(b3, INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, GONE);
                setLayoutVisibility(scoreLayout, VISIBLE);
                break;
            case 2:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, (host)? VISIBLE: INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, GONE);
                setLayoutVisibility(scoreLayout, VISIBLE);
                if(newState != oldState) appBusy(false);
                break;
            case 3:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, INVISIBLE);
                setButtonVisibility(b3, INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, VISIBLE);
                setLayoutVisibility(scoreLayout, GONE);
                break;
            case 4:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, INVISIBLE);
                setButtonVisibility(b3, INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, VISIBLE);
                setLayoutVisibility(scoreLayout, GONE);
                break;
            case 5:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, INVISIBLE);
                setButtonVisibility(b3, INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, VISIBLE);
                setLayoutVisibility(scoreLayout, GONE);
                break;
            case 7:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, (host)? VISIBLE: INVISIBLE);
                setButtonVisibility(b3, INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, GONE);
                setLayoutVisibility(scoreLayout, VISIBLE);
                if(newState != oldState) appBusy(false);
                break;
            case 8:
                setButtonVisibility(b1, INVISIBLE);
                setButtonVisibility(b2, INVISIBLE);
                setButtonVisibility(b3, (host)? VISIBLE: INVISIBLE);
                setLayoutVisibility(connLayout, GONE);
                setLayoutVisibility(menuLayout, GONE);
                setLayoutVisibility(loginLayout, GONE);
                setLayoutVisibility(lobbyLayout, GONE);
                setLayoutVisibility(matchLayout, GONE);
                setLayoutVisibility(scoreLayout, VISIBLE);
                if(newState != oldState) appBusy(false);
                break;
        }
    }

    /**
     * mid, usr, una and csid survive this reset, which lets the CONNECTION and HANDSHAKE handling
     * log in and rejoin on their own. ctx becomes LOBBY, so the next MATCH STREAM sets up the
     * match screen.
     */
    private void initData(){
        sts = 0; msts = 0; ctx = "LOBBY"; host = false;
    }

    /**
     * Hides the buttons, closes an open socket, resets state, then starts the one-second delay,
     * whose onFinish connects. The disconnect listener calls this as well, so each drop runs the
     * same sequence.
     */
    private void connectToServer(){
        appBusy(true);
        transToConnection(true);
        if (socket.connected()) socket.disconnect();
        initData();
        reconnDelay.start();
        setText(splashText,"Connessione al server...");
    }

    /**
     * Busy hides the whole buttons layout and starts the 8 s release timer; not busy shows the
     * layout and cancels the timer.
     */
    private void appBusy(boolean active){
        if(active) { actTimeout.start(); setLayoutVisibility(buttonsLayout, INVISIBLE); }
        else { setLayoutVisibility(buttonsLayout, VISIBLE); actTimeout.cancel(); }
        appBusy = active;
    }

    /**
     * Returns the progress to remove per 100 ms tick so the bar reaches 0 at expiry. Integer
     * division is used: progress 100 with 5000 ms left (50 ticks) gives 2 per tick. With less than
     * one tick left, it returns the maximum, so one tick empties the bar.
     */
    private int calcQuestionTimeDecr(long qTimeExpiration){
        long timeRemaining = (qTimeExpiration - System.currentTimeMillis());
        return (timeRemaining >= 100)? timeBar.getProgress() / (int)(timeRemaining/100): timeBar.getMax();
    }

    /**
     * Turning the bar on recomputes the decrement first, so the first tick uses the current time
     * left. Turning it off freezes the bar at its present value.
     */
    private void enableProgressbar(boolean active){
        if(active) qTimDecr = calcQuestionTimeDecr(qTimeExpiration);
        progBarTimerEnable = active;
    }

    /**
     * With unloadImage false, the drawable stays in the view and is only hidden.
     */
    private void clearImage(final ImageView iView, final boolean unloadImage){
        runOnUiThread(new Runnable() { @Override public void run() {
            if(unloadImage) iView.setImageDrawable(null);
            iView.setVisibility(INVISIBLE);
        }});
    }

    /**
     * Resetting ansGiven and picLoad lets the next question accept an answer and start its own
     * image load. The answer buttons go back to grey and GONE until msts 4 shows them again.
     */
    private void clearQuestion(final boolean unloadImage){
        setText(qstText, "");
        setText(scoText, "");
        setText(catText, "");
        clearImage(imageView, unloadImage);
        for(int i = 0; i < 5; i++) {
            setText(ans[i], "");
            setButtonColor(ans[i], Color.LTGRAY);
            setButtonVisibility(ans[i], GONE);
        }
        ansGiven = -1;
        picLoad = false;
    }

    /**
     * Picasso's into is called on the main thread. Either outcome is reported to the server as
     * MIMG, with sub OK or ERR and the current mid.
     */
    private void loadImage(final ImageView iView, final String url) {
        runOnUiThread(new Runnable() { @Override public void run() {
                        Picasso.with(getApplicationContext()).load(url).into(iView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                final Map<String, Object> pak = new HashMap<String, Object>();
                                pak.put("ctx", "MATCH");
                                pak.put("act", "MIMG");
                                pak.put("sub", "OK");
                                pak.put("mid", mid);
                                socket.send(encJson(pak));
                                trafficLog("OUT: " + pak.toString());
                            }
                            @Override
                            public void onError() {
                                final Map<String, Object> pak = new HashMap<String, Object>();
                                pak.put("ctx", "MATCH");
                                pak.put("act", "MIMG");
                                pak.put("sub", "ERR");
                                pak.put("mid", mid);
                                socket.send(encJson(pak));
                                trafficLog("OUT: " + pak.toString());
                            }
                        });
        }});
    }

    /**
     * Example: "5" gives "+5", "0" gives "", and "-3" stays "-3". A non-numeric string throws
     * NumberFormatException from parseInt.
     */
    private String parseScore(String score){
        return (Integer.parseInt(score) > 0)? "+" + score:
                (Integer.parseInt(score) >= 0)? "": score;
    }

    /**
     * Skips away users. First is the name, Second the round score (only when parseQsco is set,
     * otherwise ""), Third the total score used for sorting, and Fourth is always "".
     */
    private ArrayList<HashMap<String, String>> getPlayersList(ArrayList<comPars.User> p_users, boolean parseQsco){
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for(comPars.User user: p_users){
            if(!user.away) {
                HashMap<String, String> player = new HashMap<String, String>();
                player.put("First", user.una);
                player.put("Second", (parseQsco)? parseScore(user.qsco): "");
                player.put("Third", user.score);
                player.put("Fourth", "");
                list.add(player);
            }
        }
        return list;
    }

    /**
     * The slot turns yellow and is recorded. The slot's akey is sent, so the server gets the
     * answer key whatever button position the shuffle gave it.
     */
    private void sendAnswer(int num){
        setButtonColor(ans[num], Color.argb(255,255,255,0));
        ansGiven = num;
        final Map<String, Object> pak = new HashMap<String, Object>();
        pak.put("ctx", "MATCH");
        pak.put("act", "MACT");
        pak.put("sub", "ANS");
        pak.put("val", cp.question.answers[num].akey);
        pak.put("mid", mid);
        socket.send(encJson(pak));
        trafficLog("OUT: " + pak.toString());
    }

    /**
     * Get Unique device ID
     * @return device model and serial, without spaces
     */
    public String getUniqueDeviceId() {
        String devIDShort = Build.MODEL + Build.SERIAL;
        return devIDShort.replace(" ", "");
    }

    /**
     * From the last index down to 1, swaps ar[i] with a random index in 0..i, so every order is
     * equally likely, and the array is changed in place. Example: {0,1,2,3,4} with index 1 picked
     * at i 4 becomes {0,4,2,3,1}.
     */
    static void shuffleArray(int[] ar) {
        Random rnd = ThreadLocalRandom.current();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Each outgoing message is the JSON text followed by a newline.
     */
    public String encJson(Map<String, Object> p_data) {
        return new JSONObject(p_data).toString() + "\n";
    }

    /**
     * Returns null when the text is not valid JSON, after logging the parse error.
     */
    public Map<String, Object> decJson(String p_data) {
        Map<String, Object> exitData = null;
        try {
            exitData = JsonHelper.toMap(new JSONObject(p_data));
        } catch (JSONException e) {
            Log.d("DEBUG", e.getMessage());
        }
        return exitData;
    }

    private void trafficLog(String string){
        Log.d("TRAFFIC", string);
    }

    /**
     * Socket listeners and the Timer run off the main thread, so every set helper posts its view
     * change with runOnUiThread. Changes posted from one thread run in the order they were posted.
     */
    private void setLayoutVisibility(final ViewGroup layout, final int value){
        runOnUiThread(new Runnable() { @Override public void run() {
            layout.setVisibility(value);
        }});
    }

    private void setButtonVisibility(final Button button, final int value){
        runOnUiThread(new Runnable() { @Override public void run() {
            button.setVisibility(value);
        }});
    }

    /**
     * The same value is given for every state entry, so the tint does not change when the button
     * is pressed or disabled.
     */
    private void setButtonColor(final Button button, final int value){
        runOnUiThread(new Runnable() { @Override public void run() {
            ColorStateList csl = new ColorStateList(
                    new int[][] {
                            new int[] { android.R.attr.state_enabled}, //enabled
                            new int[] {-android.R.attr.state_enabled}, //disabled
                            new int[] {-android.R.attr.state_checked}, //unchecked
                            new int[] { android.R.attr.state_pressed}  //pressed
                    },
                    new int[] {
                            value,
                            value,
                            value,
                            value
                    }
            );
            button.setBackgroundTintList(csl);
        }});
    }

    private void setButtonText(final Button button, final String value){
        runOnUiThread(new Runnable() { @Override public void run() {
            button.setText(value);
        }});
    }

    private void setText(final TextView txtview, final String value){
        runOnUiThread(new Runnable() { @Override public void run() {
            txtview.setText(value);
        }});
    }

    /**
     * A new adapter is built for each list and stored in the field before being set on the main
     * thread.
     */
    private void setList(final ListView lView, final ArrayList<HashMap<String, String>> players){
        adapter = new ListViewAdapter(this, players);
        runOnUiThread(new Runnable() { @Override public void run() {
            lView.setAdapter(adapter);
        }});
    }

    private void setImageVisibility(final ImageView iView, final int value){
        runOnUiThread(new Runnable() { @Override public void run() {
            iView.setVisibility(value);
        }});
    }
}
