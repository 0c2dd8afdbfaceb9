/*
 * Stand-in for the TedPermission library, which no registry serves: only the members this app
 * calls. Receives the outcome of TedPermission.check().
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
