/*
 * Hosts a full-screen WebView that runs a web app, and gives that page access to native features:
 * camera and gallery photos, barcode and QR scans, a paired Bluetooth scanner, a BLE link to a
 * p24g device, Bluetooth printing, tones, location and SMS. The page reaches the activity through
 * a JavascriptAppInterface registered under the name "Android". Results go back through
 * evaluateJavascript calls to page functions such as _onBarcodeRead, _onP24gReadResult and
 * _onError, all of which must run on the UI thread. Photo data is not pushed into the page; it
 * waits in pictureDataCache until readAndClearPictureDataCache hands it out once. The lifecycle
 * runs the scanner session: onResume starts or keeps it for the saved address, and onPause stops
 * it one minute later unless the activity resumes first.
 */
package com.selsaro.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selsaro.mobile.JavascriptAppInterface;
import com.selsaro.mobile.MyWebChromeClient;
import com.selsaro.mobile.MyWebViewClient;
import com.selsaro.mobile.NetworkChangeReceiver;
import com.selsaro.mobile.R;
import com.selsaro.mobile.SharedPreference;
import com.selsaro.mobile.printer.PrinterException;
import com.selsaro.mobile.printer.PrinterRequest;
import com.selsaro.mobile.scanner.BatteryData;
import com.selsaro.mobile.scanner.ScannerSession;

import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.String.format;

public class MainActivity extends BaseActivity {

    /**
     * Tag used by every Log call in this class.
     */
    public static final String LOG_TAG = "APP";

    /**
     * Request codes that route results in onActivityResult. IntentIntegrator.parseActivityResult
     * is tried first, so these branches run only when it returns null for the code.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_TAKE_GALLERY_PHOTO = 2;
    private static final int REQUEST_CHOOSE_GALLERY_PHOTO = 3;

    /**
     * MAX_VOLUME is the top of ToneGenerator's 0 to 100 scale, played on the notification stream.
     */
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    /**
     * Result code of the scanner picker; its result carries the chosen device under the "Address"
     * extra.
     */
    private static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 10;

    /**
     * Set in initializeWebView during onCreate. Every evaluateJavascript path dereferences it, so
     * none of them may run before onCreate has finished.
     */
    private WebView webView;

    /**
     * Base64 JPEG from the last camera photo or chosen gallery image. It is kept until
     * readAndClearPictureDataCache returns it once and sets it back to null.
     */
    private String pictureDataCache;

    /**
     * Created in onCreate before initializeWebView, because loadUrl reads the destination and uuid
     * from it.
     */
    private SharedPreference sharedPreference;

    /**
     * "WxH" text from the last takePicture or takeGalleryPicture call, read back in
     * onActivityResult when the camera returns.
     */
    private String photoResolution;

    /**
     * The print job in progress, if any. print cancels the previous job before starting a new one,
     * and onDestroy cancels whatever is left.
     */
    private PrintAsyncTask printAsyncTask;

    /**
     * File the camera writes to, set as a side effect of createImageFile or createGalleryImageFile
     * and read when the result arrives.
     */
    private String currentPhotoPath;
    /**
     * Set only by createGalleryImageFile, and also forms the prefix of that file's name.
     */
    private String photoUUID;

    /**
     * At most one snackbar is tracked at a time; each new one dismisses the previous one first.
     */
    private Snackbar snackbar;

    /**
     * Non-null only while a delayed scanner stop is pending. It is read and written under the
     * activity's monitor.
     */
    private ScheduledExecutorService disconnectExecutorService;
    /**
     * Starts true, becomes false at the end of onResume and true again at the start of onPause.
     * Scanner barcode and battery callbacks are dropped while it is true.
     */
    private boolean paused = true;

    /**
     * The only scanner session. It is replaced or stopped only inside methods synchronized on the
     * activity.
     */
    private ScannerSession scannerSession;

    /**
     * Non-null while a BLE scan started by p24gStartScan is running. The delayed stop compares
     * against it to tell whether its own scan is still the current one.
     */
    private ScanCallback p24g_scanCallback = null;
    /**
     * GATT client from the last p24gConnect. It is cleared by p24gDisconnect and p24gStartScan.
     */
    private BluetoothGatt p24g_gatt = null;
    /**
     * Password from the last p24gConnect, stored once the link reports connected and sent as
     * "connect=<password>" after notifications are enabled.
     */
    private String p24g_password = null;
    /**
     * Service and characteristic used for every p24g read and write.
     */
    private final UUID p24g_serviceUUID = UUID.fromString("062f031e-0f75-4ac5-9fdd-15a51914af16");
    private final UUID p24g_characteristicUUID = UUID.fromString("b9485853-2c87-4bf8-ba5a-b861ced68a2b");
    /**
     * Holds notification chunks until the terminator "\n\n" arrives. It is reset on each new
     * connection and after each complete frame.
     */
    private byte[] p24g_partialData = new byte[0];

    /**
     * Delay after which p24gStartScan stops its own scan.
     */
    private static final long SCAN_PERIOD = 30000; // 30 sekund

    /**
     * Sent to the web app as the apkBuild query parameter and returned by versionInfo.
     */
    public static final String APK_BUILD = "241130.1.2411301";

