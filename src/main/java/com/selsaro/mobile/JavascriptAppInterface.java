/*
 * Exposes MainActivity features to JavaScript running in a WebView: camera and gallery pictures,
 * scanner and printer connection, beeps, SMS, debug and destination settings, and a set of p24g
 * device calls. Most methods log their name under a tag and forward to the held activity. Where a
 * call is wrapped in try/catch, an exception is logged and handed to activity.logSentry, and the
 * page gets a fallback value such as an empty string, null, "0" or false instead of an exception.
 * The WebView invokes these methods on its own background thread, not the main thread.
 */
package com.selsaro.mobile;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.selsaro.mobile.activities.BluetoothPrinterMainActivity;
import com.selsaro.mobile.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class JavascriptAppInterface {
    /**
     * Target of the forwarded calls except listPrinters, which uses a static lookup; the bridge
     * keeps no other state.
     */
    private final MainActivity activity;

    /**
     * Tag for most log lines here; toast and the beep methods log their entry under "APP" instead.
     */
    private static final String LOG_TAG = "APP.JS";

    public JavascriptAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void takePicture(String resolution) {
        Log.d(LOG_TAG, this.getClass() + ".takePicture");
        try {
            activity.takePicture(resolution);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".takePicture problem!");
            activity.logSentry(e);
        }
    }

    @JavascriptInterface
    public void chooseGalleryPicture() {
        Log.d(LOG_TAG, this.getClass() + ".chooseGalleryPicture");
        try {
            activity.chooseGalleryPicture();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".chooseGalleryPicture problem!");
            activity.logSentry(e);
        }
    }

    /**
     * The result starts as an empty string, so the page receives "" whenever the activity call
     * throws.
     */
    @JavascriptInterface
    public String takeGalleryPicture(String resolution) {
        Log.d(LOG_TAG, this.getClass() + ".takeGalleryPicture");
        String result = "";
        try {
            result = activity.takeGalleryPicture(resolution);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".takeGalleryPicture problem!");
            activity.logSentry(e);
        }
        return result;
    }

    /**
     * Same fallback as takeGalleryPicture: "" on failure, whatever imageName was passed.
     */
    @JavascriptInterface
    public String getGalleryPicture(String imageName) {
        Log.d(LOG_TAG, this.getClass() + ".getGalleryPicture");
        String result = "";
        try {
            result = activity.getGalleryPicture(imageName);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".getGalleryPicture problem!");
            activity.logSentry(e);
        }
        return result;
    }

    /**
     * The page gets no return value either way, so a failed delete is visible only in the log and
     * logSentry.
     */
    @JavascriptInterface
    public void deleteGalleryPicture(String uuid) {
        Log.d(LOG_TAG, this.getClass() + ".deleteGalleryPicture");
        try {
            activity.deleteGalleryPicture(uuid);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".deleteGalleryPicture problem!");
            activity.logSentry(e);
        }
    }

    @JavascriptInterface
    public void scannerConnect() {
        Log.d(LOG_TAG, this.getClass() + ".scannerConnect");
        try {
            activity.scannerConnect();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".scannerConnect problem!");
            activity.logSentry(e);
        }
    }

    @JavascriptInterface
    public void printerConnect() {
        Log.d(LOG_TAG, this.getClass() + ".printerConnect");
        try {
            activity.printerConnect();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".printerConnect problem!");
            activity.logSentry(e);
        }
    }

    /**
     * Unlike its neighbours this call is not wrapped, so any exception the activity throws
     * propagates out of the bridge method instead of reaching logSentry.
     */
    @JavascriptInterface
    public void sentryTest() {
        Log.d(LOG_TAG, this.getClass() + ".sentryTest");
        activity.sentryTest();
    }

    /**
     * Returns void, so no battery data comes back through this call's return value.
     */
    @JavascriptInterface
    public void batteryInfo() {
        Log.d(LOG_TAG, this.getClass() + ".batteryInfo");
        try {
            activity.batteryInfo();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".batteryInfo problem!");
            activity.logSentry(e);
        }
    }

    /**
     * Returns null, not an empty string, when the activity call fails; page code must handle both
     * null and a real string.
     */
    @JavascriptInterface
    public String versionInfo() {
        Log.d(LOG_TAG, this.getClass() + ".versionInfo");
        try {
            return activity.versionInfo();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".versionInfo problem!");
            activity.logSentry(e);
        }
        return null;
    }

    /**
     * Like versionInfo, yields null rather than "" when the activity throws.
     */
    @JavascriptInterface
    public String location() {
        Log.d(LOG_TAG, this.getClass() + ".location");
        try {
            return activity.location();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".location problem!");
            activity.logSentry(e);
        }
        return null;
    }

    /**
     * The raw value is logged and then passed on unchanged; no validation happens here.
     */
    @JavascriptInterface
    public void setDebugMode(String debugmode) {
        Log.d(LOG_TAG, this.getClass() + ".setDebugMode");
        try {
            Log.d(LOG_TAG, this.getClass() + ".setDebugMode: " + debugmode);
            activity.setDebugMode(debugmode);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".setDebugMode problem!");
            activity.logSentry(e);
        }
    }

    /**
     * Reads the destination back after the write and logs it, so the log shows what the activity
     * holds after the change.
     */
    @JavascriptInterface
    public void setDestination(String destination) {
        Log.d(LOG_TAG, this.getClass() + ".setDestination");
        try {
            Log.d(LOG_TAG, this.getClass() + ".setDestination: " + destination);
            activity.setDestination(destination);
            Log.d(LOG_TAG, this.getClass() + ".setDestination.after: " + activity.getDestination());
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".setDestination problem!");
            activity.logSentry(e);
        }
    }

    /**
     * Ignores all state and always returns "0", logging at error level on each call; getDebugMode
     * returns the value the activity holds.
     */
    @JavascriptInterface
    public String get_debugenabled() {
        Log.e(LOG_TAG, this.getClass() + ".get_debugenabled deprecagted");
        return "0";
    }

    /**
     * "0" is the fallback when the activity throws, the same default SharedPreference.getDebug
     * uses when nothing is stored.
     */
    @JavascriptInterface
    public String getDebugMode() {
        Log.d(LOG_TAG, this.getClass() + ".getDebugMode");
        try {
            return activity.getDebugMode();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".getDebugMode problem!");
            activity.logSentry(e);
        }
        return "0";
    }

    /**
     * Falls back to "0" on failure, which matches none of the SharedPreference destination names.
     */
    @JavascriptInterface
    public String getDestination() {
        Log.d(LOG_TAG, this.getClass() + ".getDestination");
        try {
            return activity.getDestination();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".getDestination problem!");
            activity.logSentry(e);
        }
        return "0";
    }

    /**
     * Builds a JSON array of Bluetooth addresses from BluetoothPrinterMainActivity.listPrinters.
     * If the lookup throws midway, the addresses already collected are still returned; with no
     * printers or an early failure the result is "[]", never null.
     */
    @JavascriptInterface
    public String listPrinters() {
        Log.d(LOG_TAG, this.getClass() + ".listPrinters");
        List<String> list = new ArrayList<>();
        try {
            for (BluetoothDevice bluetoothDevice : BluetoothPrinterMainActivity.listPrinters()) {
                list.add(bluetoothDevice.getAddress());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".listPrinters problem!");
            activity.logSentry(e);
        }

        Gson gson = new Gson();
        String addresses = gson.toJson(list);
        Log.d(LOG_TAG, this.getClass() + ".listPrinters.addresses");
        Log.d(LOG_TAG, addresses);
        return addresses;
    }

    /**
     * The bitmap is passed to the activity as the Base64 string received, without decoding here.
     */
    @JavascriptInterface
    public void print(String deviceAddress, String bitmapBase64) {
        Log.d(LOG_TAG, this.getClass() + ".print");
        try {
            activity.print(deviceAddress, bitmapBase64);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".print problem!");
            activity.logSentry(e);
        }
    }

    @JavascriptInterface
    public void composeSms(String number, String message) {
        Log.d(LOG_TAG, this.getClass() + ".composeSms");
        try {
            activity.composeSms(number, message);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".composeSms problem!");
            activity.logSentry(e);
        }
    }

    /**
     * Not wrapped in try/catch; the beep methods also call it to report their own failures.
     */
    @JavascriptInterface
    public void toast(String message) {
        Log.d("APP", this.getClass() + ".toast");
        activity.toast(message);
    }

    /**
     * On failure the user also sees a "BEEP problem!" toast, besides the log line and logSentry.
     */
    @JavascriptInterface
    public void beepOk() {
        Log.d("APP", this.getClass() + ".beepOk");
        try {
            activity.beepOk();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".beepOk problem!");
            toast("BEEP problem!");
            activity.logSentry(e);
        }
    }

    @JavascriptInterface
    public void beepError() {
        Log.d("APP", this.getClass() + ".beepError");
        try {
            activity.beepError();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".beepError problem!");
            toast("BEEP problem!");
            activity.logSentry(e);
        }
    }

    /**
     * type and timeout go to the activity unchanged; failures are handled the same way as in
     * beepOk.
     */
    @JavascriptInterface
    public void beepTone(int type, int timeout) {
        Log.d("APP", this.getClass() + ".beepTone");
        try {
            activity.beepTone(type, timeout);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".beepBoom problem!");
            toast("BEEP problem!");
            activity.logSentry(e);
        }
    }

    /**
     * No logging or exception handling; an exception propagates to the JavaScript caller.
     */
    @JavascriptInterface
    public void clearCache() {
        activity.clearWebViewCache();
    }

    /**
     * Turns a null from the cache into "", so JavaScript always receives a string.
     */
    @JavascriptInterface
    public String fetchPictureData() {
        String pictureData = activity.readAndClearPictureDataCache();
        if (pictureData != null) return pictureData;
        return "";
    }

    /**
     * Returns false both when the device is not connected and when the check throws.
     */
    @JavascriptInterface
    public boolean p24gIsConnected(String address) {
        Log.d(LOG_TAG, this.getClass() + ".p24gIsConnected");
        try {
            return activity.p24gIsConnected(address);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".p24gIsConnected problem!");
            activity.logSentry(e);
        }
        return false;
    }

    /**
     * Also prints the stack trace to standard error, as p24gStopScan does.
     */
    @JavascriptInterface
    public void p24gStartScan() {
        Log.d(LOG_TAG, this.getClass() + ".p24gStartScan");
        try {
            activity.p24gStartScan();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".p24gStartScan problem!");
            e.printStackTrace();
            activity.logSentry(e);
        }
    }

    @JavascriptInterface
    public void p24gStopScan() {
        Log.d(LOG_TAG, this.getClass() + ".p24gStopScan");
        try {
            activity.p24gStopScan();
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".p24gStopScan problem!");
            e.printStackTrace();
            activity.logSentry(e);
        }
    }

    /**
     * Only the address is logged; the password goes to the activity without appearing in the log.
     */
    @JavascriptInterface
    public void p24gConnect(String address, String password) {
        Log.d(LOG_TAG, this.getClass() + ".p24gConnect." + "address:" + address);
        try {
            activity.p24gConnect(address, password);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".p24gConnect problem!");
            activity.logSentry(e);
        }
    }

    /**
     * Logs the full message text; on failure the exception is passed to Log.e so its stack trace
     * lands in the log as well.
     */
    @JavascriptInterface
    public void p24gWrite(String address, String message) {
        Log.d(LOG_TAG, this.getClass() + ".p24gWrite." + "address: " + address + ", message: " + message);
        try {
            activity.p24gWrite(address, message);
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".p24gWrite problem!", e);
            activity.logSentry(e);
        }
    }

    /**
     * Always passes the fixed string "user" as the second argument, so the page cannot choose a
     * different value.
     */
    @JavascriptInterface
    public void p24gDisconnect(String address) {
        Log.d(LOG_TAG, this.getClass() + ".p24gDisconnect");
        try {
            activity.p24gDisconnect(address, "user");
        } catch (Exception e) {
            Log.e(LOG_TAG, this.getClass() + ".p24gDisconnect problem!");
            activity.logSentry(e);
        }
    }

}
