/*
 * A no-argument callback, run when the user returns from a page the SDK opened.
 */
package com.norlavex.support.interfaces;

public interface OnSimpleActionCallback {
    void onFinish();
}
