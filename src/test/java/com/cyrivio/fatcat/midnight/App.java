/*
 * Builds, under Robolectric, whichever activity the package's launch intent names and takes it
 * through setup, so it is created, started and resumed as on a real launch.
 */
package com.cyrivio.fatcat.midnight;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user does: the activity that the manifest's launcher entry names. */
class App
{
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyrivio.fatcat.midnight");
        // The cast is unchecked: callers take the launcher's class to be MainActivity.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
    }
}
