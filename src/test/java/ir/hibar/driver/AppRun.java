/*
 * Test-only driver that replays a scripted session. After launching the app, it turns each line of
 * the calls file into a device event or a channel call and prints each call's answer. Lines run
 * strictly in file order, so a grant or viewer line must come before the call that needs it.
 * Nothing is asserted: the printed answers are the output.
 */
package ir.hibar.driver;

import android.location.Location;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches the app as Android does, then reads the file that -Dcalls names
 * line by line (see README.md). Run: mvn -B test -Dtest=AppRun -Dcalls=calls.txt
 * <ul>
 * <li>{@code <channel> <method> [<JSON object>]}: the Flutter UI's call, printed with its answer;
 * a JSON string starting with @ stands for the bytes of that file</li>
 * <li>{@code viewer <scheme>}: an app that views uris of that scheme is installed</li>
 * <li>{@code grant <permission>}: the user grants a runtime permission</li>
 * <li>{@code fix <lat> <lng> [<accuracy m>]}: the location system reports a gps fix, a minute
 * after the one before</li>
 * <li>{@code work}: the system runs the work that WorkManager holds</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Name the calls file: -Dcalls=<file>");
        }
        Device.launch();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Skips blank lines and lines whose first non-space character is #.
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            // A limit of three keeps a JSON object that contains spaces whole, e.g.
            // ir.hibar.driver/trip start {"uploadKey": "trip-7"} gives the channel, the method and
            // the full JSON text.
            String[] words = line.trim().split("\\s+", 3);
            switch (words[0]) {
                case "viewer":
                    Device.installViewer(words[1]);
                    break;
                case "grant":
                    Device.grant(words[1]);
                    break;
                case "fix":
                    // A fix line is split again without a limit because it can carry three
                    // numbers, e.g. fix 35.7 51.4 12 gives accuracy 12.
                    String[] numbers = line.trim().split("\\s+");
                    Location fix = Device.gpsFix(Double.parseDouble(numbers[1]), Double.parseDouble(numbers[2]), 0);
                    if (numbers.length > 3) {
                        fix.setAccuracy(Float.parseFloat(numbers[3]));
                    } else {
                        // Without a third number the fix has no accuracy at all, rather than the 0
                        // that gpsFix set.
                        fix.removeAccuracy();
                    }
                    Device.report(fix);
                    break;
                case "work":
                    Device.runWork("trip_upload", "trip_watchdog");
                    break;
                default:
                    // Any other first word is taken as a channel, and a line without a third word
                    // gives the handler null arguments rather than an empty map.
                    Map<String, Object> arguments = words.length > 2 ? arguments(new JSONObject(words[2])) : null;
                    System.out.println(words[0] + " " + words[1] + " -> " + UiCalls.send(words[0], words[1], arguments));
            }
        }
    }

    /**
     * Only top-level values are converted; a nested object or array stays a JSONObject or
     * JSONArray.
     */
    private static Map<String, Object> arguments(JSONObject json) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // e.g. "@waybill.pdf" becomes the bytes of waybill.pdf, resolved against the working
            // directory.
            if (value instanceof String && ((String) value).startsWith("@")) {
                value = Files.readAllBytes(Paths.get(((String) value).substring(1)));
            }
            // Replaces JSONObject.NULL with a real null.
            arguments.put(key, value == JSONObject.NULL ? null : value);
        }
        return arguments;
    }
}
