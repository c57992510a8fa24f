/*
 * Answers a WebView HTTP authentication request with a login dialog built from basic_auth_dialog
 * that names the requesting host. It then passes the typed username and password to the handler,
 * or cancels it.
 */
package com.talvazo.odionighalo;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

public class CustomWebViewClient extends WebViewClient {
    private MainActivity activity;

    public CustomWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.basic_auth_dialog, null);
        alert.setView(alertLayout);

        TextView basicAuthMessageView = alertLayout.findViewById(R.id.basic_auth_message);
        final EditText usernameEditText = alertLayout.findViewById(R.id.basic_auth_username);
        final EditText passwordEditText = alertLayout.findViewById(R.id.basic_auth_password);

        // String.format places the host into the localized message, so the user sees which server
        // asks for credentials.
        basicAuthMessageView.setText(String.format(activity.getString(R.string.basic_auth_dialog_message), host));
        alert.setTitle(activity.getString(R.string.basic_auth_dialog_title));

        // Fields are read when Login is pressed, not when the dialog is built; empty fields reach
        // proceed as empty strings.
        alert.setPositiveButton(activity.getString(R.string.basic_auth_dialog_button_login), (dialog, whichButton) -> {
            String username = usernameEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            handler.proceed(username, password);
        });
        // dismiss() doesn't fire the cancel listener, so the handler is cancelled here explicitly.
        alert.setNegativeButton(activity.getString(R.string.basic_auth_dialog_button_cancel), (dialog, whichButton) -> {
            dialog.dismiss();
            handler.cancel();
        });
        // The back key or a touch outside the dialog cancels too, so the request doesn't hang.
        alert.setOnCancelListener(dialog -> handler.cancel());

        alert.show();

    }
}
