/*
 * Keeps a fixed set of date views in a ReorderLayout and pages through dates by rotating them
 * rather than creating new ones. Subclasses supply the layout, the views, the orientation and the
 * days between neighbours; initViews must run before any date or data is set, since those paths
 * read hBox and views. A new date gives every view its dates by position and sets recenterPending;
 * layoutChildren and viewport resizes retry the scroll until the target view can reach the
 * viewport start. Scroll value changes drive checkShift, which is held off while recenterPending
 * or shifting is set.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.persistency.CalendarData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;

/**
 * Endless scrolling list of views, each showing the dates getStartDateForRow gives for its
 * position. The views sit in a ReorderLayout; when the scroll position comes near either end, a
 * view from the other end is moved over and shows new dates. The view at position
 * additionalViewsPerSide is scrolled to the start of the viewport when a date is set.
 */
public abstract class PagingViewsView extends ScrollPane implements ChangeListener<Date>, CalendarLayoutBase {

    /**
     * The date of the view at position additionalViewsPerSide.
     */
    protected ObjectProperty<Date> startDate;

    /**
     * Source of addDays for the dates of each position; setCalendarData replaces it and passes it
     * on to every view.
     */
    protected CalendarData calendarData;

    protected ResourceBundle resourceBundle;

    /**
     * Holds the views in creation order; shifts reorder only hBox's children, so an index here is
     * not a position on screen.
     */
    protected Region[] views;

    /**
     * Null until initViews runs; the helpers that check for this do nothing before then.
     */
    protected ReorderLayout hBox;

    /**
     * Number of views sharing the viewport length; see updateItemSize.
     */
    protected int viewCount;

    /**
     * Views kept beyond each side of the shown ones; the child at this index is the one aligned to
     * the viewport start.
     */
    protected int additionalViewsPerSide;

    /**
     * The property followed through setStartDate, kept so its listener can be removed when another
     * property takes its place.
     */
    private ObjectProperty<Date> externalStartDate;

    /**
     * Guards checkShift against re-entry, since its own setOffset changes hvalue or vvalue and
     * fires scrollListener again.
     */
    private boolean shifting;

    /**
     * Set by a date change or resize and cleared only when applyRecenter scrolls; while set,
     * checkShift does nothing, so scroll values passing during realignment cannot rotate views.
     */
    private boolean recenterPending;

    /**
     * One listener on both hvalue and vvalue, so shifting works in either orientation.
     */
    private final ChangeListener<Number> scrollListener = (observable, oldValue, newValue) -> checkShift();

    /**
     * Weak wrapper, so a followed property that outlives this view does not hold it in memory.
     */
    private final WeakChangeListener<Date> startDateListener = new WeakChangeListener<>(this);

