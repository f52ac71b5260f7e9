// Stand-in for the Facebook SDK's Sharer: the result type a stand-in share reports.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
