// Stand-in for Firebase messaging's message (push service whose server is not here); see README.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    // Extras d'un message reçu : "from", "body" (partie notification), le reste en données.
    public RemoteMessage(Bundle extras) {
        Bundle e = extras == null ? new Bundle() : extras;
        from = e.getString("from");
        // A plain body extra makes the notification here; Firebase reads notification fields from
        // gcm.n. keys.
        notification = e.getString("body") == null ? null : new Notification(e.getString("body"));
        for (String cle : e.keySet()) {
            if (!cle.equals("from") && !cle.equals("body") && e.get(cle) instanceof String) {
                data.put(cle, e.getString(cle));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
