/*
 * Callback that receives a uuid string through onSave.
 */
package com.prilelia.desktop.controller;

public interface SaveCallback {
    void onSave(String uuid);
}
