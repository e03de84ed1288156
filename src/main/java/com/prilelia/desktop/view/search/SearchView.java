/*
 * Runs a text search over the calendar and lists the matches in a scroll pane under a summary
 * line. The constructor builds the layout and then runs search(), which loads the events in a
 * fixed window around today, keeps those matches() accepts and sorts them by start. showResults()
 * then rebuilds the list with one date link per day, followed by that day's rows. dayHeaders,
 * filled during that rebuild, is what onJumpToClicked() scrolls to and what getVisibleDays()
 * returns.
 */
package com.prilelia.desktop.view.search;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.SearchAgendaViewAgendaViewTextEventViewWhite;
import com.prilelia.desktop.view.SearchAgendaViewTextEventView;
import com.prilelia.desktop.view.SearchAgendaViewWideTextEventView;
import com.prilelia.desktop.view.SearchAgendaViewWideTextTimeRightEventView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * The events from a year back to two years ahead whose title, location or description contain
 * every word of the search text, grouped by day. A day's date jumps to that day.
 */
public class SearchView extends DefaultCalendarView {

    /**
     * Together with DAYS_SEARCHED: the window starts 365 days before the start of today and spans
     * 1095 days, so it ends 730 days after today.
     */
    static final int DAYS_BACK = 365;

    static final int DAYS_SEARCHED = 3 * 365;

    private final String searchText;

    private final ViewContext context;

    private final Label summary = new Label();

    private final VBox results = new VBox(2);

    private final ScrollPane scrollPane = new ScrollPane(results);

    /**
     * The date header of each day with results, in date order.
     */
    private final Map<Date, Node> dayHeaders = new LinkedHashMap<>();

    private List<SimpleEvent> foundEvents = new ArrayList<>();

    public SearchView(String searchText, ViewContext context) {
        super(context.bundle, context.settings);
        // A null text becomes empty, which search() treats as finding nothing.
        this.searchText = searchText == null ? "" : searchText.trim();
        this.context = context;
        this.calendarActionsManager = context.actionsManager;
        getStyleClass().add("search-view");

        summary.getStyleClass().add("search-summary");
        scrollPane.setFitToWidth(true);
        results.setFillWidth(true);
        VBox box = new VBox(5, summary, scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        AnchorPane.setTopAnchor(box, 5.0);
        AnchorPane.setRightAnchor(box, 5.0);
        AnchorPane.setBottomAnchor(box, 0.0);
        AnchorPane.setLeftAnchor(box, 5.0);
        getChildren().add(box);

        // Runs last, after calendarActionsManager is set, because the date links built by
        // showResults() call it.
        search();
    }

    @Override
    public String getXMLFilename() {
        return null;
    }

    /**
     * True when every word of the text is part of the event's title, location or description,
     * ignoring case.
     */
    static boolean matches(SimpleEvent event, String text) {
        // The fields are joined with line breaks, and the search words are split on whitespace, so
        // no word can match across the end of one field and the start of the next. Example: the
        // text "Team lunch" matches the title "Lunch" with the location "Team room", since both
        // lower-cased words occur.
        String haystack = (nonNull(event.getTitle()) + "\n" + nonNull(event.getLocation()) + "\n" + nonNull(event.getComment()))
                .toLowerCase(Locale.ROOT);
        for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        // A leading space makes split yield an empty first word, which is skipped. Text made only
        // of whitespace passes the loop without a test, so this line makes it match nothing.
        return !text.trim().isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void search() {
        List<SimpleEvent> found = new ArrayList<>();
        if (!searchText.isEmpty()) {
            Date from = calendarData.addDays(-DAYS_BACK, calendarData.getDayStart(new Date()));
            for (SimpleEvent event : calendarData.getEvents(from, calendarData.addDays(DAYS_SEARCHED, from))) {
                // An event equal to one already found is added once, however often getEvents
                // returns it.
                if (matches(event, searchText) && !found.contains(event)) {
                    found.add(event);
                }
            }
        }
        // Sorting by start is what keeps the day headers of showResults() in date order, since
        // they are added in event order.
        found.sort(Comparator.comparing(SimpleEvent::getStartTime));
        foundEvents = found;
        showResults();
    }

    private void showResults() {
        summary.setText(foundEvents.size() + " " + resourceBundle.getString("searchresults") + ": " + searchText);
        results.getChildren().clear();
        dayHeaders.clear();
        Font font = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
        int style = PropertyUtils.getIntegerProperty("agendastyle", 3);
        for (SimpleEvent event : foundEvents) {
            Date day = calendarData.getDayStart(event.getStartTime());
            // The events are sorted, so each day gets one header, placed before its first event.
            if (!dayHeaders.containsKey(day)) {
                Hyperlink header = new Hyperlink(calendarData.getDateFormat("EEEE, d MMMM yyyy", new ConvertTranslations()).format(day));
                header.getStyleClass().add("search-day");
                header.setOnAction(e -> calendarActionsManager.jumpToDate(day, true));
                dayHeaders.put(day, header);
                results.getChildren().add(header);
            }
            // Each row gets its day as the range from that day's start to the next day's start.
            Date nextDay = calendarData.addDays(1, day);
            Node row;
            // The agendastyle setting picks the row view: 3 is the default, and any value other
            // than 1, 3 or 4 gives the wide view.
            switch (style) {
                case 1:
                    row = new SearchAgendaViewWideTextTimeRightEventView(event, calendarActionsManager, day, nextDay, font, context);
                    break;
                case 3:
                    row = new SearchAgendaViewTextEventView(event, calendarActionsManager, day, nextDay, font, context);
                    break;
                case 4:
                    row = new SearchAgendaViewAgendaViewTextEventViewWhite(event, calendarActionsManager, day, nextDay, font, context);
                    break;
                default:
                    row = new SearchAgendaViewWideTextEventView(event, calendarActionsManager, day, nextDay, font, context, true);
                    break;
            }
            results.getChildren().add(row);
        }
    }

    public List<SimpleEvent> getFoundEvents() {
        return foundEvents;
    }

    /**
     * Scrolls to the first day with results on or after the date.
     */
    public void onJumpToClicked(Date date) {
        for (Map.Entry<Date, Node> header : dayHeaders.entrySet()) {
            // The entries are in date order, so the first one not before the day of the date is
            // the target.
            if (!header.getKey().before(calendarData.getDayStart(date))) {
                // CSS and layout are forced so that heights and layoutY are current even right
                // after a rebuild.
                results.applyCss();
                results.layout();
                double range = results.getHeight() - scrollPane.getViewportBounds().getHeight();
                // vvalue runs from 0 to 1 over the scrollable range, which is the content height
                // minus the viewport height. Example: content 1000, viewport 400 and a header at y
                // 300 give 300 / 600 = 0.5, which brings the header to the top; content that fits
                // gives 0.
                scrollPane.setVvalue(range <= 0 ? 0 : Math.min(1, header.getValue().getLayoutY() / range));
                return;
            }
        }
        // With no results on or after the day, the list is scrolled to its end.
        scrollPane.setVvalue(1);
    }

    public void onTodayClicked() {
        onJumpToClicked(calendarData.getToday());
    }

    @Override
    public void reloadData(CalendarItem2... changedItems) {
        // changedItems are ignored; any change reruns the whole search.
        search();
    }

    @Override
    public List<Date> getVisibleDays() {
        // Only the days that have results, in date order, not the days visible in the scroll area.
        return new ArrayList<>(dayHeaders.keySet());
    }
}
