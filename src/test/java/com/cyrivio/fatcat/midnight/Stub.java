/*
 * Starts node stubs/server.js with PORT 0, so the server picks a free port, and builds the address
 * from its first output line, read as "listening on" followed by the port. A daemon thread then
 * reads the rest of the merged output and keeps each line that starts with IN as a parsed JSON
 * message.
 */
package com.cyrivio.fatcat.midnight;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs the game server stand-in, stubs/server.js, on a free loopback port and keeps what it receives. */
class Stub
{
    final String address;
    /**
     * Written by the reader thread while tests read it, hence a copy-on-write list.
     */
    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    Stub(String version) throws IOException {
        // stderr is merged into stdout, so the single reader drains both streams.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", "0");
        builder.environment().put("VERSION", version);
        builder.environment().put("QUESTION_MS", "3000");
        builder.environment().put("PAUSE_MS", "300");
        Process process = builder.start();
        // The process is ended only when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        address = "http://127.0.0.1:" + out.readLine().replace("listening on ", "") + "/";
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    if (line.startsWith("IN ")) received.add(new JSONObject(line.substring(3)));
            } catch (IOException | JSONException e) {
                // A line that fails to parse ends the reader thread, and later messages are not
                // kept.
                throw new IllegalStateException(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    List<JSONObject> received(String act) {
        return received.stream().filter(m -> m.optString("act").equals(act)).collect(Collectors.toList());
    }
}
