/*
 * Immutable set of a display duration and in and out animation resource ids. It is created only
 * through Builder, because the constructor is private. Builder defaults the duration to 3000 ms
 * and both ids to 0. DEFAULT is built with those values.
 */
package com.valraren.gamesdk.widgets;

public class Style {

    public static final Style DEFAULT = new Builder().setDuration(3000).build();

    /**
     * These fields are package-private, so code in this package reads them directly; they have no
     * getters.
     */
    final int durationMillis;
    final int inAnimationResId;
    final int outAnimationResId;

    private Style(Builder builder) {
        durationMillis = builder.durationMillis;
        inAnimationResId = builder.inAnimationResId;
        outAnimationResId = builder.outAnimationResId;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "durationInMilliseconds=" + durationMillis +
                ", inAnimationResId=" + inAnimationResId +
                ", outAnimationResId=" + outAnimationResId +
                '}';
    }

    public static class Builder {
        private int durationMillis = 3000;
        private int inAnimationResId = 0;
        private int outAnimationResId = 0;
        public Builder setDuration(int durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}
