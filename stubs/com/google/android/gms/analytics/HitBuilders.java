package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for Google Analytics' hit builders: each builds the fields of one hit. */
public class HitBuilders {

    static Map<String, String> hit(String type) {
        Map<String, String> hit = new LinkedHashMap<>();
        // Google Analytics keys these fields as &t, &ec, &ea and &el; this stub uses plain names.
        hit.put("hit", type);
        return hit;
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            return hit("screenview");
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = hit("event");

        public EventBuilder(String category, String action) {
            mHit.put("category", category);
            mHit.put("action", action);
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return mHit;
        }
    }
}
