package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics hit builders: a_2 builds a screen view, b an event. */
public class h {

    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class b {
        private final Map<String, String> hit = new HashMap<String, String>();

        public b a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public b b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public b c(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> a() {
            hit.put("&t", "event");
            return new HashMap<String, String>(hit);
        }
    }
}
