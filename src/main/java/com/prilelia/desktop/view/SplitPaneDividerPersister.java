package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.TimerManager;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.EventTarget;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Persists SplitPane divider positions and restores them using absolute pixel
 * sizes instead of ratios.
 *
 * <p>SplitPane stores its divider position as a proportional ratio
 * (0.0 – 1.0), so when the pane is resized the divider moves along with it.
 * This class keeps the divider at its pixel position instead:
 *
 * <ol>
 *   <li><b>On startup:</b> the saved pixels are applied as soon as the
 *       SplitPane has a size &gt; 0.</li>
 *   <li><b>On resize:</b> the divider position is converted to pixels using the
 *       previous size and back to a ratio for the new size.</li>
 * </ol>
 *
 * <p>It works as follows:
 * <ul>
 *   <li>keep a {@link #dragging} flag (set on {@code MOUSE_PRESSED} on a divider and reset on
 *       {@code MOUSE_RELEASED} via an event filter) in order to:
 *     <ul>
 *       <li>calculate and save the pixels on mouse release;</li>
 *       <li>ignore {@code dividerPositionProperty()} changes during drag in the diagnostics;</li>
 *     </ul>
 *   </li>
 *   <li>subscribe to {@code heightProperty} or {@code widthProperty}, depending on the orientation, and recompute by pixels;</li>
 *   <li>allow an {@code inverted} mode for panels whose displayed size = total - divider position.</li>
 * </ul>
 *
 * <p>Additionally, it emits diagnostics when {@code debug=true}: after startup, after size changes
 * and whenever the divider position changes without a drag, with context: reference size,
 * ratio, pixels, and the window/scene height.
 */
public final class SplitPaneDividerPersister {

    /** SplitPane being persisted. */
    private final SplitPane splitPane;

    /** Preference key for the ratio (0..1). */
    private final String prefKey;

    /** Preference key storing the divider pixels: {@code prefKey + "_px"}. */
    private final String pxPrefKey;

    /** {@code inverted=true} = panel on the right/bottom: displayed size = sizeTotal - dividerPx. */
    private final boolean inverted;

    /** Enables diagnostic logging via the global logger. */
    private final boolean debug;

    /** Saved divider position in pixels (source of truth). */
    private double savedPx;

    /** Flag set between MOUSE_PRESSED on a divider and MOUSE_RELEASED. */
    private boolean dragging;

    /** Set while this class changes the divider itself, so those changes are not logged as changes without drag. */
    private boolean applyingDivider;

    /** Optional extra state appended to the diagnostics. */
    public Supplier<String> diagnostics;

    /** Size and ratio before the current series of changes, -1 if none is pending. */
    private double sizeBeforeChange = -1;
    private double ratioBeforeChange = -1;

