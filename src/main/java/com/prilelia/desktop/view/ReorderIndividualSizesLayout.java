/*
 * Lets each item be as long as its content needs, never shorter than the shared item size or the
 * paging view's minimum. The paging view is consulted on every size query, so a changed minimum
 * applies at the next layout.
 */
package com.prilelia.desktop.view;

import javafx.geometry.Orientation;
import javafx.scene.Node;

/**
 * ReorderLayout whose items are at least the item size but may be longer when their content needs
 * more space.
 */
public class ReorderIndividualSizesLayout extends ReorderLayout {

    private final PagingViewsView pagingView;

    public ReorderIndividualSizesLayout(int itemSize, Orientation orientation, int additionalItemsPerSide,
                                        PagingViewsView pagingView) {
        super(itemSize, orientation, additionalItemsPerSide);
        this.pagingView = pagingView;
    }

    @Override
    protected double getSizeOf(Node item, double breadth) {
        boolean vertical = orientation == Orientation.VERTICAL;
        // Preferred length is asked for the given breadth, so content that wraps can report its
        // true length.
        double content = vertical ? item.prefHeight(breadth) : item.prefWidth(breadth);
        // getMinSize takes width then height: the breadth is the width when vertical and the
        // height when horizontal, with the item size on the other axis.
        double min = vertical ? pagingView.getMinSize(breadth, getItemSize(), true)
                : pagingView.getMinSize(getItemSize(), breadth, false);
        // Item size 200, minimum 150 and content 260 give 260; with content 120 the result is 200.
        return Math.max(Math.max(getItemSize(), min), content);
    }
}
