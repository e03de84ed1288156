/*
 * Lets the window that hosts a detail view ask it, possibly asynchronously, before closing, then
 * tell it to leave; the host also tells it whether it sits in a pop-up.
 */
package com.prilelia.desktop.foundation;

/**
 * A detail view that is asked before it is closed and told when it is left.
 */
public interface ClosableView {
    void leaveView();

    /**
     * Answers true to the result when the view may be closed, possibly after asking the user.
     */
    void canBeClosed(FutureResult<Boolean> result);

    void setIsInPopUpWindow(boolean inPopUpWindow);
}
