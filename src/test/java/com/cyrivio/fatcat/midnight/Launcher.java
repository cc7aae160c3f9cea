package com.cyrivio.fatcat.midnight;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host here, Robolectric: MainActivity from the manifest's launcher entry,
 * its main looper run for -Dseconds (30) while the app's log goes to the console. Run by name,
 * not by the test command: mvn test -Dtest=Launcher -DserverIP=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity app = App.launch().get();
        for (int i = 0; i < 10 * Integer.getInteger("seconds", 30); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Login screen shown: " + (app.loginLayout.getVisibility() == View.VISIBLE));
    }
}
