/*
 * Scrolls through agenda days without end by recycling a fixed set of day views inside one VBox.
 * forceScrollToDate gives the views consecutive dates, with additionalViewsPerSide days before the
 * target, reloads them, and records pendingScrollDate. applyPendingScroll turns that date into a
 * scroll offset once layout gives the viewport a height. Every vvalue change runs checkShift,
 * which moves the view at one end to the other end with the adjacent date and corrects the offset
 * so the visible rows stay put, and then updateMonthDate, which feeds the label from
 * createMonthHeader. The shifting flag and pendingScrollDate keep these steps from running into
 * each other.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Endless list of agenda days. It keeps viewCount + 2 * additionalViewsPerSide day views; when the
 * scroll position comes near either end, a day from the other end is moved over and shows the next
 * or previous day.
 */
public class AgendaViewsView extends ScrollPane {

    /**
     * Creates the view of one day.
     */
    public interface DayViewFactory {
        AgendaViewsSubViewSingleDay createDayView(CalendarData calendarData, CalendarActionsManager calendarActionsManager,
                                                  Pane parentPane, ResourceBundle bundle);
    }

    private final CalendarData calendarData;

    /**
     * Number of days loaded before the target date by forceScrollToDate, and so the spare views on
     * each side.
     */
    private final int additionalViewsPerSide;

    /**
     * The day views in date order.
     */
    final VBox days = new VBox();

    /**
     * Date of the top day, updated on scrolling and after a pending scroll; the month header label
     * listens to it.
     */
    private final ObjectProperty<Date> monthDate = new SimpleObjectProperty<>();

    /**
     * True while setOffset changes vvalue, so the vvalue listener does not start another shift
     * from that change.
     */
    private boolean shifting;

    /**
     * Day start still to be brought to the top; while it is set, checkShift does nothing, so no
     * view moves before the jump.
     */
    private Date pendingScrollDate;

    /**
     * Held in a field because it is registered through a WeakChangeListener; this strong reference
     * keeps the listener alive as long as the view, while the outside date property does not keep
     * the view alive.
     */
    private final ChangeListener<Date> dateListener = (observable, oldValue, newValue) -> scrollToDate(newValue);

    public AgendaViewsView(CalendarData calendarData, int viewCount, int additionalViewsPerSide, ObjectProperty<Date> date,
                           CalendarActionsManager calendarActionsManager, ResourceBundle bundle, DayViewFactory factory) {
        this(calendarData, viewCount, additionalViewsPerSide, date, calendarActionsManager, bundle, factory, null);
    }

    public AgendaViewsView(CalendarData calendarData, int viewCount, int additionalViewsPerSide, ObjectProperty<Date> date,
                           CalendarActionsManager calendarActionsManager, ResourceBundle bundle, DayViewFactory factory,
                           Supplier<Set<Integer>> hiddenCalendarPks) {
        this.calendarData = calendarData;
        this.additionalViewsPerSide = additionalViewsPerSide;
        setFitToWidth(true);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        getStyleClass().add("agenda-days");
        days.setFillWidth(true);
        // Example: viewCount 3 and additionalViewsPerSide 2 create 7 day views.
        for (int i = 0; i < viewCount + 2 * additionalViewsPerSide; i++) {
            AgendaViewsSubViewSingleDay day = factory.createDayView(calendarData, calendarActionsManager, days, bundle);
            day.setHiddenCalendarPks(hiddenCalendarPks);
            days.getChildren().add(day);
        }
        setContent(days);
        // Every scroll step first recycles a view if an end is near, then updates the month from
        // the new position.
        vvalueProperty().addListener((observable, oldValue, newValue) -> {
            checkShift();
            updateMonthDate();
        });
        date.addListener(new WeakChangeListener<>(dateListener));
        // Loads the starting dates at once; the actual scroll waits for layout.
        forceScrollToDate(date.get());
    }

