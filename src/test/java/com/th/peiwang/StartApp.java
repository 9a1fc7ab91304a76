package com.th.peiwang;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity as Android launches the launcher, then sends each call of a calls file
 * (-Dcalls=examples/x.calls) through Cordova's bridge and prints every result that comes back.
 * Lines: "Feature action [json args]" a call; "wait N" N ms for later results; "set default key value" a
 * setting (default SharedPreferences) made before the launch; "grant permission…" the user's yes to those
 * permissions, given before the launch; "#" a comment.
 * Run: mvn -B -q test -Dtest=StartApp -Dcalls=examples/network.calls
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/network.calls")), StandardCharsets.UTF_8);
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (String line : lines) {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("set") && words.length == 4) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString(words[2], words[3]).commit();
                System.out.println("set " + words[2] + " = " + words[3]);
            } else if (words[0].equals("grant")) {
                String[] permissions = line.trim().substring(6).trim().split("\\s+");
                shadowOf(app).grantPermissions(permissions);
                System.out.println("granted " + String.join(" ", permissions));
            }
        }
        BridgeClient bridge = BridgeClient.start();
        System.out.println("started " + bridge.activity.getClass().getName());
        Map<String, Integer> counters = new HashMap<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("set ") || line.startsWith("grant ")) {
                continue;
            }
            String[] call = line.split("\\s+", 3);
            if (call[0].equals("wait")) {
                print(bridge.poll(Long.parseLong(call[1])));
                continue;
            }
            int n = counters.merge(call[0], 1, Integer::sum);
            System.out.println("> " + line);
            print(bridge.exec(call[0], call[1], call.length > 2 ? call[2] : "[]", call[0] + n));
        }
        print(bridge.poll(200));
    }

    private static void print(List<BridgeClient.Result> results) {
        for (BridgeClient.Result r : results) {
            System.out.println("< " + r);
        }
    }
}
