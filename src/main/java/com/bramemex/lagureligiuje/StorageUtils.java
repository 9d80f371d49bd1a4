/*
 * External storage counts as writable only in the MEDIA_MOUNTED state; a read-only mount counts as
 * not writable.
 */
package com.bramemex.lagureligiuje;

import android.os.Environment;

public class StorageUtils {
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