    private List<AgendaViewsSubViewSingleDay> dayViews() {
        List<AgendaViewsSubViewSingleDay> result = new ArrayList<>();
        for (Node node : days.getChildren()) {
            // The cast holds because only day views are ever added to days.
            result.add((AgendaViewsSubViewSingleDay) node);
        }
        return result;
    }

    /**
     * Shows the date at the top unless it is already fully shown.
     */
    public void scrollToDate(Date date) {
        if (date == null) {
            return;
        }
        // Compared as a day start, the same form that forceScrollToDate gives the views.
        Date day = calendarData.getDayStart(date);
        for (AgendaViewsSubViewSingleDay view : getFullyVisibleViews()) {
            if (day.equals(view.getStartDate())) {
                return;
            }
        }
        forceScrollToDate(date);
    }

    /**
     * Loads the days around the date and scrolls the date to the top.
     */
    public void forceScrollToDate(Date date) {
        if (date == null) {
            return;
        }
        // Example: for Wednesday 15:30 with additionalViewsPerSide 2, the first view gets Monday
        // 00:00, the next Tuesday and the third Wednesday; the rest follow day by day.
        Date day = calendarData.addDays(-additionalViewsPerSide, calendarData.getDayStart(date));
        for (AgendaViewsSubViewSingleDay view : dayViews()) {
            view.setStartDate(new SimpleObjectProperty<>(day));
            view.reloadEvents();
            day = calendarData.addDays(1, day);
        }
        pendingScrollDate = calendarData.getDayStart(date);
        // If the viewport has no height yet, the immediate try below returns, and layoutChildren
        // applies the scroll after layout.
        requestLayout();
        applyPendingScroll();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        applyPendingScroll();
    }

    private void applyPendingScroll() {
        if (pendingScrollDate == null || getViewportBounds() == null || getViewportBounds().getHeight() <= 0) {
            return;
        }
        // Forces CSS and layout now so the views' heights and layoutY reflect the freshly loaded
        // rows before the offset is read.
        days.applyCss();
        days.layout();
        for (AgendaViewsSubViewSingleDay view : dayViews()) {
            if (pendingScrollDate.equals(view.getStartDate())) {
                // Cleared only when the date is found among the views; otherwise the next layout
                // pass tries again.
                pendingScrollDate = null;
                setOffset(view.getLayoutY());
                break;
            }
        }
        updateMonthDate();
    }

    private double range() {
        // Scrollable distance in pixels between vvalue 0 and 1. Example: content 2000 high and
        // viewport 500 give 1500, so vvalue 0.4 means an offset of 600.
        return days.getHeight() - getViewportBounds().getHeight();
    }

    private double getOffset() {
        double range = range();
        // Content that fits the viewport has no range and counts as offset 0.
        return range <= 0 ? 0 : getVvalue() * range;
    }

    private void setOffset(double offset) {
        double range = range();
        shifting = true;
        try {
            // Clamped to 0..1, so an offset past either end stops at that end.
            setVvalue(range <= 0 ? 0 : Math.max(0, Math.min(1, offset / range)));
        } finally {
            shifting = false;
        }
    }

    /**
     * Moves a day from the far end over when less than half a day is left before either end.
     */
    private void checkShift() {
        // Also skipped while a jump is pending, and with fewer than two views, where there is no
        // other end to move a view to.
        if (shifting || pendingScrollDate != null || getViewportBounds() == null || days.getChildren().size() < 2) {
            return;
        }
        List<AgendaViewsSubViewSingleDay> views = dayViews();
        AgendaViewsSubViewSingleDay first = views.get(0);
        AgendaViewsSubViewSingleDay last = views.get(views.size() - 1);
        double offset = getOffset();
        // Example: with the first day 200 pixels high and offset 80, which is below 100, the last
        // view becomes the day before the first.
        if (offset < first.getHeight() / 2) {
            // Moved before reloading, so its new height, measured after layout, is the one added
            // to the offset.
            days.getChildren().remove(last);
            last.setStartDate(new SimpleObjectProperty<>(calendarData.addDays(-1, first.getStartDate())));
            last.reloadEvents();
            days.getChildren().add(0, last);
            days.applyCss();
            days.layout();
            // The content grew above the viewport by the moved view's new height, so the offset
            // grows by it and the shown rows stay in place.
            setOffset(offset + last.getHeight());
        } else if (offset > range() - last.getHeight() / 2) {
            // Read before the move, because reloading changes that view's height.
            double removed = first.getHeight();
            days.getChildren().remove(first);
            first.setStartDate(new SimpleObjectProperty<>(calendarData.addDays(1, last.getStartDate())));
            first.reloadEvents();
            days.getChildren().add(first);
            days.applyCss();
            days.layout();
            // The content lost the removed height above the viewport, so the offset shrinks by it.
            setOffset(offset - removed);
        }
    }

