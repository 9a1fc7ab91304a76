/*
 * Callback that receives the key code of a detected key press.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyDownCallback {
   public void onKeyDown(int keyCode);
}
