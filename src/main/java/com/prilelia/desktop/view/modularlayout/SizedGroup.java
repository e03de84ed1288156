/*
 * One pane of a SplitContainer: its children share the pane as tabs when there are several, and
 * weight sets the pane's share of the split.
 */
package com.prilelia.desktop.view.modularlayout;

import java.util.List;

public final class SizedGroup {
    private ModularLayoutView view;
    public List<LayoutNode> children;
    public float weight;

    public SizedGroup(ModularLayoutView mainView, List nodes, float weightValue) {
        super();
        view = mainView;
        children = nodes;
        weight = weightValue;
    }

}
