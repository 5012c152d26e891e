/*
 * Stand-in for Amazon Device Messaging's ADMManifest (not served by any registry): checks that the app's
 * manifest asks for the RECEIVE permission and declares a receiver for the service's registration
 * broadcast.
 */
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazon.device.messaging.ADM;

public class ADMManifest {
    public static void checkManifestAuthoredProperly(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        if (pm.checkPermission("com.amazon.device.messaging.permission.RECEIVE", pkg) != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("ADM: the manifest lacks com.amazon.device.messaging.permission.RECEIVE");
        Intent registration = new Intent(ADM.ACTION_REGISTRATION).setPackage(pkg).addCategory(pkg);
        if (pm.queryBroadcastReceivers(registration, 0).isEmpty())
            throw new IllegalStateException("ADM: no receiver for " + ADM.ACTION_REGISTRATION + " in the manifest");
    }
}
