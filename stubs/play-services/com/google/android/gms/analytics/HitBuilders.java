// Stand-in for Google Analytics' HitBuilders: each build gives the hit's parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    public static class AppViewBuilder {
        protected final Map<String, String> mParams = new HashMap<String, String>();

        public AppViewBuilder() {
            // Keys are plain names, unlike Google Analytics, which uses protocol keys such as &t
            // and &ec.
            mParams.put("type", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class EventBuilder extends AppViewBuilder {
        public EventBuilder() {
            mParams.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }
    }
}
