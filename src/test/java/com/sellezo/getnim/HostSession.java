/*
 * Runs the app as an interactive session: it prints the server's URL, launches the app (from the
 * host.start URI when that property is set) and prints the screen. It then reads actions from
 * standard input line by line, applies each through Phone and prints the screen after each. Blank
 * lines and lines starting with # are skipped without output. A RuntimeException from an action is
 * printed as a cannot line and the loop goes on, so a wrong id or a missing word does not end the
 * session. The session ends when input ends.
 */
package com.sellezo.getnim;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Not a test (surefire's name patterns skip it): run through {@link PhoneHost}. Starts the app and
 * reads a user's actions from standard input, one a line, printing the screen after each:
 * type ID TEXT, tap ID, pull ID, pick ID TEXT, back, wait S, notification, shot FILE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class HostSession {
    @Test
    public void run() throws Exception {
        System.out.println("SERVER " + Phone.server().getUrl());
        Phone phone = new Phone();
        String start = System.getProperty("host.start");
        phone.launch(start == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(start)));
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits into at most three words so the text for type and pick keeps its spaces:
            // "type et_email a b" gives type, et_email and "a b".
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                switch (words[0]) {
                    case "type":
                        // type without text clears the field.
                        phone.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "tap":
                        phone.tap(words[1]);
                        break;
                    case "pull":
                        phone.pull(words[1]);
                        break;
                    case "pick":
                        // A missing word throws ArrayIndexOutOfBoundsException, which the catch
                        // below reports like any other failure.
                        phone.pick(words[1], words[2]);
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "wait":
                        // A number that does not parse throws NumberFormatException, also a
                        // RuntimeException and so reported, not fatal.
                        phone.waitSeconds(Double.parseDouble(words[1]));
                        break;
                    case "notification":
                        // A pending intent that was cancelled is reported the same way as no
                        // notification.
                        if (!phone.openNotification()) {
                            System.out.println("no notification");
                        }
                        break;
                    case "shot":
                        phone.shot(words[1]);
                        System.out.println("saved " + words[1]);
                        break;
                    default:
                        System.out.println("unknown action: " + words[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("cannot: " + e.getMessage());
            }
            System.out.print(phone.screen());
        }
    }
}
