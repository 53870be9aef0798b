/*
 * Activity result, pause and resume callbacks that NativeManager forwards to an action object
 * implementing them.
 */
package com.lanmezo.nativemanager;

import android.content.Intent;

public interface IActivityListener {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onPause();
    public void onResume();
}
