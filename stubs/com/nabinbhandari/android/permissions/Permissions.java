// Stand-in for the Permissions library's Permissions: checks one runtime permission and asks the
// user for it through PermissionsActivity when it is not held yet.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public final class Permissions {
    private Permissions() {
    }

    /**
     * Calls handler.onGranted() at once when the permission is held. Otherwise asks for it and
     * reports the answer to the handler later. The rationale is not shown.
     */
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        // A handler can't travel in an Intent, so the activity picks it up from here.
        PermissionsActivity.pendingHandler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(PermissionsActivity.EXTRA_PERMISSIONS, new String[]{permission});
        // Services and the application context can only start activities in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
