/*
 * Holds two small immutable holders that each wrap a single String value, one for a title and one
 * for content.
 */
package com.valraren.gamesdk.models;

public class ModelWrappers {

    public static class TitleWrapper {
        public final String value;

        public TitleWrapper(String value) {
            this.value = value;
        }
    }

    public static class ContentWrapper {
        public final String value;

        public ContentWrapper(String value) {
            this.value = value;
        }
    }

}
