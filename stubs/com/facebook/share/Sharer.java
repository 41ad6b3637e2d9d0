// Stand-in for the Facebook SDK's com.facebook.share.Sharer (facebook-common, see
// FacebookCallback): the result type of a share, which the ShareDialog stand-in never delivers.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private Result() {
        }
    }
}
