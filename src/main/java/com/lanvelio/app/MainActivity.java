/*
 * Starts the Capacitor web app with the AppBlocker plugin, and stores any id_token query parameter
 * from an incoming link in the shared preferences, where the plugin's consumeAuthToken reads it.
 */
package com.lanvelio.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before BridgeActivity.onCreate builds the bridge, or the
        // page cannot reach AppBlocker.
        registerPlugin(AppBlockerPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * The sign-in redirect link carries the ID token in id_token; it is kept for consumeAuthToken.
     * BridgeActivity hands its start intent here too.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri link = intent != null ? intent.getData() : null;
        String tok = link != null ? link.getQueryParameter("id_token") : null;
        if (tok != null) {
            getSharedPreferences(AppBlockerService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AppBlockerPlugin.KEY_AUTH_IDT, tok).commit();
        }
    }
}