    /**
     * Only divider 0 is handled. fallbackRatio is used only when no pixel value is saved or the
     * pane has no size yet.
     */
    public SplitPaneDividerPersister(SplitPane splitPane, String prefKey, double fallbackRatio, boolean inverted, boolean debug) {
        this.splitPane = splitPane;
        this.prefKey = prefKey;
        this.pxPrefKey = prefKey + "_px";
        this.inverted = inverted;
        this.debug = debug;

        // Read the saved absolute position; otherwise use the saved ratio or the provided fallback ratio.
        this.savedPx = PropertyUtils.getDoubleProperty(this.pxPrefKey, -1);
        // A pane that is not laid out yet has size 0. The saved pixels are then applied by
        // onSizeChanged once the size first becomes positive.
        double initialSize = currentSize();
        if (savedPx >= 0 && initialSize > 0) {
            logDiagnostic("init: action=APPLY_SAVED_PIXELS, savedPx=" + savedPx + ", size=" + initialSize);
            // Initial case: use the saved pixels as soon as the pane has a size.
            setDividerRatio(toRatio(savedPx, initialSize));
        } else {
            double fallback = PropertyUtils.getDoubleProperty(prefKey, fallbackRatio);
            logDiagnostic("init: action=APPLY_FALLBACK_RATIO, savedPx=" + savedPx + ", fallbackRatio=" + fallback + ", size=" + initialSize);
            setDividerRatio(fallback);
        }

        // ================ Listener /Filter ================
        // Resize: keep pixels -> recompute the ratio (prevents drift).
        (isVertical() ? splitPane.heightProperty() : splitPane.widthProperty())
                .addListener((o, oldVal, newVal) -> onSizeChanged(o, oldVal.doubleValue(), newVal.doubleValue()));

        // Resilient drag: capture MOUSE_RELEASED in filter phase.
        installDragFilters(splitPane);

        // Diagnostics: log ratio changes that were not a drag.
        if (debug) {
            // Requires at least one divider at construction, or get(0) throws.
            splitPane.getDividers().get(0).positionProperty().addListener((o, oldVal, newVal) -> {
                // The old value is the ratio before this change. It is kept as the start of the
                // current series of changes.
                double ratio = oldVal.doubleValue();
                // Keine Positionsänderung, die unser Eingriff auslöst oder die beim Ziehen am Divider entsteht
                if (applyingDivider || dragging) return;

                if (this.ratioBeforeChange < 0)  this.ratioBeforeChange = ratio;

                double ratioSnap = this.ratioBeforeChange;
                // Scheduled under the ratioLock key with a 1000 ms delay. ratioBeforeChange holds
                // the first ratio of the series until the log runs and resets it to -1.
                TimerManager.scheduleKeyedDelayed(ratioLock, () -> {
                    // The timer callback is moved onto the FX thread before it reads the pane or
                    // resets the field.
                    Platform.runLater(() -> {
                        this.ratioBeforeChange = -1;
                        double size = currentSize();
                        logDiagnostic("diag divider changed without drag: fromRatio=" + ratioSnap + ", fromPx=" + toPixels(ratioSnap, size) + " | " + describeState());
                    });
                }, 1000);
            });
        }
    }