    private void updateMonthDate() {
        Date centered = getCenteredDate();
        if (centered != null) {
            monthDate.set(centered);
        }
    }

    /**
     * The date of the day at the top of the viewport.
     */
    public Date getCenteredDate() {
        if (getViewportBounds() == null) {
            return null;
        }
        double offset = getOffset();
        for (AgendaViewsSubViewSingleDay view : dayViews()) {
            // The first view whose bottom edge lies below the offset is the one at the top edge of
            // the viewport.
            if (view.getLayoutY() + view.getHeight() > offset) {
                return view.getStartDate();
            }
        }
        return null;
    }

    public List<AgendaViewsSubViewSingleDay> getPartiallyVisibleViews() {
        return visibleViews(false);
    }

    public List<AgendaViewsSubViewSingleDay> getFullyVisibleViews() {
        return visibleViews(true);
    }

    private List<AgendaViewsSubViewSingleDay> visibleViews(boolean fully) {
        List<AgendaViewsSubViewSingleDay> result = new ArrayList<>();
        Bounds viewport = getViewportBounds();
        if (viewport == null) {
            return result;
        }
        double top = getOffset();
        double bottom = top + viewport.getHeight();
        for (AgendaViewsSubViewSingleDay view : dayViews()) {
            double y = view.getLayoutY();
            double end = y + view.getHeight();
            // Full visibility allows half a pixel of rounding at both edges; partial visibility
            // needs any overlap at all.
            boolean visible = fully ? y >= top - 0.5 && end <= bottom + 0.5 : y < bottom && end > top;
            // Views without a date are left out.
            if (visible && view.getStartDate() != null) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * The items shown from one item to the other, both included, in list order.
     */
    public List<CalendarItem> getItemsBetween(CalendarItem from, CalendarItem to) {
        List<CalendarItem> all = new ArrayList<>();
        for (AgendaViewsSubViewSingleDay view : dayViews()) {
            all.addAll(view.getItems());
        }
        // indexOf finds the first equal item, so an item shown on several days counts at its first
        // day; if either item is missing, an empty list is returned.
        int a = all.indexOf(from);
        int b = all.indexOf(to);
        if (a < 0 || b < 0) {
            return new ArrayList<>();
        }
        // Works with the items in either order; example: indices 7 and 3 return items 3 through 7.
        return new ArrayList<>(all.subList(Math.min(a, b), Math.max(a, b) + 1));
    }

    public void reloadData(CalendarItem2... changedItems) {
        // Every day view reloads from the calendar data.
        for (AgendaViewsSubViewSingleDay view : dayViews()) {
            view.reloadEvents();
        }
    }

    /**
     * A label with the month and year of the day at the top.
     */
    public Node createMonthHeader(ViewContext context) {
        Label label = new Label();
        label.getStyleClass().add("month-header-label");
        // Each call adds another listener to monthDate, one for each label.
        monthDate.addListener((observable, oldValue, newValue) -> label.setText(
                calendarData.getDateFormat("MMMM yyyy", new ConvertTranslations()).format(newValue)));
        // Sets the text at once when the month is already known, since the listener only fires on
        // later changes.
        if (monthDate.get() != null) {
            label.setText(calendarData.getDateFormat("MMMM yyyy", new ConvertTranslations()).format(monthDate.get()));
        }
        return label;
    }
}
