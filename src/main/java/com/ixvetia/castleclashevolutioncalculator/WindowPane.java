/*
 * A minimal service: onBind returns null, so no client can ever bind to it, and it adds no start
 * or stop handling of its own.
 */
package com.ixvetia.castleclashevolutioncalculator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain stand-in for the app's overlay service: the alarm receivers stop it before they show
 * the alarm screen, and nothing in this app starts it, so it holds only what a service must have.
 */
public class WindowPane extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
