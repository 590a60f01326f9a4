/*
 * Application subclass with no added code; startup uses the platform defaults.
 */
package com.selsaro.mobile;

import android.app.Application;

public class GateApplication extends Application {
}