    /** Installs MOUSE_PRESSED/MOUSE_RELEASED filters in order to track the real drag. */
    public void installDragFilters(SplitPane pane) {
        // Event filters run before the divider's own handlers, so presses the divider consumes are
        // still seen here.
        pane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Only react to the primary mouse button
            if (e.getButton() != MouseButton.PRIMARY) return;

            EventTarget eT = e.getTarget();
            SplitPane sp = pane;

            boolean isClickOnSplitPaneDivider = false;
            // Go up event targets to find if it is a divider
            if(eT instanceof  Node){
                Node currentNode = (Node) eT;
                // Go up event targets which have as parent this pane to find if is a divider
                while (currentNode != null && currentNode != sp) {
                    if (currentNode.getStyleClass().contains("split-pane-divider")) {
                        isClickOnSplitPaneDivider =  currentNode.getParent() == sp;
                        break;
                    }
                    currentNode = currentNode.getParent();
                }

            }
            if (isClickOnSplitPaneDivider) dragging = true;
        });
        // Saves only after a press that started on a divider. A release at size 0 is dropped
        // because no pixel value can be derived from it.
        pane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (!dragging) return;
            dragging = false;
            double size = currentSize();
            if (size <= 0) return;
            double ratio = splitPane.getDividerPositions()[0];
            double px = toPixels(ratio, size);
            // Moves under 0.5 px are neither saved nor logged.
            if (Math.abs(px - savedPx) < 0.5) return; //Skip if no significant divider position change was done
            logDiagnostic("user drag: action=SAVE, oldPx=" + savedPx + ", newPx=" + px + ", ratio=" + ratio + ", size=" + size);
            savedPx = px;
            if (debug) logDiagnostic("diag after drag: " + describeState());
            // savedPx is updated immediately so that later resizes use it. Preferences are written
            // on CalendarData.executor from the captured px and ratio.
            CalendarData.executor.submit(() -> {
                // Persist both values: the pixels for restoring, the ratio as fallback.
                PropertyUtils.setDoubleProperty(pxPrefKey, px);
                PropertyUtils.setDoubleProperty(prefKey, ratio);
            });
        });

    }



    // ================ Utilities ================

    private void onSizeChanged(ObservableValue<? extends Number> o, double oldSize, double newSize) {
        // Sizes of 0 or less are ignored, so no ratio is ever computed from them.
        if (newSize <= 0) return;
        // This is the first positive size: the saved pixels are applied now. Without saved pixels,
        // the ratio set in the constructor stays.
        if (oldSize <= 0) {
            if (savedPx >= 0) {
                logDiagnostic("size known: action=APPLY_SAVED_PIXELS, savedPx=" + savedPx + ", size=" + newSize);
                setDividerRatio(toRatio(savedPx, newSize));
            }
            if (debug) {
                TimerManager.scheduleKeyedDelayed(sizeLock, () -> {
                    Platform.runLater(() -> {
                        logDiagnostic("diag after startup: " + describeState());
                    });
                }, 2000);
            }
            return;
        }
        // Keeps the pixel position. For example, ratio 0.25 at 800 px is 200 px, so at 1000 px the
        // ratio becomes 0.2. When inverted, ratio 0.75 at 800 becomes 0.8 at 1000, keeping 200 px.
        double currentPx = toPixels(splitPane.getDividerPositions()[0], oldSize);
        setDividerRatio(toRatio(currentPx, newSize));
        if (debug) {
            if (sizeBeforeChange < 0)  sizeBeforeChange = oldSize;
            double sizeSnap = sizeBeforeChange;
            TimerManager.scheduleKeyedDelayed(sizeLock, () -> {
                Platform.runLater(() -> {
                    sizeBeforeChange = -1;
                    logDiagnostic("diag size changed: from=" + sizeSnap + ", to=" + currentSize() + ", keptPx=" + currentPx + " | " + describeState());
                });
            }, 1000);

        }
    }

    /**
     * Marks the change as coming from this class, since position listeners fire inside
     * setDividerPosition. The finally block clears the flag even if the call throws.
     */
    private void setDividerRatio(double ratio) {
        applyingDivider = true;
        try {
            splitPane.setDividerPosition(0, ratio);
        } finally {
            applyingDivider = false;
        }
    }

    /**
     * Builds the diagnostics line. Window data is added only when the pane has a scene with a
     * window. A throwing supplier is reported in the text instead of being propagated.
     */
    private String describeState() {

        double size = currentSize();
        double ratio = splitPane.getDividerPositions()[0];
        StringBuilder builder = new StringBuilder();
        builder.append("savedPx=").append(savedPx)
                .append(", ref[size=").append(size)
                .append(", ratio=").append(ratio)
                .append(", px=").append(toPixels(ratio, size))
                .append("]");
        if (splitPane.getScene() != null && splitPane.getScene().getWindow() != null) {
            builder.append(", window[h=").append(splitPane.getScene().getWindow().getHeight())
                    .append(", sceneH=").append(splitPane.getScene().getHeight())
                    .append("]");
        }
        if (diagnostics != null) {
            try {
                builder.append(", ").append(diagnostics.get());
            } catch (Exception e) {
                builder.append(", diagnostics failed: ").append(e);
            }
        }
        return builder.toString();
    }

    /** Converts a ratio to display pixels, taking {@code inverted} into account. */
    private double toPixels(double ratio, double size) {
        double raw = ratio * size;
        if (inverted) return Math.max(0, size - raw);
        else return raw;
    }

    /** Converts display pixels into a ratio for {@code setDividerPosition}. */
    private double toRatio(double px, double size) {
        double divider = inverted ? size - px : px;
        return Math.max(0, Math.min(1, divider / size));
    }

    private boolean isVertical() {
        if (splitPane.getOrientation() == Orientation.VERTICAL) return true;
        return false;
    }

    private double currentSize() {
        if (isVertical()) return splitPane.getHeight();
        else return splitPane.getWidth();
    }

    private void logDiagnostic(String message) {
        if(debug){
            Logger.getGlobal().info("SPLIT_PANE PERSIST " + prefKey + " " + message);
        }
    }

    /**
     * Separate keys for TimerManager, so delayed size logs and ratio logs are scheduled
     * independently.
     */
    private final Object sizeLock = new Object();
    private final Object ratioLock = new Object();
}
