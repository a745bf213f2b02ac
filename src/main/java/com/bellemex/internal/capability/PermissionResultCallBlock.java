package com.bellemex.internal.capability;

/**
 * Code that waits for the answer to the permission request that it asked for.
 */
public interface PermissionResultCallBlock {

    void perform(int requestCode, String[] permissions, int[] grantResults);
}
