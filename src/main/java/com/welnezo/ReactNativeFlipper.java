package com.welnezo;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {

    /**
     * Empty on purpose: Flipper is not set up in this build.
     */
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        // Do nothing in production
    }

}
