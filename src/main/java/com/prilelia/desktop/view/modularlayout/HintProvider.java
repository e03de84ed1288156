/*
 * Returns a hint string for a module, computed from the shared ViewContext.
 */
package com.prilelia.desktop.view.modularlayout;

public interface HintProvider {

    String getHint(ViewContext context);

}
