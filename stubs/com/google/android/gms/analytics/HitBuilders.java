// Stand-in for Google Play services' analytics HitBuilders: the builders the project calls, each
// building the hit as a map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "appview");
            return hit;
        }
    }

    public static class ScreenViewBuilder {
        private String campaignUrl;

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            campaignUrl = url;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            if (campaignUrl != null) {
                hit.put("campaignUrl", campaignUrl);
            }
            return hit;
        }
    }

    /**
     * Hit keys here are plain names; the library's use Measurement Protocol keys such as &t and
     * &ec.
     */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
