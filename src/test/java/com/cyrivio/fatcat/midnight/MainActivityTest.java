/*
 * Drives MainActivity under Robolectric against the node server that Stub runs, covering
 * connecting, login, lobby, matches, questions, standings and leaving. One Stub on version 0.34 is
 * started lazily and shared by every test in the class, so its received log grows across tests.
 * Checks therefore count from a size taken just before the action, or read the newest message of
 * an act. Tests move the main looper clock by hand for the app's timed work, while network replies
 * come in real time, polled by waitFor or given time by pause. Every launched activity is recorded
 * and destroyed after its test.
 */
package com.cyrivio.fatcat.midnight;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's jobs, each driven through the real MainActivity against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Started once and shared by all tests; its node process ends only through the JVM shutdown
     * hook that Stub registers.
     */
    static Stub stub;
    /**
     * Controllers of every activity launched in the current test, closed by closeApps.
     */
    final List<ActivityController<MainActivity>> apps = new ArrayList<>();

    /**
     * Takes each activity through pause, stop and destroy, skipping any the test has already
     * destroyed so that none is destroyed twice.
     */
    @After
    public void closeApps() {
        for (ActivityController<MainActivity> controller : apps)
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void connectsOnStartAndOneSecondAfterADrop() throws Exception {
        MainActivity app = launch(stub().address);
        assertEquals("Connessione al server...", text(app.splashText));
        // The first connect runs on the looper clock one second after launch, so nothing connects
        // until the clock is moved on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(app.splashText).equals("Connesso al server"));
        waitFor(() -> app.loginLayout.getVisibility() == VISIBLE);

        app.socket.disconnect();
        waitFor(() -> app.connLayout.getVisibility() == VISIBLE);
        assertEquals("Connessione al server...", text(app.splashText));
        // 900 ms after the drop the retry is not yet due: pause gives real time for any connect,
        // and the socket is still down. The last 100 ms brings the one-second retry.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        pause();
        assertFalse(app.socket.connected());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> app.loginLayout.getVisibility() == VISIBLE);

        // Destroying the activity, as on rotation, releases its socket and its timer.
        apps.get(0).pause().stop().destroy();
        // After destroy, a full second of looper time brings no reconnect, and the timer refuses
        // new tasks as a cancelled java.util.Timer does.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        pause();
        assertFalse(app.socket.connected());
        assertThrows(IllegalStateException.class, () -> app.timeTaskTimer.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void aFailedConnectShowsItsMessageAndConnettiRetries() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so the app's connect fails.
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        MainActivity app = launch("http://127.0.0.1:" + closedPort + "/");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        String failed = "Si è verificato un problema con la connessione al server";
        waitFor(() -> text(app.splashText).equals(failed));
        assertEquals("CONNETTI", text(app.b1));
        assertEquals(VISIBLE, app.b1.getVisibility());
        assertEquals(VISIBLE, app.buttonsLayout.getVisibility());

        // CONNETTI starts a fresh attempt, which again waits for one second of looper time.
        app.b1.performClick();
        assertEquals("Connessione al server...", text(app.splashText));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(app.splashText).equals(failed));
    }

    @Test
    public void loginSendsTheHandshakeAndOpensTheLobby() throws Exception {
        MainActivity app = connect(stub());
        assertEquals("versione 0.34", text(app.verText));
        app.eText1.setText("Anna");
        app.b1.performClick();
        waitFor(() -> app.lobbyLayout.getVisibility() == VISIBLE);
        JSONObject handshake = last("HANDSHAKE");
        assertEquals("Anna", handshake.getString("una"));
        assertEquals("0.34", handshake.getString("ver"));
        // usr carries the name after an underscore; what comes before it is not checked.
        assertTrue(handshake.getString("usr").endsWith("_Anna"));
        assertEquals("CREA", text(app.b1));
        assertEquals("UNISCITI", text(app.b3));
    }

    @Test
    public void anotherServerVersionOrMaintenanceKeepsTheLogin() throws Exception {
        // Each case starts its own Stub, one in maintenance and one on a newer version, instead of
        // the shared one. Login must stay on the login screen and show the server's message.
        for (String[] server : new String[][] {
                {"MNT", "Applicazione in manutenzione, riprova più tardi"},
                {"0.35", "Versione obsoleta, aggiorna l'applicazione"}}) {
            MainActivity app = connect(new Stub(server[0]));
            app.eText1.setText("Bice");
            app.b1.performClick();
            waitFor(() -> text(app.loginText).equals(server[1]));
            assertEquals(VISIBLE, app.loginLayout.getVisibility());
            assertEquals(GONE, app.lobbyLayout.getVisibility());
        }
    }

    @Test
    public void anEmptyNameOrCodeSendsNothing() throws Exception {
        MainActivity app = connect(stub());
        // Counting messages before and after the click shows that an empty name sends nothing;
        // pause gives any message time to arrive.
        int sent = stub.received.size();
        app.b1.performClick();
        pause();
        assertEquals(sent, stub.received.size());
        app.eText1.setText("Dora");
        app.b1.performClick();
        waitFor(() -> app.lobbyLayout.getVisibility() == VISIBLE);
        sent = stub.received.size();
        // UNISCITI with the code field empty likewise sends nothing.
        app.b3.performClick();
        pause();
        assertEquals(sent, stub.received.size());
    }

    @Test
    public void afterADropTheUserHandshakesAgainAndRejoinsItsMatch() throws Exception {
        MainActivity[] match = match("Ettore", "Fede");
        String code = text(match[0].eText2);
        match[1].socket.disconnect();
        // A player marked away is left out of the list.
        waitFor(() -> match[0].listView.getCount() == 1);
        // One second of looper time lets the guest reconnect. It then handshakes with a non-empty
        // csid and joins the same code, so both lists are back to two.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> match[0].listView.getCount() == 2 && match[1].listView.getCount() == 2);
        assertEquals("Fede", last("HANDSHAKE").getString("una"));
        assertFalse(last("HANDSHAKE").getString("csid").isEmpty());
        assertEquals(code, last("MJOIN").getString("mid"));
        assertEquals("Partita " + code, text(match[1].titleText));
    }

    @Test
    public void creaOpensANewMatchUnderItsCode() throws Exception {
        MainActivity app = login("Gaia");
        // Counted before the click, since MCREATE messages from earlier tests stay in the shared
        // log.
        int creates = stub.received("MCREATE").size();
        app.b1.performClick();
        waitFor(() -> app.scoreLayout.getVisibility() == VISIBLE);
        assertEquals(creates + 1, stub.received("MCREATE").size());
        assertEquals(5, text(app.eText2).length());
        assertEquals("Partita " + text(app.eText2), text(app.titleText));
        // row joins the four columns with a bar: name Gaia, an empty second column, total 0 and an
        // empty fourth column.
        assertEquals("Gaia||0|", row(app.listView, 0));
        assertEquals("CONTINUA", text(app.b2));
        assertEquals(VISIBLE, app.b2.getVisibility());
    }

    @Test
    public void unisciteJoinsAMatchByItsCode() throws Exception {
        MainActivity host = create("Ilaria");
        MainActivity guest = login("Luca");
        // For an unknown code the lobby shows the server's answer, and the code is sent
        // upper-cased, as NESSUNA.
        guest.eText2.setText("nessuna");
        guest.b3.performClick();
        waitFor(() -> text(guest.lobbyText).equals("Non esiste una partita attiva con questo codice, provane un altro"));
        assertEquals("NESSUNA", last("MJOIN").getString("mid"));

        String code = text(host.eText2);
        // Typed in lower case, the code still matches, because it is sent upper-cased.
        guest.eText2.setText(code.toLowerCase());
        guest.b3.performClick();
        waitFor(() -> guest.scoreLayout.getVisibility() == VISIBLE);
        assertEquals(code, last("MJOIN").getString("mid"));
        assertEquals("Partita " + code, text(guest.titleText));
        waitFor(() -> host.listView.getCount() == 2);
        assertEquals("Luca||0|", row(host.listView, 1));
    }

    @Test
    public void theWaitingRoomListsThePlayersAndContinuaGoesOn() throws Exception {
        MainActivity[] match = match("Marta", "Nino");
        assertEquals("Marta||0|", row(match[1].listView, 0));
        assertEquals("Nino||0|", row(match[1].listView, 1));
        // Only the match's creator sees CONTINUA; the guest's button is invisible.
        assertEquals(View.INVISIBLE, match[1].b2.getVisibility());
        // CONTINUA sends MACT with sub ENT and brings both players to the 3 domande screen.
        match[0].b2.performClick();
        waitFor(() -> text(match[1].auxText).equals("3 domande"));
        assertEquals("ENT", last("MACT").getString("sub"));
        assertEquals("Partita " + text(match[0].eText2), text(match[1].titleText));
    }

    @Test
    public void continuaNeedsTwoPlayersUnlessTheNameIsAdmin() throws Exception {
        MainActivity alone = create("Oscar");
        int sent = stub.received.size();
        // With only one player listed, CONTINUA sends nothing.
        alone.b2.performClick();
        pause();
        assertEquals(sent, stub.received.size());

        // A player named admin may go on alone.
        MainActivity admin = create("admin");
        admin.b2.performClick();
        waitFor(() -> text(admin.auxText).equals("3 domande"));
    }

    @Test
    public void aQuestionTakesOneAnswerAndShowsTheResult() throws Exception {
        MainActivity[] match = match("Paola", "Quinto");
        // Counted before the question; each of the two apps is expected to send one MIMG for its
        // image, the last with sub OK.
        int images = stub.received("MIMG").size();
        startQuestion(match[0], "Quanto fa 7 x 8?");
        int acts = stub.received("MACT").size();
        // Picasso hands over a loaded image after a delay on the looper clock, so the clock is moved on.
        waitFor(Duration.ofMillis(100), () -> stub.received("MIMG").size() == images + 2);
        assertEquals("OK", last("MIMG").getString("sub"));
        assertEquals("MATEMATICA", text(match[0].catText));
        assertEquals("5 punti", text(match[0].scoText));
        assertEquals(VISIBLE, match[0].imageView.getVisibility());
        assertEquals(Arrays.asList("48", "54", "56", "58", "64"), answers(match[1]));
        // Sampled 300 ms apart in real time, with no looper idling in between, the bar must have
        // dropped.
        int full = match[0].timeBar.getProgress();
        Thread.sleep(300);
        assertTrue(match[0].timeBar.getProgress() < full);
        // A return with less than one 100 ms tick left empties the bar.
        match[0].qTimeExpiration = System.currentTimeMillis() + 50;
        // Pausing and resuming recomputes the bar from qTimeExpiration, which here has only 50 ms
        // left.
        apps.get(0).pause().resume();
        assertEquals(match[0].timeBar.getMax(), match[0].qTimDecr);

        answer(match[0], "56");
        // The same player's second click is ignored: only one MACT per player is added, two in
        // all.
        answer(match[0], "54");
        answer(match[1], "64");
        waitFor(() -> text(match[0].scoText).equals("Corretto!") && text(match[1].scoText).equals("Sbagliato!"));
        assertEquals(acts + 2, stub.received("MACT").size());
        // Both players see the right answer, 56, in the same tint, and the one who picked 64 also
        // sees that button in the other tint.
        for (MainActivity app : match) assertEquals(Color.argb(255, 77, 255, 77), tint(button(app, "56")));
        assertEquals(Color.argb(255, 255, 77, 77), tint(button(match[1], "64")));
    }

    @Test
    public void standingsRankByTotalAndNuovaStartsAgain() throws Exception {
        MainActivity[] match = match("Rita", "Sara");
        startQuestion(match[0], "Quanto fa 7 x 8?");
        // Rita picks 54 and Sara 56, so the standings show +5 and -5 in the second column and the
        // totals in the third, highest first.
        answer(match[0], "54");
        answer(match[1], "56");
        waitFor(() -> match[0].scoreLayout.getVisibility() == VISIBLE);
        assertEquals("3 domande", text(match[0].auxText));
        assertEquals("Sara|+5|5|", row(match[0].listView, 0));
        assertEquals("Rita|-5|-5|", row(match[0].listView, 1));

        match[0].b2.performClick();
        waitFor(() -> text(match[0].qstText).equals("Qual è la capitale del Portogallo?"));
        assertEquals(Arrays.asList("Lisbona", "Madrid", "Porto"), answers(match[0]));
        // Nobody answers the second question, so when the server's time runs out the app shows
        // Tempo scaduto! and the rows have an empty second column.
        waitFor(() -> text(match[1].scoText).equals("Tempo scaduto!"));
        waitFor(() -> match[0].scoreLayout.getVisibility() == VISIBLE);
        assertEquals("Sara||5|", row(match[0].listView, 0));

        match[0].b2.performClick();
        waitFor(() -> text(match[0].qstText).equals("Quante zampe ha un ragno?"));
        // On the third question Otto gives Rita +2 and Sei gives Sara -2, so the totals become
        // 5-2=3 and -5+2=-3, and Sara still leads.
        answer(match[0], "Otto");
        answer(match[1], "Sei");
        waitFor(() -> text(match[0].titleText).equals("Partita conclusa"));
        assertEquals("Sara|-2|3|", row(match[0].listView, 0));
        assertEquals("Rita|+2|-3|", row(match[0].listView, 1));
        assertEquals("NUOVA", text(match[0].b3));
        assertEquals(VISIBLE, match[0].b3.getVisibility());
        // NUOVA is shown only to the creator.
        assertEquals(View.INVISIBLE, match[1].b3.getVisibility());

        // NUOVA sends MACT NEW and returns to the waiting room with every total back to 0.
        match[0].b3.performClick();
        waitFor(() -> text(match[0].titleText).equals("Partita " + text(match[0].eText2)));
        assertEquals("NEW", last("MACT").getString("sub"));
        assertEquals("Rita||0|", row(match[0].listView, 0));
    }

    @Test
    public void backLeavesTheMatchButNotAnOpenQuestion() throws Exception {
        MainActivity app = login("admin");
        // In the lobby, back moves the task to the back instead of leaving.
        app.onBackPressed();
        assertTrue(shadowOf(app).isTaskMovedToBack());
        app.b1.performClick();
        waitFor(() -> app.scoreLayout.getVisibility() == VISIBLE);
        startQuestion(app, "Quanto fa 7 x 8?");
        // While a question is open and unanswered, back sends nothing.
        int sent = stub.received.size();
        app.onBackPressed();
        pause();
        assertEquals(sent, stub.received.size());

        answer(app, "56");
        waitFor(() -> text(app.scoText).equals("Corretto!"));
        // Once the question is answered, back sends MREM as its last message and returns to the
        // lobby.
        app.onBackPressed();
        waitFor(() -> app.lobbyLayout.getVisibility() == VISIBLE);
        assertEquals("MREM", stub.received.get(stub.received.size() - 1).getString("act"));
    }

    @Test
    public void theOptionsMenuHoldsItsItem() throws Exception {
        MainActivity app = launch(stub().address);
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(app, app.b1).getMenu();
        assertTrue(app.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
        assertTrue(app.onOptionsItemSelected(menu.getItem(0)));
    }

    @Test
    public void theStandingsOrderIsNumericHighestFirst() {
        List<HashMap<String, String>> players = new ArrayList<>();
        // Numeric order gives 10 9 0 -3; comparing the same values as strings, highest first,
        // would give 9 10 0 -3.
        for (String score : new String[] {"9", "-3", "10", "0"}) {
            HashMap<String, String> player = new HashMap<>();
            player.put("Third", score);
            players.add(player);
        }
        players.sort(new MapComparator("Third"));
        assertEquals("10 9 0 -3", String.join(" ", players.stream().map(p -> p.get("Third")).toArray(String[]::new)));
    }

    static Stub stub() throws IOException {
        if (stub == null) stub = new Stub("0.34");
        return stub;
    }

    MainActivity launch(String address) throws Exception {
        // The app takes its server address from the serverIP system property, so it is set before
        // each launch.
        System.setProperty("serverIP", address);
        ActivityController<MainActivity> controller = App.launch();
        apps.add(controller);
        return controller.get();
    }

    MainActivity connect(Stub server) throws Exception {
        MainActivity app = launch(server.address);
        // One second of looper time lets the first connect run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> app.loginLayout.getVisibility() == VISIBLE);
        return app;
    }

    MainActivity login(String name) throws Exception {
        MainActivity app = connect(stub());
        app.eText1.setText(name);
        app.b1.performClick();
        waitFor(() -> app.lobbyLayout.getVisibility() == VISIBLE);
        return app;
    }

    MainActivity create(String name) throws Exception {
        MainActivity app = login(name);
        app.b1.performClick();
        waitFor(() -> app.scoreLayout.getVisibility() == VISIBLE);
        return app;
    }

    /** The first creates a match, the second joins it by its code; both see the two of them listed. */
    MainActivity[] match(String host, String guest) throws Exception {
        MainActivity[] match = {create(host), login(guest)};
        // The guest types the code that the creator's eText2 holds once the match is created.
        match[1].eText2.setText(text(match[0].eText2).toLowerCase());
        match[1].b3.performClick();
        waitFor(() -> match[0].listView.getCount() == 2 && match[1].listView.getCount() == 2);
        return match;
    }

    static void startQuestion(MainActivity host, String question) throws Exception {
        // The first CONTINUA leads to the 3 domande screen, the second to the first question.
        host.b2.performClick();
        waitFor(() -> text(host.auxText).equals("3 domande"));
        host.b2.performClick();
        waitFor(() -> text(host.qstText).equals(question));
    }

    static List<String> answers(MainActivity app) {
        List<String> texts = new ArrayList<>();
        // Only visible buttons count, because a question can have fewer than five answers; sorting
        // makes the order checkable.
        for (Button button : app.ans) if (button.getVisibility() == VISIBLE) texts.add(text(button));
        texts.sort(null);
        return texts;
    }

    static Button button(MainActivity app, String answer) {
        for (Button button : app.ans) if (text(button).equals(answer)) return button;
        throw new AssertionError("no answer " + answer);
    }

    static void answer(MainActivity app, String answer) {
        button(app, answer).performClick();
    }

    static int tint(Button button) {
        // The tint's default colour is what the app sets on a right or wrong answer.
        return button.getBackgroundTintList().getDefaultColor();
    }

    static JSONObject last(String act) {
        // Throws if that act was never received, because get(-1) on an empty list fails.
        List<JSONObject> messages = stub.received(act);
        return messages.get(messages.size() - 1);
    }

    static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row instead of reading one on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return text(row.findViewById(R.id.first)) + "|" + text(row.findViewById(R.id.second)) + "|"
                + text(row.findViewById(R.id.third)) + "|" + text(row.findViewById(R.id.fourth));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Duration.ZERO runs only the work that is due now, without moving the looper clock.
        waitFor(Duration.ZERO, done);
    }

    /** Each round also moves the looper clock on by step. */
    static void waitFor(Duration step, BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so at least ten seconds of real time pass
        // before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idleFor(step);
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Long enough for a message to reach the stand-in. */
    static void pause() throws InterruptedException {
        // About 300 ms of real time, running the looper's due work each round without ever moving
        // its clock, so delayed tasks stay pending.
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
