package com.valletor.usrsimplebleassistent;

import com.th.peiwang.BridgeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StartApp with the detector: runs a calls file as StartApp does (the page's calls through Cordova's bridge), with
 * the DecodeService stand-in on 127.0.0.1 behind the "serverurl" setting, and plays the detector on the lines
 * "#detector connect" (answer the scan, connect, open the screen the app starts), "#detector open" (open the screen
 * the app started again) and "#detector send HEX" (one frame from the detector). After each wait it prints the
 * frames the app wrote to the detector.
 * Run: mvn -B -q test -Dtest=DetectorRun -Dcalls=examples/rfid.calls
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DetectorRun extends DetectorCase {

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/rfid.calls")), StandardCharsets.UTF_8);
        BridgeClient b = BridgeClient.start();
        controllers.add(b.controller);
        System.out.println("started " + b.activity.getClass().getName() + ", DecodeService at " + server.baseUrl());
        Map<String, Integer> counters = new HashMap<>();
        for (String line : lines) {
            line = line.trim();
            String[] call = line.split("\\s+", 3);
            if (call[0].equals("#detector")) {
                if (call[1].equals("connect") || call[1].equals("open")) {
                    GattDetailActivityForEpgis gd = call[1].equals("open") ? open(b.activity) : connectAndOpen(b.activity);
                    System.out.println("detector: " + call[1] + ", " + gd.getClass().getSimpleName() + " started, app wrote 696E6974");
                } else {
                    System.out.println("detector sends " + call[2]);
                    send(call[2]);
                }
            } else if (call[0].equals("wait")) {
                print(b.poll(Long.parseLong(call[1])));
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("set ")) {
                int n = counters.merge(call[0], 1, Integer::sum);
                System.out.println("> " + line);
                print(b.exec(call[0], call[1], call.length > 2 ? call[2] : "[]", call[0] + n));
            }
        }
        print(b.poll(200));
    }

    private void print(List<BridgeClient.Result> results) {
        for (String w : takeWrites()) {
            System.out.println("detector got " + w);
        }
        for (BridgeClient.Result r : results) {
            System.out.println("< " + r);
        }
    }
}
