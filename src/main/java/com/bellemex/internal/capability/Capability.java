package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * A device capability behind one Android permission. Its id is also the request code of its
 * permission request.
 */
public abstract class Capability {

    private final String permission;
    private final int id;
    private PermissionRequestCallback permissionRequestCallback;

    protected Capability(String permission, int id) {
        this.permission = permission;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isPermitted(Context context) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the permission is missing and showDialog is set, asks for it (an activity context
     * only) and tells the request callback; the answer comes later, so this returns false.
     */
    public boolean isPermitted(Context context, boolean showDialog) {
        if (isPermitted(context)) {
            return true;
        }
        if (showDialog && context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[]{permission}, id);
            if (permissionRequestCallback != null) {
                permissionRequestCallback.onRequestPermission(true);
            }
        }
        return false;
    }

    public void setPermissionRequestCallback(PermissionRequestCallback permissionRequestCallback) {
        this.permissionRequestCallback = permissionRequestCallback;
    }
}