    public PagingViewsView(CalendarData calendarData, int viewCount, int additionalViewsPerSide, ResourceBundle bundle) {
        this.calendarData = calendarData;
        this.viewCount = viewCount;
        this.additionalViewsPerSide = additionalViewsPerSide;
        this.resourceBundle = bundle;
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.NEVER);
        // Any viewport resize recomputes the item size, which also marks a recenter.
        viewportBoundsProperty().addListener((observable, oldValue, newValue) -> updateItemSize());
        hvalueProperty().addListener(scrollListener);
        vvalueProperty().addListener(scrollListener);
    }

    /**
     * Creates the layout and the views, viewCount shown and additionalViewsPerSide on either side.
     */
    public void initViews(int viewCount, int additionalViewsPerSide) {
        this.viewCount = viewCount;
        this.additionalViewsPerSide = additionalViewsPerSide;
        // Only the breadth is fitted to the viewport, so scrolling happens just along the paging
        // direction.
        boolean horizontal = getOrientation() == Orientation.HORIZONTAL;
        setFitToHeight(horizontal);
        setFitToWidth(!horizontal);
        hBox = createHBox(viewCount);
        // Example: viewCount 1 and additionalViewsPerSide 2 create 5 views at positions 0 to 4,
        // with position 2 aligned to the viewport start.
        int count = viewCount + 2 * additionalViewsPerSide;
        views = createViewsArray(count);
        for (int i = 0; i < count; i++) {
            views[i] = createView(i);
            hBox.getChildren().add(views[i]);
        }
        setContent(hBox);
        // Sizes the new views at once when the viewport is already known.
        updateItemSize();
    }

    public abstract ReorderLayout createHBox(int viewCount);

    public abstract Orientation getOrientation();

    /**
     * The smallest length of a view along the orientation; none by default.
     */
    public double getMinSize(double width, double height, boolean vertical) {
        return 0;
    }

    /**
     * The number of days between the dates of two neighbouring views.
     */
    public abstract int moveByDays();

    public abstract Region[] createViewsArray(int count);

    public abstract Region createView(int index);

    @Override
    public abstract void setSelectedDayProperty(ObjectProperty<Date> selectedDay);

    public CalendarData getCalendarData() {
        return calendarData;
    }

    public boolean isSupportsPartialScrolling() {
        return false;
    }

    /**
     * The start date of the view at the given position, for the date of the view at position
     * additionalViewsPerSide.
     */
    public Date getStartDateForRow(Date startDate, int row) {
        // Example: with additionalViewsPerSide 2 and moveByDays 7, row 0 gets startDate minus 14
        // days, row 2 startDate itself and row 4 plus 14 days.
        return calendarData.addDays((row - additionalViewsPerSide) * moveByDays(), startDate);
    }

    /**
     * Aligns a date before it becomes the start date, e.g. to the first of a month.
     */
    public Date alignStartDate(Date date) {
        return date;
    }

    /**
     * Follows the given property: each new date is shown by the views.
     */
    @Override
    public void setStartDate(ObjectProperty<Date> date) {
        // Detaches from the previously followed property, so only one property drives this view.
        if (externalStartDate != null) {
            externalStartDate.removeListener(startDateListener);
        }
        externalStartDate = date;
        date.addListener(startDateListener);
        // Applies the current value at once, since a change listener fires only on later changes.
        changed(date, null, date.get());
    }

    @Override
    public void changed(ObservableValue<? extends Date> observable, Date oldValue, Date newValue) {
        forceScrollToDate(newValue);
    }

    /**
     * Shows the date in the view at position additionalViewsPerSide and scrolls there.
     */
    public void forceScrollToDate(Date date) {
        setSimpleStartDate(date);
        // The views get their dates first, then the scroll is aligned to the resulting layout.
        recenterAfterDateWasSet(date);
    }

    /**
     * Sets the start date and gives every view the dates of its position, without scrolling.
     */
    public void setSimpleStartDate(Date date) {
        // A null date leaves the views and the scroll as they are.
        if (date == null) {
            return;
        }
        // Created on first use; later dates reuse the same property.
        if (startDate == null) {
            startDate = new SimpleObjectProperty<>();
        }
        // Stored aligned, so the row dates below derive from the aligned date.
        startDate.set(alignStartDate(date));
        List<Node> children = hBox.getChildren();
        // Positions come from the current child order, not the views array, so after shifts each
        // view still gets the dates of where it sits.
        for (int i = 0; i < children.size(); i++) {
            Node child = children.get(i);
            if (child instanceof CalendarLayoutBase) {
                ((CalendarLayoutBase) child).setStartDate(new SimpleObjectProperty<>(getStartDateForRow(startDate.get(), i)));
            }
        }
    }

    /**
     * Scrolls the view at position additionalViewsPerSide to the start of the viewport, at the next
     * layout if the size is not known yet.
     */
    public void recenterAfterDateWasSet(Date date) {
        // Tries right away and again in every layoutChildren; the flag stays set until a try
        // succeeds.
        recenterPending = true;
        requestLayout();
        applyRecenter();
    }

    private void applyRecenter() {
        // Waits while there is no layout, no viewport length, or too few children to have a view
        // at position additionalViewsPerSide.
        if (!recenterPending || hBox == null || viewportLength() <= 0 || hBox.getChildren().size() <= additionalViewsPerSide) {
            return;
        }
        // Forces a layout pass now, so child positions reflect the new dates and sizes before they
        // are read.
        hBox.applyCss();
        hBox.layout();
        Node target = hBox.getChildren().get(additionalViewsPerSide);
        // Example: content 1000 and viewport 300 allow offsets up to 700, so a target at 800
        // cannot reach the viewport start.
        if (position(target) > contentLength() - viewportLength()) {
            // The content has not grown to its new view sizes yet; the next layout scrolls.
            return;
        }
        recenterPending = false;
        // The flag is cleared before scrolling, so the scroll change this causes does reach
        // checkShift.
        setOffset(position(target));
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Retries a pending recenter after each layout, when content sizes may have changed.
        applyRecenter();
    }

    private boolean isHorizontal() {
        return getOrientation() == Orientation.HORIZONTAL;
    }

    private double viewportLength() {
        Bounds bounds = getViewportBounds();
        // 0 before the first layout, which callers treat as not ready.
        return bounds == null ? 0 : isHorizontal() ? bounds.getWidth() : bounds.getHeight();
    }

    private double contentLength() {
        return hBox == null ? 0 : isHorizontal() ? hBox.getWidth() : hBox.getHeight();
    }

    private double position(Node node) {
        return isHorizontal() ? node.getLayoutX() : node.getLayoutY();
    }

    private double length(Node node) {
        Bounds bounds = node.getLayoutBounds();
        return isHorizontal() ? bounds.getWidth() : bounds.getHeight();
    }

    /**
     * The scrolled distance from the start of the content.
     */
    private double getOffset() {
        double range = contentLength() - viewportLength();
        // Converts the 0..1 scroll value to pixels; content 1000, viewport 300 and value 0.5 give
        // 350. Without a scroll range the offset is 0.
        return range <= 0 ? 0 : (isHorizontal() ? getHvalue() : getVvalue()) * range;
    }

    private void setOffset(double offset) {
        double range = contentLength() - viewportLength();
        // Inverse of getOffset, clamped to 0..1; an offset of 900 with a range of 700 gives 1.
        double value = range <= 0 ? 0 : Math.max(0, Math.min(1, offset / range));
        if (isHorizontal()) {
            setHvalue(value);
        } else {
            setVvalue(value);
        }
    }

    private void updateItemSize() {
        if (hBox == null) {
            return;
        }
        Bounds bounds = getViewportBounds();
        // Skips until the viewport has a real size, so items never get size 0.
        if (bounds == null || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
            return;
        }
        // A viewport 900 long with viewCount 3 gives 300 per item; the max with 1 keeps a
        // viewCount of 0 from dividing by zero.
        double size = viewportLength() / Math.max(1, viewCount);
        // A subclass minimum can make items longer than their share, and fewer than viewCount
        // views then fit.
        size = Math.max(size, getMinSize(bounds.getWidth(), bounds.getHeight(), !isHorizontal()));
        hBox.setItemSize(size);
        // setItemSize requests a layout when the size changed, and the following layoutChildren
        // scrolls the start view back into place.
        recenterPending = true;
    }

    /**
     * Moves a view from the far end over when less than half a view is left before either end.
     */
    private void checkShift() {
        // Fewer than two children leave nothing to rotate; a pending recenter takes precedence
        // over shifting.
        if (shifting || hBox == null || hBox.getChildren().size() < 2 || viewportLength() <= 0 || recenterPending) {
            return;
        }
        shifting = true;
        try {
            List<Node> children = hBox.getChildren();
            double offset = getOffset();
            Node first = children.get(0);
            Node last = children.get(children.size() - 1);
            // Near the start: a first view 300 long and an offset of 100, under 150, move the last
            // view to the front.
            if (offset < length(first) / 2) {
                double movedLength = length(last);
                hBox.shiftLeft(last);
                hBox.applyCss();
                // Laid out before the offset is set, so the new content length gives the right
                // scroll range.
                hBox.layout();
                // The front grew by movedLength, so the offset grows by the same amount and the
                // visible content stays still.
                setOffset(offset + movedLength);
            } else if (offset > contentLength() - viewportLength() - length(last) / 2) {
                double movedLength = length(first);
                // Moving the first view to the end removes its length from the front, so the
                // offset shrinks by that amount below.
                hBox.shiftRight(first);
                hBox.applyCss();
                hBox.layout();
                setOffset(offset - movedLength);
            }
        } finally {
            // Reset in finally so an exception during layout still lets later scrolls shift.
            shifting = false;
        }
    }

    /**
     * The views whose whole length lies inside the viewport, in position order.
     */
    public List<Node> getFullyVisibleViews() {
        List<Node> result = new ArrayList<>();
        double offset = getOffset();
        double end = offset + viewportLength();
        if (hBox != null) {
            for (Node child : hBox.getChildren()) {
                // Half a pixel of tolerance, so rounding in layout or scroll values does not drop
                // a view that exactly fills its slot.
                if (position(child) >= offset - 0.5 && position(child) + length(child) <= end + 0.5) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * The calendar views of which some part lies inside the viewport, in position order.
     */
    public List<CalendarView> getPartiallyVisibleViews() {
        List<CalendarView> result = new ArrayList<>();
        double offset = getOffset();
        double end = offset + viewportLength();
        if (hBox != null) {
            for (Node child : hBox.getChildren()) {
                // Strict comparisons: a view ending exactly at the offset, or starting exactly at
                // the end, does not count.
                if (child instanceof CalendarView && position(child) < end && position(child) + length(child) > offset) {
                    result.add((CalendarView) child);
                }
            }
        }
        return result;
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        this.calendarData = calendarData;
        // Goes over the views array, so it must follow initViews; order does not matter, and only
        // views that are CalendarLayoutBase take the data.
        for (Region view : views) {
            if (view instanceof CalendarLayoutBase) {
                ((CalendarLayoutBase) view).setCalendarData(calendarData);
            }
        }
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
        // Passed on to each CalendarLayoutBase view; this class keeps no reference to the manager.
        for (Region view : views) {
            if (view instanceof CalendarLayoutBase) {
                ((CalendarLayoutBase) view).setCalendarActionsManager(calendarActionsManager);
            }
        }
    }

    @Override
    public void reloadData(CalendarItem2... changedItems) {
        // Every view reloads, including those outside the viewport.
        for (Region view : views) {
            if (view instanceof CalendarLayoutBase) {
                ((CalendarLayoutBase) view).reloadData(changedItems);
            }
        }
    }
}
