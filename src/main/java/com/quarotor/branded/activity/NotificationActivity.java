/*
 * Turns a tap on a notification into an explicit OPEN broadcast to ParseReceiver, carrying the
 * extras of the intent that opened it. It then finishes without showing anything.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * Opened by a tap on a push notification. Parse only sends OPEN for notifications it builds, so
 * the tap is passed on to ParseReceiver.onPushOpen here.
 *
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent open = new Intent(this, ParseReceiver.class);
        open.setAction("com.parse.push.intent.OPEN");
        // A tap intent may carry no extras; in that case the OPEN broadcast goes out without them.
        if (getIntent().getExtras() != null) {
            open.putExtras(getIntent().getExtras());
        }
        sendBroadcast(open);
        finish();
    }
}
