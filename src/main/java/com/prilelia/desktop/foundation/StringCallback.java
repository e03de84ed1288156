/*
 * A callback that receives one String through its single handleString method.
 */
package com.prilelia.desktop.foundation;

public interface StringCallback {

    void handleString(String html);
}
