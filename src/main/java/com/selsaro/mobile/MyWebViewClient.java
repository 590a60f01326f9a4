/*
 * Handles WebView navigation and load failures for MainActivity. Map and telephone links are
 * handed to other apps instead of loading in the page, while other URLs load normally. When the
 * main page cannot resolve its host, a dialog lists the four destination names from
 * SharedPreference and the chosen one goes to activity.changeWebviewDestination. SSL errors are
 * logged and shown as a toast.
 */
package com.selsaro.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaro.mobile.activities.MainActivity;

public class MyWebViewClient extends WebViewClient {
    private final MainActivity activity;

    public MyWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Only a host lookup failure on the main frame opens the dialog; failed subresources such as
     * images or scripts, and other error codes, are only logged.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        final int errorCode = error.getErrorCode();
        Log.d("" + this.getClass(), this.getClass() + ".onReceivedError: " + request.getUrl().toString() + ", errorCode: " + errorCode + ", isForMainFrame: " + request.isForMainFrame());

        super.onReceivedError(view, request, error);

        // Check if the error is related to DNS resolution
        if (request.isForMainFrame() && errorCode == ERROR_HOST_LOOKUP) {
            showAlternativeUrlsDialog();
        }
    }

    /**
     * Returning true stops the WebView from loading the URL itself; both special cases return true
     * even when no app handles the link, so such links then do nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d("" + this.getClass(), this.getClass() + ".shouldOverrideUrlLoading: " + request.getUrl().toString());

        String url = request.getUrl().toString();
        if (url.startsWith("https://maps")) {
            Uri gmmIntentUri = request.getUrl();
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
            }
            return true;
        }
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * The array order fixes the index passed to onClick as which, so entry 0 selects online, 1
     * debug, 2 local and 3 localonline.
     */
    private void showAlternativeUrlsDialog() {
        final String[] alternativeDestinations = {SharedPreference.DESTINATION_ONLINE, SharedPreference.DESTINATION_DEBUG, SharedPreference.DESTINATION_LOCAL, SharedPreference.DESTINATION_LOCALONLINE};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title shows the stored destination at the time the dialog is built.
        builder.setTitle("Change from " + activity.getSharedPreference().getDestination());
        builder.setItems(alternativeDestinations, new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("" + this.getClass(), this.getClass() + ".onClick: " + which);
                // User selected an alternative destination, switch the webview to it
                String newUrl = alternativeDestinations[which];
                activity.changeWebviewDestination(newUrl);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports the SSL error text to the log and to the user as a toast.
     */
    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        Log.e("APP", this.getClass() + ".onReceivedSslError: " + error.toString());
        activity.toast("SSL problem: " + error.toString());
    }
}