    /**
     * Registered in initializeNetworkReceiver and unregistered in onDestroy. It shows the "status"
     * extra of each network-change broadcast as a short toast.
     */
    private BroadcastReceiver internalNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, getClass() + ".onReceive.status: " + intent.getStringExtra("status"));
            toast(intent.getStringExtra("status"));
        }
    };

    /**
     * Saves the destination first so loadUrl reads the new value. It touches the WebView, so it
     * must run on the UI thread; setDestination posts it there.
     */
    public void changeWebviewDestination(String destination) {
        sharedPreference.saveDestination(destination);
        loadUrl();
    }

    public SharedPreference getSharedPreference() {
        return sharedPreference;
    }

    /**
     * Chooses the host by comparing the saved destination case-insensitively with "debug", "local"
     * and "localonline", and any other value selects the production host. For example, destination
     * "Local" with uuid "abc" gives the port-8082 host followed by
     * "?_android=true&apkBuild=241130.1.2411301&uuid=abc". The destination must not be null,
     * because equalsIgnoreCase is called on it.
     */
    public void loadUrl() {
        String destination = sharedPreference.getDestination();
        String uuid = sharedPreference.getUuid();

        Log.d(LOG_TAG, getClass() + ".loadUrl, destination: " + destination + ", uuid: " + uuid);

        String appUri = format("%s?_android=true&apkBuild=%s&uuid=%s",
                destination.equalsIgnoreCase("debug")?             "https://app-debug.example" :
                        destination.equalsIgnoreCase("local")?          "https://app-dev.example:8082" :
                                destination.equalsIgnoreCase("localonline")?    "https://app-staging.example:8082" :
                                        "https://app.example",
                APK_BUILD,
                uuid);

        Log.d(LOG_TAG, getClass() + ".onCreate.appUri: " + appUri);

        // Passing true also clears the disk cache, so each load fetches the page's resources
        // again.
        webView.clearCache(true);

        webView.loadUrl(appUri);

        toast(destination + ", 2411301");
    }

    /**
     * Registers an existing JPEG with the MediaStore images collection by its file path in the
     * DATA column, with the current time as DATE_TAKEN. No image bytes are copied.
     */
    public static void addImageToGallery(final String filePath, final Context context) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes camera temp files left in the external cache by earlier runs; createImageFile
        // names them with the prefix deleteTempFiles matches on.
        deleteTempFiles(this.getExternalCacheDir());

        // The preferences must exist before the WebView setup, because its loadUrl reads them.
        sharedPreference = new SharedPreference(this);

        initializeNetworkReceiver();

        initializeWebView();
    }

    /**
     * One-shot read: a second call before another photo arrives returns null.
     */
    public String readAndClearPictureDataCache() {
        String pictureData = pictureDataCache;
        pictureDataCache = null;
        return pictureData;
    }

    /**
     * Safe to call repeatedly; with no session it does nothing.
     */
    private synchronized void stopScannerSession() {
        if(scannerSession != null) {
            scannerSession.stop();
            scannerSession = null;
        }
    }

    /**
     * Any earlier pending stop is cancelled first, so only the latest pause counts. The task
     * checks the field under the same monitor: if onResume has already cancelled and nulled it,
     * the task leaves the session running.
     */
    private synchronized void startDisconnectSchedule() {
        cancelDisconnectSchedule();
        disconnectExecutorService = Executors.newSingleThreadScheduledExecutor();
        disconnectExecutorService.schedule(() -> {
            synchronized (this) {
                if (disconnectExecutorService != null) {
                    stopScannerSession();
                }
            }
        }, 1, TimeUnit.MINUTES);
    }

    /**
     * shutdownNow drops the pending stop task if it has not yet run.
     */
    private synchronized void cancelDisconnectSchedule() {
        if(disconnectExecutorService != null) {
            disconnectExecutorService.shutdownNow();
            disconnectExecutorService = null;
        }
    }

    /**
     * A pending stop from onPause is cancelled first. A session is started only when an address is
     * saved and no session exists or the session has another address. For example, coming back
     * within a minute with the same address keeps the running session, while an address just saved
     * by the picker in onActivityResult, which runs before onResume, starts a new session. With no
     * saved address, any session is stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        synchronized (this) {
            cancelDisconnectSchedule();
            String deviceAddress = sharedPreference.getScannerAddress();
            if (deviceAddress != null) {
                if (scannerSession == null || !deviceAddress.equals(scannerSession.getDeviceAddress())) {
                    // onResume runs on the UI thread, so runOnUiThread runs this at once while the
                    // monitor is still held; startNewScannerSession is synchronized on the same,
                    // reentrant monitor.
                    runOnUiThread(() -> {
                        startNewScannerSession(deviceAddress);
                    });
                }
            } else {
                stopScannerSession();
            }
        }
        // Cleared only after the session logic, so scanner callbacks start reaching the page from
        // here on.
        paused = false;
    }

    @Override
    protected void onPause() {
        // Set before anything else so barcode and battery callbacks that arrive during the pause
        // are dropped rather than sent to a page in the background.
        paused = true;

        super.onPause();

        if(snackbar != null) {
            snackbar.dismiss();
        }

        // The scanner is not stopped now but one minute later, so a short trip to another screen
        // keeps the connection.
        startDisconnectSchedule();
    }

    /**
     * Stops the old session, builds a new one whose listener turns Bluetooth events into
     * snackbars, toasts and page calls, and then starts it on the UI thread. If the Bluetooth
     * permission check fails there, the page receives _onError('permissionbluetooth') and the
     * session stays in the field but is never started.
     */
    private synchronized void startNewScannerSession(String deviceAddress) {
        stopScannerSession();

        scannerSession = new ScannerSession(this, deviceAddress, new ScannerSession.Listener() {
            @Override
            public void onDeviceConnectStart(BluetoothDevice bluetoothDevice) {
                if(snackbar != null) {
                    snackbar.dismiss();
                }
                // Indefinite, so it stays until a later success, failure or pause dismisses it.
                snackbar = Snackbar.make(findViewById(R.id.root), R.string.B_Connecting, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            }

            @Override
            public void onDeviceConnectSuccess(BluetoothDevice bluetoothDevice) {
                toast(R.string.B_Connected);

                if (!checkMandatoryPermissionBluetooth()) {
                    javascript_onError("permissionbluetooth");
                    return;
                }

                // The address and the escaped device name are passed as two single-quoted
                // JavaScript strings.
                webView.evaluateJavascript("javascript:_onReaderConnected('" +
                        bluetoothDevice.getAddress() + "', '" + escapeJavascript(bluetoothDevice.getName()) + "');", null);

                if(snackbar != null) {
                    snackbar.dismiss();
                }
            }

            @Override
            public void onDeviceConnectFail(BluetoothDevice bluetoothDevice) {
                if(snackbar != null) {
                    snackbar.dismiss();
                }
            }

            @Override
            public void onDeviceDisconnect(BluetoothDevice bluetoothDevice) {
                Log.d(LOG_TAG, getClass() + ".onDeviceDisconnect");

                if (!checkMandatoryPermissionBluetooth()) {
                    javascript_onError("permissionbluetooth");
                    return;
                }

                toast(R.string.B_Disconnected);

                // Tells the page which reader went away, with the same two arguments as the
                // connect call.
                webView.evaluateJavascript("javascript:_onReaderDisconnected('" +
                        bluetoothDevice.getAddress() + "', '" + escapeJavascript(bluetoothDevice.getName()) + "');", null);
            }

            @Override
            public void onDevicePairStart(BluetoothDevice bluetoothDevice) {
                if(snackbar != null) {
                    snackbar.dismiss();
                }
                // Replaces any connecting snackbar with an indefinite pairing one.
                snackbar = Snackbar.make(findViewById(R.id.root), R.string.B_Pairing, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            }

            @Override
            public void onDevicePairSuccess(BluetoothDevice bluetoothDevice) {
                if(!checkMandatoryPermissionBluetooth()) {
                    javascript_onError("permissionbluetooth");
                    return;
                }
                toast(getText(R.string.B_PairedDevice).toString() + " " + bluetoothDevice.getName());

                if(snackbar != null) {
                    snackbar.dismiss();
                }
            }

            @Override
            public void onDevicePairFail(BluetoothDevice bluetoothDevice, String message) {
                toast(getText(R.string.B_Failure).toString() + " / E:" + message);

                if(snackbar != null) {
                    snackbar.dismiss();
                }
            }

            @Override
            public void onBarcodeRead(BluetoothDevice bluetoothDevice, String barcode) {
                // Barcodes read while paused are dropped, not queued for later.
                if(paused) return;

                onBarcodeCode(barcode);
            }

            @Override
            public void onBatteryInfo(BluetoothDevice bluetoothDevice, BatteryData batteryData) {
                // Battery replies that arrive while paused are dropped as well.
                if(paused) return;

                MainActivity.this.onBatteryInfo(batteryData);
            }
        });

        // start runs on the UI thread after the permission check; the session object is already in
        // the field, so stopScannerSession can stop it either way.
        runOnUiThread(() -> {
            if (!checkMandatoryPermissionBluetooth()) {
                javascript_onError("permissionbluetooth");
                return;
            }
            scannerSession.start();
        });
    }

    private void initializeWebView() {
        // Window features must be requested before setContentView, so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript runs the web app. DOM storage is needed because p24g results are handed over
        // through localStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        JavascriptAppInterface jai = new JavascriptAppInterface(this);
        // The page sees this object as the global "Android".
        webView.addJavascriptInterface(jai, "Android");

        String debug = sharedPreference.getDebug();

        Log.d(LOG_TAG, getClass() + ".initializeWebView, debug: " + debug);

        // Any value other than "0" turns on remote debugging of WebView contents. The setting is
        // read only here, so a change made through setDebugMode takes effect the next time the
        // activity is created. getDebug must not return null.
        if(!debug.equalsIgnoreCase("0")) {
            Log.d(LOG_TAG, getClass() + ".onCreate setWebContentsDebuggingEnabled = true");
            WebView.setWebContentsDebuggingEnabled(true);
        }

        MyWebViewClient webViewClient = new MyWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new MyWebChromeClient(this));

        // The first page load happens here, during onCreate.
        loadUrl();
    }

    /**
     * Deletes only entries whose names contain the camera temp-file prefix and leaves everything
     * else. A failed delete is not reported, and an exception inside the loop ends it with one log
     * line. The directory must exist, because list() is used before the try block.
     */
    void deleteTempFiles(File directory) {
        Log.d(LOG_TAG, getClass() + ".deleteTempFiles: " + directory.toString());

        String[] files = directory.list();

        Log.d(LOG_TAG, getClass() + ".deleteTempFiles count: " + files.length);

        try {
            for(String name : files) {
                File cachedFile = new File(directory, name);

                if(cachedFile.getName().contains("24gateLogistic_takePicture_")) {
                    Log.d(LOG_TAG, getClass() + ".deleteTempFiles, delete: " + cachedFile.getName());
                    cachedFile.delete();
                }
            }
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Delete file failed...");
        }
    }

    private void initializeNetworkReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NetworkChangeReceiver.NETWORK_CHANGE_ACTION);
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            // A failure to register is only printed, and the activity goes on without network
            // toasts.
            ContextCompat.registerReceiver(this, internalNetworkChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(LOG_TAG, getClass() + ".initializeNetworkReceiver.registerReceiver.internalNetworkChangeReceiver");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All cleanup runs under the activity's monitor, so the delayed scanner stop cannot run at the
     * same time. The schedule is cancelled and the session stopped, so nothing Bluetooth-related
     * outlives the activity. The tone generator is released last, after which the beep methods
     * must not be used.
     */
    @Override
    protected void onDestroy() {
        synchronized (this) {

            super.onDestroy();

            try {
                Log.d(LOG_TAG, getClass() + ".onDestroy.unregisterReceiver.internalNetworkChangeReceiver");
                this.unregisterReceiver(internalNetworkChangeReceiver);

                synchronized (this) {
                    cancelDisconnectSchedule();
                    stopScannerSession();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(snackbar != null) {
                snackbar.dismiss();
            }

            if (printAsyncTask != null) {
                printAsyncTask.cancel(true);
                printAsyncTask = null;
            }

            toneGenerator.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d(LOG_TAG, getClass() + ".onActivityResult," +
                " requestCode: " + requestCode +
                ", resultCode: " + resultCode);

        // Returns null for request codes that are not its own, which sends control to the branches
        // below. For a scan, a null content means the user cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            if (result.getContents() == null) {
                toast("Cancelled");
            }
            else {
                toast("Scanned: " + result.getContents());

                // The format extra decides the page function: "QR_CODE" goes to _onQrRead and
                // every other format to _onBarcodeRead, whichever volume key started the scan.
                if(intent.getExtras().get("SCAN_RESULT_FORMAT").equals("QR_CODE")) {
                    onQrCode(result.getContents());
                }
                else {
                    onBarcodeCode(result.getContents());
                }
            }
        }
        else if (requestCode == REQUEST_TAKE_PHOTO) {

            // Decodes the temp file, downsizes it when parsePhotoResolution asks for that,
            // re-encodes it as JPEG at quality 75 and stores the base64 text in pictureDataCache.
            // It then deletes the temp file and tells the page to fetch the data. On any exception
            // the error is only logged and the page is not called.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOG_TAG, getClass() + ".onActivityResult.REQUEST_TAKE_PHOTO");

                Log.d(LOG_TAG, getClass() + ".onActivityResult.currentPhotoPath: " + currentPhotoPath);

                try {
                    File file = new File(currentPhotoPath);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // decodeFile returns null for an unreadable file, and the next call then fails
                    // inside the try, so the error is only logged.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    Integer[] newDimensions = parsePhotoResolution(photoResolution, bitmap);

                    if(newDimensions != null) {
                        bitmap = resizeBitmap(bitmap, newDimensions[0], newDimensions[1]);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                    pictureDataCache = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    // The camera file is no longer needed once the data is cached; only gallery
                    // photos are kept on disk.
                    file.delete();

                    webView.evaluateJavascript("javascript:_onAndroidPictureData();", null);
                }
                catch(Exception e) {
                    Log.d(LOG_TAG, "takePicture.ERROR: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == REQUEST_TAKE_GALLERY_PHOTO) {

            // Unlike the camera branch, the resized JPEG overwrites the same file, which is then
            // registered with the MediaStore. The page receives photoUUID, which getGalleryPicture
            // and deleteGalleryPicture later use to find the image by name.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOG_TAG, getClass() + ".onActivityResult.REQUEST_TAKE_GALLERY_PHOTO");

                Log.d(LOG_TAG, getClass() + ".onActivityResult.currentPhotoUUID: " + photoUUID);

                try {

                    File file = new File(currentPhotoPath);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    Integer[] newDimensions = parsePhotoResolution(photoResolution, bitmap);

                    if(newDimensions != null) {
                        bitmap = resizeBitmap(bitmap, newDimensions[0], newDimensions[1]);
                    }

                    try (FileOutputStream out = new FileOutputStream(currentPhotoPath)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        out.flush();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Rethrown after printing so the outer catch logs it and skips the gallery
                        // insert and the page call.
                        throw e;
                    }

                    addImageToGallery(currentPhotoPath, this);

                    webView.evaluateJavascript("javascript:_onAndroidGalleryPictureData('" + photoUUID + "');", null);
                }
                catch(Exception e) {
                    Log.d(LOG_TAG, "takeGalleryPicture.ERROR: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == REQUEST_CHOOSE_GALLERY_PHOTO) {

            Log.d(LOG_TAG, getClass() + ".onActivityResult.REQUEST_CHOOSE_GALLERY_PHOTO");

            // The picked image is encoded at full size; photoResolution is not applied in this
            // branch.
            if (resultCode == Activity.RESULT_OK && intent != null) {

                try {

                    Uri uri = intent.getData();

                    String name = getFileName(uri);

                    Log.d(LOG_TAG, name);

                    pictureDataCache = convertUriToBase64(uri);

                    Log.d(LOG_TAG, "pictureDataCache.length: " + pictureDataCache.length());

                    // The page receives the escaped display name, and the data itself waits in
                    // pictureDataCache.
                    webView.evaluateJavascript("javascript:_onAndroidGalleryPictureData('" + escapeJavascript(name) + "');", null);
                }
                catch(Exception e) {
                    Log.d(LOG_TAG, ".onActivityResult.REQUEST_CHOOSE_GALLERY_PHOTO.ERROR: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        else if(requestCode == REQUEST_CONNECT_BLUETOOTH_DEVICE) {
            Log.d(LOG_TAG, getClass() + ".onActivityResult.REQUEST_CONNECT_BLUETOOTH_DEVICE");

            if(resultCode == Activity.RESULT_OK) {
                // Only saved here; onResume, which follows, sees the new address and starts a
                // session for it.
                String deviceAddress = intent.getStringExtra("Address");
                sharedPreference.saveScanner(deviceAddress);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * For content URIs the name comes from DISPLAY_NAME in the first row, and a result without
     * that column throws. Otherwise, or when no row came back, it falls back to the last path
     * segment; for example, a path ending in "media/42" gives "42".
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    } else {
                        throw new RuntimeException("invalid column index: " + index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * resolution has the form "WxH", e.g. "1280x720". The method returns null, meaning keep the
     * original size, when the text cannot be parsed (including null) or when the image is smaller
     * than the box in both dimensions. Otherwise the result fits inside the box with the aspect
     * ratio kept. A 4000x3000 image gives sizeX 3.125 and sizeY 4.17, so the height decides and
     * the result is 960x720. A 4000x2000 image gives 1280x640. The box is not rotated, so a
     * portrait 3000x4000 image gives 540x720.
     */
    private Integer[] parsePhotoResolution(String resolution, Bitmap bitmap) {
        try {
            // Text without "x" makes substring(0, -1) throw, and non-numeric parts make parseInt
            // throw; both reach the catch and return null, so the image keeps its size.
            int requestedWidth  = Integer.parseInt(resolution.substring(0, resolution.indexOf("x")));
            int requestedHeight = Integer.parseInt(resolution.substring(resolution.indexOf("x") + 1));

            int width  = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Only an image smaller in both dimensions is left alone. A 1000x800 image in a
            // 1280x720 box still shrinks, to 900x720, and an image exactly 1280x720 goes through
            // the resize at the same size.
            if(width < requestedWidth && height < requestedHeight) {
                return null;
            }

            float sizeX = (float) width / requestedWidth;
            float sizeY = (float) height / requestedHeight;

            float ratio;

            // On a tie the height branch is used.
            if(sizeX > sizeY) {
                ratio = sizeX;
                return new Integer[] {
                        requestedWidth,
                        (int) (height / ratio)
                };
            }

            ratio = sizeY;
            return new Integer[] {
                    (int) (width / ratio),
                    requestedHeight
            };
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Scales each axis on its own to the target, so the caller must pass dimensions with the
     * aspect ratio it wants; 4000x3000 to 960x720 scales both axes by 0.24. Filtering is off. The
     * input bitmap is recycled, so the caller must use only the returned one.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();

        float widthRatio = (float) targetWidth / width;
        float heightRatio = (float) targetHeight / height;

        matrix.postScale(widthRatio, heightRatio);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        bitmap.recycle();

        return newBitmap;
    }

    /**
     * The name prefix must stay the same as the one deleteTempFiles looks for, or old temp files
     * pile up in the external cache. createTempFile adds a random part before ".jpg".
     * currentPhotoPath is set here as a side effect, so onActivityResult later knows which file to
     * read.
     */
    private File createImageFile() throws IOException {
        Log.d(LOG_TAG, getClass() + ".createImageFile");

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "24gateLogistic_takePicture_" + timeStamp + "_";
        File storageDir = this.getExternalCacheDir();

        Log.d(LOG_TAG, getClass() + ".createImageFile: " + storageDir.toString() + ", imageFileName: " +
                imageFileName);

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The random UUID prefixes the file name in the app's external Pictures folder. Later lookups
     * match on it as a substring of the name: getImageUriByName through the MediaStore display
     * name and deleteGalleryPicture through the file listing.
     */
    private File createGalleryImageFile() throws IOException {
        String uuid = UUID.randomUUID().toString();
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(uuid, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        photoUUID = uuid;
        return image;
    }

    /**
     * The resolution is stored even when the method returns early. Without CAMERA permission it
     * only logs and returns, and the page is not told.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public void takePicture(String photoResolution) {
        Log.d(LOG_TAG, getClass() + ".takePicture - resolution: " + photoResolution);

        this.photoResolution = photoResolution;

        if(!hasPermission(Manifest.permission.CAMERA)) {
            Log.e(LOG_TAG, getClass() + ".takePicture.CAMERA not granted");
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Log.d(LOG_TAG, getClass() + ".takePicture - intent: " + takePictureIntent.toString());

        try {
            ComponentName componentName = takePictureIntent.resolveActivity(getPackageManager());
            Log.d(LOG_TAG, getClass() + ".takePicture - intent.resolveActivity");
            if (componentName == null) {
                // Thrown only to reach the outer catch, which logs it; no camera is started.
                throw new Exception("Can not use camera? Why?");
            }
            try {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider declared for this app. The two grant flags let the camera app
                    // write through the content URI.
                    Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
            catch (IOException e) {
                Log.e(LOG_TAG, getClass() + ".createImageFile");
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, getClass() + ".intent.resolveActivity");
            e.printStackTrace();
        }
    }

    /**
     * The picked image comes back in the REQUEST_CHOOSE_GALLERY_PHOTO branch of onActivityResult.
     */
    public void chooseGalleryPicture() {
        Log.d(LOG_TAG, getClass() + ".chooseGalleryPicture");
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CHOOSE_GALLERY_PHOTO);
    }

    @SuppressLint("QueryPermissionsNeeded")
    public String takeGalleryPicture(String photoResolution) {
        Log.d(LOG_TAG, getClass() + ".takeGalleryPicture - resolution: " + photoResolution);

        this.photoResolution = photoResolution;

        Intent takeGalleryPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if(takeGalleryPictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createGalleryImageFile();
            }
            catch (Exception e) {
                Log.e(LOG_TAG, getClass() + ".takeGalleryPicture");
                e.printStackTrace();
            }
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                takeGalleryPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takeGalleryPictureIntent, REQUEST_TAKE_GALLERY_PHOTO);
            }
        }

        return photoUUID;
    }

    /**
     * Walks the whole images collection, newest DATE_TAKEN first, and returns the first entry
     * whose display name contains the given text. So "abc" also matches "xabc.jpg", and the newest
     * such image wins. It returns null when nothing matches.
     */
    public Uri getImageUriByName(String name) {
        Log.d(LOG_TAG, getClass() + ".getImageUriByName.imageName: " + name);

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
        };

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        try (Cursor cursor = getContentResolver().query(collection, projection, null, null, sortOrder)) {

            Log.d(LOG_TAG, getClass() + ".getImageUriByName.foundCollection");

            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

            while (cursor.moveToNext()) {

                Log.d(LOG_TAG, getClass() + ".getImageUriByName.cursor.moveToNext");

                String displayName = cursor.getString(nameColumn);

                Log.d(LOG_TAG, getClass() + ".getImageUriByName.displayName: " + displayName);

                long id = cursor.getLong(idColumn);

                Log.d(LOG_TAG, getClass() + ".getImageUriByName.displayName: " + displayName + ", id: " + id);

                if (displayName != null && displayName.contains(name)) {
                    return ContentUris.withAppendedId(collection, id);
                }
            }
        }

        return null;
    }

    /**
     * An image that cannot be found gives the empty string instead of an exception; a found one is
     * re-encoded through convertUriToBase64.
     */
    public String getGalleryPicture(String imageName) throws IOException {
        Log.d(LOG_TAG, getClass() + ".getPicture.imageName: " + imageName);
        Uri uri = getImageUriByName(imageName);
        if (uri == null) {
            Log.e(LOG_TAG, "getGalleryPicture failed, file not found, imageName: " + imageName);
            return "";
        }
        return convertUriToBase64(uri);
    }

    /**
     * Decodes the image at full size, re-encodes it as JPEG at quality 75 and returns base64 with
     * Base64.DEFAULT, which breaks lines every 76 characters. Data that does not decode to a
     * bitmap throws IllegalArgumentException. Both streams are closed in finally, even on failure.
     */
    public String convertUriToBase64(Uri uri) throws IOException {
        ContentResolver contentResolver = getContentResolver();
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                throw new IllegalArgumentException("Nelze dekódovat bitmapu z poskytnutého Uri");
            }
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] imageBytes = baos.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Inside this method the parameter named UUID hides the java.util.UUID class. The method finds
     * the first file in the app's Pictures folder whose name contains the value and deletes the
     * MediaStore row whose DATA column equals its canonical path. If no row was deleted and the
     * absolute path differs, it tries again with that path. Without a matching file it logs and
     * returns.
     */
    public void deleteGalleryPicture(String UUID) {
        ContentResolver contentResolver = getContentResolver();

        Log.d(LOG_TAG, getClass() + ".deletePicture UUID: " + UUID);

        File file = null;
        try {
            // A listing error ends the search with a log line and leaves file null, which the
            // check below treats as not found.
            for(String name : this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list()) {
                File picture = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
                if(picture.getName().contains(UUID)) {
                    file = picture;
                    break;
                }
            }
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "deleteFileFromMediaStore error");
        }

        if(file == null) {
            Log.e(LOG_TAG, "Delete file failed, file not found, UUID: " + UUID);
            return;
        }

        String canonicalPath;

        try {
            canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }

        final Uri uri = MediaStore.Files.getContentUri("external");
        int result = contentResolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[] {canonicalPath});
        if(result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if(!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[] {absolutePath});
            }
        }
    }

    // Barcode scanner, camera buttons

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed: it steps back in the WebView history when there is any,
        // and otherwise does nothing, so back never closes the activity.
        Log.d(LOG_TAG, "MainActivity.onKeyDown: " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (webView.canGoBack()) {
                webView.goBack();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Key events pass through here before onKeyDown, so the volume keys handled below never reach
     * onKeyDown or change the volume.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {

        int keyCode = keyEvent.getKeyCode();

        Log.d(LOG_TAG, "MainActivity.dispatchKeyEvent: " + keyCode);

        switch (keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:

                // Volume up (key 24) starts the camera scanner for any format, and volume down
                // (key 25) starts it in QR-only mode. Returning true consumes the key-down; key-up
                // events still go to super.
                if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setCaptureActivity(CustomScannerActivity.class);
                    integrator.initiateScan();

                    return true;
                }

                if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setCaptureActivity(CustomScannerActivity.class);
                    integrator.addExtra("SCAN_MODE", "QR_CODE_MODE");
                    integrator.initiateScan();

                    return true;
                }

        }

        // Other keys, and every key-up, go on to normal handling, which reaches onKeyDown.
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * The chosen device comes back in the REQUEST_CONNECT_BLUETOOTH_DEVICE branch of
     * onActivityResult.
     */
    public void scannerConnect() {
        Log.d(LOG_TAG, getClass() + ".scannerConnect");

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return;
        }

        Intent intent = new Intent(this, BluetoothScannerMainActivity.class);
        startActivityForResult(intent, REQUEST_CONNECT_BLUETOOTH_DEVICE);
    }

    /* p24g ble methods */

    public void p24gWrite(String address, String message) {
        // Writes the whole message as UTF-8 in one characteristic write on the current GATT
        // client. The address is used only to look up the connection state that is logged. When
        // there is no client, service or characteristic, nothing is written and the page gets no
        // error.
        Log.d(LOG_TAG, getClass() + ".p24gWrite.address:" + address);

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return;
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        byte[] value = message.getBytes(StandardCharsets.UTF_8);

        if(p24g_gatt != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            Log.d(LOG_TAG, getClass() + ".p24gWrite.p24g_gatt OK, " + connectionState);

            BluetoothGattService service = p24g_gatt.getService(p24g_serviceUUID);
            if (service != null) {
                Log.d(LOG_TAG, getClass() + ".p24gWrite.p24g_gatt.service OK");
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(p24g_characteristicUUID);
                if (characteristic != null) {
                    Log.d(LOG_TAG, getClass() + ".p24gWrite.p24g_gatt.characteristic OK");
                    characteristic.setValue(value);
                    p24g_gatt.writeCharacteristic(characteristic);
                }
            }
        }
        else {
            Log.d(LOG_TAG, getClass() + ".p24gWrite.p24g_gatt not connected yet?");
        }
    }

    /**
     * Turns one decoded device reply into a page event. After CR and LF are removed,
     * "error=password" disconnects with the reason "password", and that call comes back here once
     * with "disconnected=password". Any other text is base64-encoded, put into the page's
     * localStorage under _onP24gReadResult and announced by calling the page function of the same
     * name.
     */
    private void p24g_readResult(BluetoothDevice device, String result) {
        Log.d(LOG_TAG, getClass() + ".p24g_readResult.result: " + result);

        // fix "\n\n" or "\r\n" from device

        {
            // Removes every CR and LF anywhere in the text, not only at the end; "ok\r\n" becomes
            // "ok".
            result = result.replace("\n", "");
            result = result.replace("\r", "");

            Log.d(LOG_TAG, getClass() + ".p24g_readResult.result.replaced: " + result);
        }

        if("error=password".equals(result)) {
            Log.d(LOG_TAG, getClass() + ".p24g_readResult.error=password");
            p24gDisconnect(device.getAddress(), "password");
            return;
        }

        // getBytes() uses the platform charset, which is UTF-8 on Android. Line breaks from
        // Base64.DEFAULT are removed because a newline would end the single-quoted JavaScript
        // string early.
        final String base64EncodedString = Base64.encodeToString(result.getBytes(), Base64.DEFAULT)
                .replace("\n", "")
                .replace("\r", "");

        Log.d(LOG_TAG, getClass() + ".p24g_readResult.base64EncodedString:" + base64EncodedString);

        // Callers include GATT callbacks on binder threads, so the WebView calls are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Relies on DOM storage, which initializeWebView enables; the second call only
                // signals that the value is ready.
                webView.evaluateJavascript("localStorage.setItem('_onP24gReadResult', '" + base64EncodedString + "');", null);
                webView.evaluateJavascript("javascript:_onP24gReadResult();", null);
            }
        });
    }

    /**
     * The message is inserted without escaping. Callers in this class pass only the fixed codes
     * "permissionbluetooth" and "inactivebluetooth".
     */
    private void javascript_onError(final String message) {
        Log.d(LOG_TAG, getClass() + ".javascript_onError " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:_onError('" + message + "');", null);
            }
        });
    }

    // escapes a value for use inside a single-quoted javascript string literal
    private static String escapeJavascript(String value) {
        // Null comes back as null, and string concatenation then puts the word null between the
        // quotes. Backslashes are doubled first so the backslashes added for quotes and line
        // breaks are not doubled too; for example, it's becomes it\'s.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Opens a GATT link with autoConnect false, closing any earlier client first. Once connected
     * it discovers services, checks for the service and characteristic, enables notifications and
     * two seconds later writes "connect=<password>". Replies arrive as notification chunks that
     * are joined into frames and passed to p24g_readResult. A missing service or characteristic
     * disconnects with the reason "invalidble".
     */
    public void p24gConnect(String address, final String password) {
        Log.d(LOG_TAG, getClass() + ".p24gConnect.address:" + address);

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return;
        }

        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        // A client from an earlier connect is closed before it is replaced.
        if(p24g_gatt != null) {
            p24g_gatt.disconnect();
            p24g_gatt.close();
        }

        p24g_gatt = device.connectGatt(this, false, new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.d(LOG_TAG, getClass() + ".p24gConnect.onConnectionStateChange:" + newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // password
                    p24g_password = password;
                    // Bytes left from a connection that dropped mid-frame do not start this one.
                    p24g_partialData = new byte[0];

                    // Results arrive in onServicesDiscovered below.
                    gatt.discoverServices();
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A connection that drops on its own reports "disconnected=" with an empty
                    // reason. p24gDisconnect reports the same prefix followed by its reason, such
                    // as "password" or "invalidble". The dropped client is closed.
                    gatt.close();
                    // Reports through the same path as device replies, so the page gets base64 of
                    // "disconnected=".
                    p24g_readResult(device, "disconnected=");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d(LOG_TAG, getClass() + ".p24gConnect.onServicesDiscovered:" + status);

                if (!checkMandatoryPermissionBluetooth()) {
                    javascript_onError("permissionbluetooth");
                    return;
                }

                // Any status other than GATT_SUCCESS ends here with nothing sent to the page.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    BluetoothGattService service = gatt.getService(p24g_serviceUUID);
                    final BluetoothDevice device = gatt.getDevice();

                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(p24g_characteristicUUID);
                        if (characteristic != null) {

                            // Without the notify property, or without the descriptor below, no
                            // connect message is ever sent and the page is not told.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                                // This only turns on local delivery of notifications; the
                                // descriptor write below asks the device to send them.
                                gatt.setCharacteristicNotification(characteristic, true);

                                {
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (descriptor != null) {
                                        // Enable notifications
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);

                                        // Handler() with no looper binds to the current thread's
                                        // looper, which is the main one because this runs inside
                                        // runOnUiThread. The connect message follows 2000 ms after
                                        // the descriptor write.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // p24g_password is read when the timer fires, not
                                                        // when it was set.
                                                        p24gWrite(device.getAddress(), "connect=" + p24g_password);
                                                    }
                                                }, 2000);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        else {
                            Log.e(LOG_TAG, getClass() + ".p24gConnect.onServicesDiscovered no characteristic with UUID:" + p24g_characteristicUUID);
                            p24gDisconnect(address, "invalidble");

                            return;
                        }
                    }
                    else {
                        Log.e(LOG_TAG, getClass() + ".p24gConnect.onServicesDiscovered no service with UUID:" + p24g_serviceUUID);
                        p24gDisconnect(address, "invalidble");

                        return;
                    }
                }
            }

            // Allocates a new array for each chunk; 3 bytes plus 2 bytes give a 5-byte array in
            // the same order.
            private byte[] concatenateByteArrays(byte[] a, byte[] b) {
                byte[] concatenated = new byte[a.length + b.length];
                System.arraycopy(a, 0, concatenated, 0, a.length);
                System.arraycopy(b, 0, concatenated, a.length, b.length);
                return concatenated;
            }

            // Decodes the whole buffer as UTF-8 and looks for "\n\n" anywhere in it, not only at
            // the end.
            private boolean isCompleteDataReceived(byte[] data) {
                Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged.isCompleteDataReceived data: " + data);

                String dataAsString = new String(data, StandardCharsets.UTF_8);

                Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged.isCompleteDataReceived dataAsString: " + dataAsString);

                return dataAsString.contains("\n\n");
            }

            private void processCompleteData(String dataAsString) {
                Log.d(LOG_TAG, getClass() + ".p24gConnect.processCompleteData.dataAsString:" + dataAsString);

                p24g_readResult(device, dataAsString);
            }

            // Chunks from other characteristics are ignored. Each chunk is appended to the buffer,
            // and once the buffer holds "\n\n" its text is taken as base64, a trailing "\n\n" is
            // removed and the result is decoded to UTF-8. For example, chunks "aGk=" and "\n\n"
            // give "aGk=", which decodes to "hi" and is handed to p24g_readResult.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (p24g_characteristicUUID.equals(characteristic.getUuid())) {

                    byte[] dataBase64 = characteristic.getValue();
                    Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged dataBase64: " + dataBase64);

                    p24g_partialData = concatenateByteArrays(p24g_partialData, dataBase64);
                    Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged p24g_partialData: " + p24g_partialData);

                    if (isCompleteDataReceived(p24g_partialData)) {

                        Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged.isCompleteDataReceived p24g_partialData: " + p24g_partialData);

                        String base64DataAsString = new String(p24g_partialData, StandardCharsets.UTF_8);

                        Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged.isCompleteDataReceived.base64DataAsString: " + base64DataAsString);

                        // The pattern removes "\n\n" only at the very end of the text.
                        base64DataAsString = base64DataAsString.replaceAll("\\n\\n$", "");

                        Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged.isCompleteDataReceived.base64DataAsString: " + base64DataAsString);

                        byte[] decodedData = Base64.decode(base64DataAsString, Base64.DEFAULT);
                        String decodedDataString = new String(decodedData, StandardCharsets.UTF_8);

                        Log.d(LOG_TAG, getClass() + ".p24gConnect.onCharacteristicChanged.isCompleteDataReceived.decodedBase64Data: " + decodedDataString);

                        processCompleteData(decodedDataString);

                        // Cleared only after a complete frame, so chunks of the next reply start a
                        // new buffer.
                        p24g_partialData = new byte[0]; // Vyčistíme pro další příjem
                    }
                }
            }
        });
    }

    /**
     * Closes and clears the client, then reports "disconnected=<reason>" to the page. With reason
     * "invalidble" the page gets base64 of "disconnected=invalidble". Without a client it does
     * nothing and reports nothing.
     */
    public void p24gDisconnect(String address, String reason) {
        Log.d(LOG_TAG, getClass() + ".p24gDisconnect address: " + address + ", reason: " + reason);

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return;
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        if(p24g_gatt != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            Log.d(LOG_TAG, getClass() + ".p24gDisconnect.p24g_gatt OK, connectionState: " + connectionState);

            p24g_gatt.disconnect();
            p24g_gatt.close();
            p24g_gatt = null;

            p24g_readResult(device, "disconnected=" + reason);
        }
    }

    /**
     * True only when a client exists and the system reports a GATT connection to the given
     * address. The address is checked, not the client's own device.
     */
    public boolean p24gIsConnected(String address) {
        Log.d(LOG_TAG, getClass() + ".p24gIsConnected");

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return false;
        }

        if(p24g_gatt != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            Log.d(LOG_TAG, getClass() + ".p24gIsConnected.p24g_gatt OK, connectionState: " + connectionState);

            if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the scan started by p24gStartScan and clears its callback. With Bluetooth off it
     * reports "inactivebluetooth" and leaves the callback field unchanged.
     */
    public void p24gStopScan() {
        Log.d(LOG_TAG, getClass() + ".p24gStopScan");

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if(p24g_scanCallback != null) {
                scanner.stopScan(p24g_scanCallback);
                p24g_scanCallback = null;
            }
        }
        else {
            Log.d(LOG_TAG, getClass() + ".p24gStopScan.bluetoothAdapter.isEnabled:false");

            javascript_onError("inactivebluetooth");
        }
    }

    /**
     * Scanning first closes any p24g client without a disconnect report to the page. Each scan
     * result is sent to the page as escaped JSON text with the fields device, name and alias.
     * Alias uses getAlias from API level R on and the name before that. A failed scan reports
     * "inactivebluetooth".
     */
    public void p24gStartScan() {
        Log.d(LOG_TAG, getClass() + ".p24gStartScan");

        if (!checkMandatoryPermissionBluetooth()) {
            javascript_onError("permissionbluetooth");
            return;
        }

        if(p24g_gatt != null) {
            p24g_gatt.disconnect();
            p24g_gatt.close();
            p24g_gatt = null;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

            // A scan still running is stopped before its callback is replaced.
            if(p24g_scanCallback != null) {
                scanner.stopScan(p24g_scanCallback);
            }

            p24g_scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    Log.d(LOG_TAG, getClass() + ".p24gStartScan.onScanResult");

                    if (!checkMandatoryPermissionBluetooth()) {
                        javascript_onError("permissionbluetooth");
                        return;
                    }

                    BluetoothDevice device = result.getDevice();
                    JSONObject object = new JSONObject();
                    String device_address = device.getAddress();

                    try {
                        object.put("device", device_address);
                        // org.json drops a key whose value is null, so a device without a name
                        // produces JSON with no "name" field.
                        object.put("name", device.getName());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            object.put("alias", device.getAlias());
                        }
                        else {
                            object.put("alias", device.getName());
                        }

                        // The variable now holds the whole JSON text, not just the address.
                        device_address = object.toString();
                    }
                    catch (JSONException e) {
                        // A JSON error becomes an unchecked exception thrown inside the scan
                        // callback.
                        throw new RuntimeException(e);
                    }

                    Log.d(LOG_TAG, getClass() + ".p24gStartScan.onScanResult: " + device_address);

                    webView.evaluateJavascript("javascript:_onP24gScanResult('" + escapeJavascript(device_address) + "');", null);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(LOG_TAG, getClass() + ".p24gStartScan.onScanFailed" + errorCode);

                    javascript_onError("inactivebluetooth");
                }
            };

            // The callback is kept in a final local so the delayed stop below can tell whether a
            // later scan has replaced it.
            scanner.startScan(p24g_scanCallback);
            final ScanCallback scanCallback = p24g_scanCallback;

            // The scan stops itself after SCAN_PERIOD (30 000 ms). The check on p24g_scanCallback
            // makes this a no-op when p24gStopScan has already run or a newer scan has replaced
            // it. The scanner captured here is the same one the scan was started on.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    Log.d(LOG_TAG, getClass() + ".p24gScan.stopScan.mainLooper");

                    if (!checkMandatoryPermissionBluetooth()) {
                        javascript_onError("permissionbluetooth");
                        return;
                    }

                    if(p24g_scanCallback == scanCallback) {
                        Log.d(LOG_TAG, getClass() + ".p24gScan.stopScan p24g_scanCallback" + p24g_scanCallback);

                        scanner.stopScan(p24g_scanCallback);
                        p24g_scanCallback = null;
                    }
                }
            }, SCAN_PERIOD);
        }
        else {
            Log.d(LOG_TAG, getClass() + ".p24gStartScan.bluetoothAdapter.isEnabled:false");
            javascript_onError("inactivebluetooth");
        }
    }

    /**
     * Opens the printer screen without waiting for a result; print later looks printers up by
     * address.
     */
    public void printerConnect() {
        Log.d(LOG_TAG, getClass() + ".printerConnect");

        Intent intent = new Intent(this, BluetoothPrinterMainActivity.class);
        startActivity(intent);
    }

    /**
     * Opens an SMS app with the number and the message body filled in; the user still has to send
     * it.
     */
    public void composeSms(String phoneNumber, String sms) {
        Log.d(LOG_TAG, getClass() + ".composeSms");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + phoneNumber));
        intent.putExtra("sms_body", sms);
        startActivity(intent);
    }

    /**
     * Synchronized, so two calls cannot start printers at once. The address is matched
     * case-insensitively against listPrinters. When none matches, a toast is shown and
     * PrinterException is thrown. Otherwise any earlier job is cancelled and the base64 image
     * bytes are printed on a background thread.
     */
    synchronized public void print(String deviceAddress, String bitmapBase64) throws PrinterException {

        BluetoothDevice myPrinter = null;

        for(BluetoothDevice printer : BluetoothPrinterMainActivity.listPrinters()) {
            if(printer.getAddress().equalsIgnoreCase(deviceAddress)) {
                myPrinter = printer;
                break;
            }
        }

        if(myPrinter == null) {
            Toast.makeText(this, "Tiskárna nenalezena", Toast.LENGTH_SHORT).show();
            throw new PrinterException("Printer not found");
        }

        if (printAsyncTask != null) {
            printAsyncTask.cancel(true);
            printAsyncTask = null;
        }

        byte[] data = Base64.decode(bitmapBase64, Base64.DEFAULT);

        printAsyncTask = new PrintAsyncTask(myPrinter);
        printAsyncTask.execute(data);
    }

    /**
     * Sends one byte array to one printer. Any failure is logged and reported to Sentry, and the
     * page is not told.
     */
    private class PrintAsyncTask extends AsyncTask<byte[], Void, Void> {

        private BluetoothDevice device;

        private PrintAsyncTask(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        protected Void doInBackground(byte[]... params) {
            PrinterRequest printerRequest;
            try {
                printerRequest = new PrinterRequest(device);
                printerRequest.print(params[0]);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Print job problem!");
                logSentry(e);
            }

            return null;
        }
    }

    /**
     * Reports a caught exception to Sentry and then always throws RuntimeException, so the caller
     * also sees an exception that is not caught here.
     */
    public void sentryTest() {
        Log.d(LOG_TAG, getClass() + ".sentryTest");

        try {
            throw new UnsupportedOperationException("Try catch test");
        }
        catch (Exception e) {
            logSentry(e);
            throw new RuntimeException("Uncatched exception!");
        }
    }

    public void onBarcodeCode(String barcodeCode) {
        Log.d(LOG_TAG, getClass() + ".onBarcodeCode: " + barcodeCode);
        // The barcode is escaped because it goes into a single-quoted JavaScript string.
        webView.evaluateJavascript("javascript:_onBarcodeRead('" + escapeJavascript(barcodeCode) + "');", null);
    }

    public void onQrCode(String qrCode) {
        Log.d(LOG_TAG, getClass() + ".onQrCode: " + qrCode);
        webView.evaluateJavascript("javascript:_onQrRead('" + escapeJavascript(qrCode) + "');", null);
    }

    /**
     * Shows the battery value's text form in a long toast.
     */
    public void onBatteryInfo(BatteryData batteryValue) {
        Log.d(LOG_TAG, getClass() + ".onBatteryInfo: " + batteryValue);
        toast("Čtečka nabita na " + batteryValue, Toast.LENGTH_LONG);
    }

    /**
     * The answer comes back through the listener's onBatteryInfo, which drops it while the
     * activity is paused. Without a session nothing happens.
     */
    synchronized public void batteryInfo() {
        Log.d(LOG_TAG, getClass() + ".batteryInfo");

        if(scannerSession != null) {
            scannerSession.requestBatteryInfo();
        }
    }

    public String versionInfo() {
        Log.d(LOG_TAG, getClass() + ".versionInfo");
        return APK_BUILD;
    }

    /**
     * Uses only last-known fixes, GPS first and then the network provider, and returns
     * "latitude,longitude" as Java prints doubles, for example "50.1,14.4". With no fix, both
     * providers off, or location permission refused, it returns "0.0,0.0".
     */
    public String location() {
        Log.d(LOG_TAG, getClass() + ".location");
        double latitude =  0;
        double longitude = 0;

        try {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Location location = null;

            if(isGPSEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if(location == null && isNetworkEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if(location == null) {
                return latitude + "," + longitude;
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        catch (SecurityException ex) {
            Log.e(LOG_TAG, "gps location is not allowed by user!");
        }

        return latitude + "," + longitude;
    }

    public void beepError() {
        // Plays the alert tone for 200 ms, while beepOk plays a short pip for 100 ms.
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
    }

    /**
     * The same as the two-argument form with a 200 ms duration.
     */
    public void beepTone(int type) {
        beepTone(type, 200);
    }

    public void beepTone(int type, int timeout) {
        toneGenerator.startTone(type, timeout);
    }

    /**
     * A failure inside Sentry itself is logged and shown as a toast, not rethrown.
     */
    public void logSentry(Exception e) {
        Log.d(LOG_TAG, getClass() + ".logSentry");

        try {
            Sentry.captureException(e);
        }
        catch (Exception sentryException) {
            Log.e(LOG_TAG, getClass() + ".sentryProblem", e);
            toast("SENTRY problem!");
        }
    }

    public void beepOk() {
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
    }

    public String getDebugMode() {
        return sharedPreference.getDebug();
    }

    /**
     * Saves and then reads back the stored value, which is returned. WebView debugging changes
     * only at the next initializeWebView, not now.
     */
    public String setDebugMode(final String debugMode) {
        sharedPreference.saveDebug(debugMode);
        return getDebugMode();
    }

    public String getDestination() {
        return sharedPreference.getDestination();
    }

    /**
     * May be called off the UI thread, because the reload is posted to it.
     */
    public void setDestination(final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeWebviewDestination(value);
            }
        });
    }

    public void toast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public void toast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    /**
     * The resource text goes through the CharSequence and String overloads and ends as a short
     * toast.
     */
    public void toast(int id) {
        toast(getText(id));
    }

    public void toast(CharSequence text) {
        toast(text.toString());
    }

    /**
     * Clears the memory and disk cache without reloading; the next load or navigation fetches
     * fresh copies.
     */
    public void clearWebViewCache() {
        webView.clearCache(true);
    }
}
