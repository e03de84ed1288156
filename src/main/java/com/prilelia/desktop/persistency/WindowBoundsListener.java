/*
 * Keeps the saved bounds in step with a frame as Swing reports moves and resizes. Each call writes
 * one field of the five, chosen by index, and passes defaultValue along.
 */
package com.prilelia.desktop.persistency;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

/**
 * Writes a Swing frame's position and size into its "x;y;w;h;max" bounds setting.
 */
public class WindowBoundsListener extends ComponentAdapter {

    private final String property;
    private final String defaultValue;
    private final JFrame frame;

    public WindowBoundsListener(String property, String defaultValue, JFrame frame) {
        this.property = property;
        this.defaultValue = defaultValue;
        this.frame = frame;
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // Moves are ignored while the frame is maximized, so the stored position stays that of the
        // normal window.
        if ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
            PropertyUtils.saveWindowBoundsValue(property, defaultValue, frame.getX(), 0, 5);
            PropertyUtils.saveWindowBoundsValue(property, defaultValue, frame.getY(), 1, 5);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        boolean maximized = (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0;
        if (!maximized) {
            PropertyUtils.saveWindowBoundsValue(property, defaultValue, frame.getWidth(), 2, 5);
            PropertyUtils.saveWindowBoundsValue(property, defaultValue, frame.getHeight(), 3, 5);
        }
        // The flag is written on every resize, maximized or not, while width and height keep the
        // last normal size.
        PropertyUtils.saveWindowBoundsValue(property, defaultValue, maximized ? 1 : 0, 4, 5);
    }
}
