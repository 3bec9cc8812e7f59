package com.sellezo.getnim;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start: runs {@link HostSession} (the app under Robolectric, with the server stand-in)
 * outside surefire. An optional argument is the intent URI to start from, such as
 * getnimapp://login/ or http://getnimapp/sweepstakes. System.exit ends the threads Robolectric
 * leaves behind.
 */
public class PhoneHost {
    public static void main(String[] args) {
        // A value given with -D on the command line is kept; false is set only when none was
        // given.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (args.length > 0) {
            // Only the first argument is used; any further ones are ignored.
            System.setProperty("host.start", args[0]);
        }
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 1 if any test failed and 0 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
