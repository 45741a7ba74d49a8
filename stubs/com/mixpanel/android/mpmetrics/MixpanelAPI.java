// Stand-in for Mixpanel's MixpanelAPI (not served): keeps the events and people properties it is given, in memory.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();
    private static long flushInterval = 60000;
    private final String token;
    private final List<JSONObject> events = new ArrayList<>();
    private int flushed;
    private final PeopleImpl people = new PeopleImpl();

    private MixpanelAPI(String token) { this.token = token; }

    /** One instance per project token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = INSTANCES.get(token);
        if (api == null) INSTANCES.put(token, api = new MixpanelAPI(token));
        return api;
    }

    public static void setFlushInterval(Context context, long milliseconds) { flushInterval = milliseconds; }

    /** Records an event with its properties, the time and the token. */
    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject props = properties == null ? new JSONObject() : new JSONObject(properties.toString());
            props.put("time", System.currentTimeMillis() / 1000);
            props.put("token", token);
            if (people.distinctId != null) props.put("distinct_id", people.distinctId);
            // Events only go into this in-memory list in this stub, unlike Mixpanel, which queues
            // them to be uploaded to its servers.
            events.add(new JSONObject().put("event", eventName).put("properties", props));
            // Here flush() only marks the recorded events as sent and uploads nothing, unlike
            // Mixpanel's flush, which sends the queued events to its servers.
            if (flushInterval <= 0) flush();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Marks every recorded event as sent. */
    public synchronized void flush() { flushed = events.size(); }

    public People getPeople() { return people; }

    /** The events recorded so far, oldest first. */
    public synchronized List<JSONObject> getEvents() { return Collections.unmodifiableList(new ArrayList<>(events)); }

    public synchronized int getFlushedCount() { return flushed; }

    public interface People {
        void identify(String distinctId);
        void set(String property, Object value);
        Map<String, Object> getProperties();
    }

    private static class PeopleImpl implements People {
        String distinctId;
        final Map<String, Object> properties = new HashMap<>();
        public synchronized void identify(String distinctId) { this.distinctId = distinctId; }
        public synchronized void set(String property, Object value) { properties.put(property, value); }
        public synchronized Map<String, Object> getProperties() { return new HashMap<>(properties); }
    }
}
