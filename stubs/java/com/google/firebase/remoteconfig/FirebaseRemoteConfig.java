// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): the
// app's defaults are read from an XML resource of <entry><key/><value/></entry> elements; fetch reads
// the values the console would serve from server.txt beside this file (the login announcement's
// switch), and activateFetched makes them win over the defaults.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are only stored and nothing reads them. Developer mode, which in Firebase lifts
     * fetch throttling, changes nothing here, because fetch is never throttled in this stub.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Reads the defaults from res/xml/&lt;resourceId&gt; of the app. */
    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        defaults.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read remote config defaults from resource " + resourceId, e);
        }
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        // The defaults are parsed synchronously before the task is returned, so the returned task
        // is already complete, unlike Firebase, where this work is asynchronous.
        setDefaults(resourceId);
        return Tasks.forResult(null);
    }

    /**
     * Succeeds at once with the "key = value" lines of stubs/java/com/google/firebase/remoteconfig/
     * server.txt (under the working directory or a parent of it; none: no values).
     */
    public synchronized Task<Void> fetch() {
        fetched.clear();
        for (Path x = Paths.get("").toAbsolutePath(); x != null; x = x.getParent()) {
            Path file = x.resolve("stubs/java/com/google/firebase/remoteconfig/server.txt");
            if (!Files.isRegularFile(file)) continue;
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf(" = ");
                    if (!line.startsWith("#") && eq > 0) fetched.put(line.substring(0, eq).trim(), line.substring(eq + 3).trim());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            break;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache expiration is ignored, and every call rereads server.txt, whereas Firebase
        // serves cached values that are younger than the given age.
        return fetch();
    }

    /** Makes the last fetched values active; false when there were none. */
    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) return false;
        // Fetched values are merged over the active ones, so a key that is missing from a later
        // fetch keeps its older value. Calling again re-activates the same values and returns
        // true, whereas Firebase replaces the active set and returns false when the fetched values
        // were already activated.
        active.putAll(fetched);
        return true;
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(activateFetched());
    }

    private synchronized String value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }

    public String getString(String key) {
        String v = value(key);
        return v != null ? v : DEFAULT_VALUE_FOR_STRING;
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        return v != null ? TRUE.matcher(v.trim()).matches() : DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public long getLong(String key) {
        String v = value(key);
        if (v != null) {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException ignored) {
                // not a number: the static default
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }
}
