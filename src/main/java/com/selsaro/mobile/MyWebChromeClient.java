/*
 * WebChromeClient keeping a BaseActivity reference but overriding nothing, so every callback uses
 * platform defaults.
 */
package com.selsaro.mobile;

import android.webkit.WebChromeClient;

import com.selsaro.mobile.activities.BaseActivity;

public class MyWebChromeClient extends WebChromeClient {
    private final BaseActivity activity;

    public MyWebChromeClient(BaseActivity activity) {
        this.activity = activity;
    }
}
