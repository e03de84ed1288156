/*
 * Keeps application settings as name/value text rows in the database, behind an in-memory cache
 * that is filled on first use, and offers typed readers and writers on top of them. The types
 * include ints, booleans stored as "1"/"0", semicolon-joined arrays and sets, colon-separated
 * times and fonts, and enums stored by ordinal. Every read goes through ensureCacheLoaded. Every
 * write goes through setProperty, which updates the database and the cache, queues writes while
 * the database is closed, and then calls the redraw listeners registered for that key. The
 * create...Property factories return JavaFX properties whose listeners write back through the
 * setters and which register themselves as key listeners. The bind... methods restore a control or
 * window from a setting, keep restored windows inside the primary screen, and attach listeners
 * that save each later change.
 */
package com.prilelia.desktop.persistency;

import app.color.ColorUtils;
import com.prilelia.common.exchange.MultiValueMap;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.DbProperty;
import com.prilelia.desktop.network.calengooserver.LicenseServerManager;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.view.SplitPaneDividerPersister;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SplitPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.StageWindow;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class PropertyUtils {

    /**
     * Name-to-value cache of the stored settings; a missing key means no row exists. It is a
     * synchronized map, and the compound steps in setProperty and clearCache also lock on it.
     */
    private static final Map<String, String> propertyCache
            = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Set once ensureCacheLoaded has read the table, and reset by clearCache so the next read
     * reloads. It stays false when loading fails, so each later read tries again.
     */
    private static boolean cacheLoaded = false;

    public static int largeIconSize = 72;
    public static int smallIconSize = 48;
    public static String anonUidKey = "anonuid";
    /**
     * TIMEZONE below copies this field during class initialisation, so reassigning this public
     * field later does not change TIMEZONE.
     */
    public static String dbTimeZoneKey = "dbtimezone";
    /**
     * ARGB colour ints computed once at class load; several getters below rebuild the same values
     * on each call rather than reading these fields.
     */
    public static final int lightGrayColor = ColorUtils.rgb(224, 224, 224);
    public static final int lightBlueColor = ColorUtils.rgb(176, 176, 255);
    public static final int googleBlueColor = ColorUtils.parseHexColor("#4285f4");
    public static final int blueColor = ColorUtils.rgb(81, 154, 246);
    public static final int paleYellowColor = ColorUtils.rgb(255, 255, 204);
    public static final int redColor = ColorUtils.rgb(200, 0, 0);
    /**
     * Ordinals of enums declared elsewhere, exposed as plain ints for callers that store or
     * compare them as numbers.
     */
    @SuppressWarnings("WeakerAccess") public static final int editReorderViewType = TaskUtils.ViewType.EDIT_REORDER.ordinal();
    public static final int darkGrayColor = ColorUtils.rgb(51, 51, 51);
    public static final int licenseUnknownState = LicenseServerManager.LicenseState.LICENSE_UNKNOWN.ordinal();
    /**
     * Writes made while the database is closed, kept in call order until a later setProperty finds
     * the database open.
     */
    private static List<PendingProperty> pendingWrites = new ArrayList<>();
    /**
     * Held weakly, so registering a listener does not keep it reachable; notifyRedrawListeners
     * drops the entries that have been collected.
     */
    private static List<WeakReference<Redrawable>> redrawListeners = new ArrayList<>();
    /**
     * Per-key listeners, one weak reference per registered name; setProperty calls the ones stored
     * under the key it writes.
     */
    private static MultiValueMap<String, WeakReference<Redrawable>> redrawListenersByKey = new MultiValueMap<>();

    public static int getPaleYellowColor() {
        return ColorUtils.rgb(255, 255, 204);
    }

    public static int getLightGrayColor() {
        return ColorUtils.rgb(224, 224, 224);
    }

    /**
     * Colours here are packed ARGB ints: 0xffffffff is opaque white and 0xff000000 below is opaque
     * black.
     */
    public static int getWhiteColor() {
        return 0xffffffff;
    }

    public static SplitPaneDividerPersister createSplitPaneHeader(SplitPane splitPane, String splitTextId, double dividerPos) {
        return createSplitPaneHeader(splitPane, splitTextId, dividerPos, false);
    }

    /**
     * The last constructor argument is true only for the split id "daysplitheader"; every other id
     * passes false.
     */
    public static SplitPaneDividerPersister createSplitPaneHeader(SplitPane splitPane, String splitTextId, double dividerPos, boolean vertical) {
        return new SplitPaneDividerPersister(splitPane, splitTextId, dividerPos, vertical, "daysplitheader".equals(splitTextId));
    }

    /**
     * The setting holds a file path. When it is unset the path is empty, that file does not exist,
     * and nothing plays. Media and player are created inside runOnFxThread.
     */
    public static void playSound(String filenamePropertyKey)
    {
        File fileToPlay = new File(getPropertyOrDefault(filenamePropertyKey, ""));
        if (fileToPlay.exists()) {
            DialogUtils.runOnFxThread(() -> {
            	Media media = new Media(fileToPlay.toURI().toString());
            	MediaPlayer mediaPlayer = new MediaPlayer(media);
            	mediaPlayer.play();
            });
        }
    }

    /**
     * Fills the list from "customColors", a semicolon-joined list of int colours, before the
     * listener is attached, so the initial fill is not written back. After that, any change to the
     * list rewrites the whole stored list.
     */
    public static void bindCustomColors(final ObservableList<Color> colors) {
        int[] colorsFromProperty = PropertyUtils.getIntArrayProperty("customColors", "", 0);
        for (int customColor : colorsFromProperty) {
            colors.add(DialogUtils.toColor(customColor));
        }

        colors.addListener((ListChangeListener<Color>) c -> {
            StringBuilder builder = new StringBuilder();
            for (Color color : colors) {
                if (builder.length() > 0) {
                    builder.append(";");
                }
                builder.append(DialogUtils.colorToInt(color));
            }
            PropertyUtils.setProperty("customColors", builder.toString());
        });
    }

    /**
     * Restores the selection from the stored int id, which is -1 when nothing is stored. If
     * converter.labelById returns null, defaultValue is selected. The selection is made before the
     * listener is attached, so restoring does not write back. Later selections store
     * converter.idOf of the new item.
     */
    public static <T> void bindComboBox(@NotNull final ComboBox<T> comboBox,
            @NotNull final String propertyName,
            @Nullable T defaultValue,
            final IndexedConverter converter) {
        int index = PropertyUtils.getIntegerProperty(propertyName, -1);

        @SuppressWarnings("unchecked")
        T t = (T) converter.labelById(index);
        if (t == null) {
            t = defaultValue;
        }

        comboBox.getSelectionModel().select(t);
        comboBox.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) ->
                        PropertyUtils.setIntProperty(propertyName, converter.idOf(newValue)));
    }

    /**
     * The listener stores the negated value when inverted; for example, an inverted property set
     * to true writes "0". The property's redrawable is registered under the same name, so a
     * setProperty on that key from elsewhere calls it.
     */
    public static BooleanProperty createBooleanProperty(String name, boolean defaultValue, boolean inverted) {
        PersistentBooleanProperty result = new PersistentBooleanProperty(name, defaultValue, inverted);
        result.addListener((observable, oldValue, newValue) ->
                PropertyUtils.setBooleanValue(name, inverted ? !newValue : newValue));
        PersistentBooleanProperty booleanProperty = result;
        registerRedrawListener(result.redrawable, name);
        return result;
    }

    /**
     * Stores trueValue or falseValue instead of "1"/"0". For example, with trueValue 2 and
     * falseValue 0, setting the property true writes "2" and setting it false writes "0".
     */
    public static BooleanProperty createIntBackedBooleanProperty(String name, int trueValue, int falseValue) {
        IntBackedBooleanProperty result = new IntBackedBooleanProperty(name, trueValue, falseValue);
        result.addListener((observable, oldValue, newValue) ->
                PropertyUtils.setIntProperty(name, newValue ? trueValue : falseValue));
        IntBackedBooleanProperty intBackedBooleanProperty = result;
        registerRedrawListener(result.redrawable, name);
        return result;
    }

    /**
     * Each change is written as decimal text through setIntProperty; like the other factories,
     * this one registers its redrawable under name.
     */
    public static IntegerProperty createIntegerProperty(String name, int defaultValue) {
        PersistentIntegerProperty result = new PersistentIntegerProperty(name, defaultValue);
        result.addListener((observable, oldValue, newValue) ->
                PropertyUtils.setIntProperty(name, newValue.intValue()));
        PersistentIntegerProperty integerProperty = result;
        registerRedrawListener(result.redrawable, name);
        return result;
    }

    /**
     * Writes size:0:style:family, with the size truncated to an int (a 12.5 size is stored as 12)
     * and the style as Font.getStyle returns it. getFontProperty reads this layout back.
     */
    public static ObjectProperty<Font> createFontProperty(String name, String defaultValue) {
        PersistentFontProperty result = new PersistentFontProperty(name, defaultValue);
        result.addListener((observable, oldValue, newValue) ->
                PropertyUtils.setProperty(name, (int) newValue.getSize() + ":0:" + newValue.getStyle() + ":" + newValue.getFamily()));
        PersistentFontProperty fontProperty = result;
        registerRedrawListener(result.redrawable, name);
        return result;
    }

    /**
     * Stored as the int that DialogUtils.colorToInt returns, the form that getIntColorProperty and
     * createColorProperty read.
     */
    public static ObjectProperty<Color> createColorProperty(final String name, int defaultValue) {
        PersistentColorProperty result = new PersistentColorProperty(name, defaultValue);
        result.addListener((observable, oldValue, newValue) ->
                PropertyUtils.setIntProperty(name, DialogUtils.colorToInt(newValue)));
        PersistentColorProperty colorProperty = result;
        registerRedrawListener(result.redrawable, name);
        return result;
    }

    /**
     * Stored by ordinal, so reordering or inserting constants in the enum changes which constant
     * an existing stored number selects.
     */
    public static <T extends Enum> ObjectProperty<T> createEnumProperty(final T[] values, final String name, int defaultValue) {
        PersistentEnumProperty<T> result = new PersistentEnumProperty<>(values, name, defaultValue);
        result.addListener((observable, oldValue, newValue) ->
                PropertyUtils.setIntProperty(name, newValue.ordinal()));
        PersistentEnumProperty<T> enumProperty = result;
        registerRedrawListener(result.redrawable, name);
        return result;
    }

    /**
     * Unlike the three-argument overload, this one attaches no write-back listener here; it only
     * registers the redrawable under name.
     */
    public static Property<Boolean> createBooleanProperty(final String name) {
        PersistentBooleanValue booleanProperty = new PersistentBooleanValue(name);
        PersistentBooleanValue booleanValue = booleanProperty;
        registerRedrawListener(booleanProperty.redrawable, name);
        return booleanProperty;
    }

    public static int getBlackColor() {
        return 0xff000000;
    }

    public static int getDefaultTextColor() {
        return getBlackColor();
    }

    public static int getLightGrayBorderColor() {
        return ColorUtils.rgb(195, 195, 195);
    }

    public static int getYellowGrayColor() {
        return ColorUtils.rgb(195, 195, 152);
    }

    /**
     * The default for "agendaeventcolorfor" comes from the boolean "agendabgcolorevents", which is
     * true by default and then gives BACKGROUND. With coloured backgrounds the text is white,
     * otherwise black.
     */
    public static int getAgendaEventColor() {
        return PropertyUtils.getEnumProperty(EventColorFor.values(), "agendaeventcolorfor", getEventColorForSetting())
                == EventColorFor.BACKGROUND ? getWhiteColor() : getBlackColor();
    }

    public static int getAgendaEventColorAlt() {
        return PropertyUtils.getEnumProperty(EventColorFor.values(), "agendaeventcolorfor", getEventColorForSetting())
                == EventColorFor.BACKGROUND ? getWhiteColor() : getBlackColor();
    }

    /**
     * Only agenda styles 1, 3 and 4 count. With nothing stored, the default 3 makes this true.
     */
    public static boolean isAgendaStyleWithColoredEvents() {
        Integer agendaStyle = PropertyUtils.getIntegerProperty("agendastyle", 3);
        if ((agendaStyle == 1) || (agendaStyle == 3) || (agendaStyle == 4)) {
            return true;
        }
        return false;
    }

    /**
     * Maps the boolean setting to an EventColorFor ordinal: true gives BACKGROUND and false gives
     * TITLE.
     */
    private static int getEventColorForSetting() {
        return PropertyUtils.getBooleanProperty("agendabgcolorevents", true) ? EventColorFor.BACKGROUND.ordinal() : EventColorFor.TITLE.ordinal();
    }

    /**
     * Parses the stored id set and drops each id whose account is missing or hidden. An empty
     * setting parses to the immutable empty set, so the loop has nothing to remove. Any other
     * setting yields a fresh HashSet.
     */
    public static Set<Integer> getYearViewCalendarIds(CalendarData calendarData) {
        Set<Integer> result = readIntegerSet("yearviewshowcalendars", "");
        for (Iterator<Integer> it = result.iterator(); it.hasNext();) {
            int id = it.next();
            Account a = calendarData.getAccount(calendarData.getCalendar(id));
            if ((a == null) || (a.isVisible() == false)) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * True for any country other than "US", including an empty country code.
     */
    public static boolean isNonUsLocale() {
        String cc = Locale.getDefault().getCountry();
        if (StringUtils.equals(cc, "US") == false) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when no row exists. If the first load fails with a NullPointerException, the
     * cache stays empty and this returns null.
     */
    public static String getProperty(String name) {
        ensureCacheLoaded();
        return propertyCache.get(name);
    }

    /**
     * Tries the week-specific key first; for example, weekId 3 and name "zoom" try "zoom_w3" and
     * then fall back to plain "zoom".
     */
    private static String getPropertyWithFallback(Integer weekId, String name) {
        ensureCacheLoaded();

        String value = null;
        if (weekId != null) {
            value = propertyCache.get(buildWeekKey(weekId, name));
        }
        if (value == null) {
            value = propertyCache.get(name);
        }
        return value;
    }

    private static String buildWeekKey(Integer weekId, String name) {
        if (weekId != null) {
            return name + "_w" + weekId;
        }
        return name;
    }

    private static void ensureCacheLoaded() {
        // Check, whether we have already loaded the cache.
        if (cacheLoaded == false) {
            try {
                // Reads every row in one query. The first row seen for a name wins, and later rows
                // with the same name are deleted from the database, so one value per name remains.
                List<DbProperty> allkeys = DatabaseAccess.getInstance().findAll(DbProperty.class);

                // Fill the cache.
                Set<String> duplicated = new HashSet<>();
                for (DbProperty dbProperty : allkeys) {
                    if (duplicated.contains(dbProperty.getName())) {
                        // Duplicate
                        DatabaseAccess.getInstance().delete(dbProperty);
                    } else {
                        duplicated.add(dbProperty.getName());
                        propertyCache.put(dbProperty.getName(), dbProperty.getValue());
                    }
                }
                // The flag is set before StageWindow.loadSettings runs, so a setting read from
                // there finds the cache loaded and does not start a second load.
                cacheLoaded = true;

                StageWindow.loadSettings();
            } catch (NullPointerException e) {
                // A NullPointerException here is taken to mean the database is not open.
                // cacheLoaded stays false, so the next access retries the whole load.
                e.printStackTrace();
                e.printStackTrace();
                StageWindow.printAndLog("initCache database not open");
            }
        }
    }

    /**
     * Builds the one-parameter list for the "name=?" delete in setProperty.
     */
    private static List<Object> wrapInList(String keyTabParts) {
        List<Object> keyTabPartsObjects = new ArrayList<>();
        keyTabPartsObjects.add(keyTabParts);
        return keyTabPartsObjects;
    }

    /**
     * With a week id the value goes to name_w<weekId>, which getPropertyWithFallback prefers over
     * the plain name.
     */
    private static void setWeekProperty(Integer weekId, String name, String value) {
        if (weekId != null) {
            setProperty(buildWeekKey(weekId, name), value);
        } else {
            setProperty(name, value);
        }
    }

    /**
     * Persists a value and refreshes the cache. A null value deletes the key. The name must not be
     * null. While the database is not open, writes are queued and replayed in order by the
     * first call that finds the database open.
     */
    public static void setProperty(String name, String value) {
        // If the database is not open yet, store the writes in a list.
        assert name != null;
        // The queue is copied and cleared before the replay. Each recursive setProperty call
        // therefore sees an empty queue and does not start a second replay over the same entries.
        if (pendingWrites.size() > 0 && DatabaseAccess.getInstance().isOpen()) {
            // Write the previously stored properties.
            ArrayList<PendingProperty> copy = new ArrayList<>();
            copy.addAll(pendingWrites);
            pendingWrites.clear();
            for (PendingProperty pp : copy) {
                setProperty(pp.property.getName(), pp.property.getValue());
            }
        }
        if (DatabaseAccess.getInstance().isOpen()) {
            if (value != null) {
                // Store the value.
                // Was there a value stored before?
                String prevValue = getProperty(name);
                // An unchanged value causes no database write, but the listeners and loadSettings
                // at the end still run.
                if (StringUtils.equals(value, prevValue) == false) {
                    DbProperty key = new DbProperty();
                    key.setName(name);
                    key.setValue(value);

                    // A null prevValue means no row exists, so a new row is saved; otherwise the
                    // existing row is updated by name.
                    if (prevValue == null) {
                        // Insert the value.
                        DatabaseAccess.getInstance().save(key);
                    } else {
                        // Update the value.
                        DatabaseAccess.getInstance().executeUpdate("UPDATE DbProperty SET value=? WHERE name=?", Utils.listOf(value, name));
                    }

                    // ensureCacheLoaded runs inside the lock, so a cache cleared since the lookup
                    // above is reloaded before this entry is put. Without it, the cache could hold
                    // only this one key.
                    synchronized (propertyCache) {
                        ensureCacheLoaded();
                        propertyCache.put(name, value);
                    }
                }
            } else {
                // Remove the value.
                String prevValue = getProperty(name);
                // An absent key is neither removed from the cache nor deleted in the database.
                if (prevValue != null) {
                    // Only now we have to remove the value.
                    synchronized (propertyCache) {
                        ensureCacheLoaded();
                        propertyCache.remove(name);
                    }
                    DatabaseAccess.getInstance().deleteWhere("name=?", DbProperty.class, wrapInList(name));
                }
            }
        } else {
            // store the property temporarily.
            pendingWrites.add(new PendingProperty(new DbProperty(name, value)));
        }
        // Key listeners and StageWindow.loadSettings run on every call, including unchanged values
        // and writes that were only queued. A queued value is not in the cache yet, so getProperty
        // keeps returning the old value until the replay.
        redrawKeyListeners(name);

        StageWindow.loadSettings();
    }

    /**
     * The default is text and is parsed too, so it must be numeric; stored non-numeric text throws
     * NumberFormatException.
     */
    public static double getDoubleProperty(String name, String defaultValue) {
        String value = PropertyUtils.getPropertyOrDefault(name, defaultValue);
        return Double.parseDouble(value);
    }

    public static double getDoubleProperty(String name, double defaultValue) {
        String value = PropertyUtils.getProperty(name);
        return value != null ? Double.parseDouble(value) : defaultValue;
    }

    /**
     * Only the exact text "1" reads as true; any other stored text, such as "true", reads as
     * false.
     */
    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String result = getPropertyOrDefault(name, defaultValue ? "1" : "0");
        return result.equals("1");
    }

    public static void setBooleanProperty(String name, boolean value) {
        setProperty(name, value ? "1" : "0");
    }

    /**
     * Used by most typed readers. A stored empty string is returned as it is, not replaced by the
     * default.
     */
    public static String getPropertyOrDefault(String name, String defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    private static String getWeekPropertyOrDefault(Integer weekId, String name, String defaultValue) {
        String value = getPropertyWithFallback(weekId, name);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public static void setIntProperty(String name, int value) {
        setProperty(name, Integer.toString(value));
    }

    public static void setDoubleProperty(String name, double value) {
        setProperty(name, Double.toString(value));
    }

    public static void setBooleanValue(String name, boolean value) {
        setProperty(name, value ? "1" : "0");
    }

    public static void setLongProperty(String name, long value) {
        setProperty(name, Long.toString(value));
    }

    public static Integer getIntegerProperty(Integer weekId, String name, Integer defaultValue) {
        String value = getPropertyWithFallback(null, name);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * Decimal text is truncated, so "2.7" gives 2. Text that is not a number at all still throws
     * NumberFormatException from parseDouble.
     */
    public static Integer getIntegerProperty(String name, Integer defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // The value may have been stored as a decimal number.
            return (int) Double.parseDouble(value);
        }
    }

    /**
     * The blue channel is taken directly from the low byte, while red and green come through
     * ColorUtils. Only the alpha byte is replaced.
     */
    public static int getIntColorProperty(String name, int defaultValue) {
        // Force a fully opaque alpha channel.
        int result = getIntegerProperty(name, defaultValue);
        return ColorUtils.argb(255, ColorUtils.red(result), ColorUtils.green(result), result & 0xff);
    }

    /**
     * Non-numeric stored text throws NumberFormatException; unlike getIntegerProperty, there is no
     * decimal fallback.
     */
    public static long getLongProperty(String name, long defaultValue) {
        String stringValue = PropertyUtils.getProperty(name);
        if (stringValue == null) {
            return defaultValue;
        }
        return Long.parseLong(stringValue);
    }

    /**
     * The next read reloads every row from the database; queued pending writes are left untouched.
     */
    public static void clearCache() {
        synchronized (propertyCache) {
            propertyCache.clear();
            cacheLoaded = false;
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to an index where Monday is 0: Monday (2) becomes 0, Saturday (7)
     * becomes 5, and Sunday (1) becomes -1, which is set to 6. The setting is a seven-character
     * mask in that order, so the default "0000011" marks Saturday and Sunday. A shorter stored
     * string makes charAt throw for the later days.
     */
    public static boolean isWeekendDay(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        day -= 2;
        if (day < 0) {
            day = 6;
        }
        String property = PropertyUtils.getPropertyOrDefault("generalweekenddays", "0000011");
        char dayChar = property.charAt(day);
        if (dayChar == '1') {
            return true;
        }
        return false;
    }

    /**
     * Entries are written in the set's iteration order, so {3, 7} may be stored as "3;7" or "7;3".
     * An empty set stores "" rather than removing the key.
     */
    public static void setIntegerSetProperty(String name, Set<Integer> value) {
        Integer[] array = new Integer[value.size()];
        value.toArray(array);
        PropertyUtils.setIntegerSetProperty(null, name, array);
    }

    private static void setIntegerSetProperty(Integer weekId, String name, Integer... array) {
        StringBuilder builder = new StringBuilder();
        for (int i : array) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(i);
        }
        setWeekProperty(weekId, name, builder.toString());
    }

    /**
     * The setting holds epoch milliseconds as written by setDateProperty; non-numeric text throws
     * NumberFormatException.
     */
    public static Date getDateProperty(final String name, Date defaultValue) {
        String value = PropertyUtils.getProperty(name);
        Long longValue = value != null ? Long.parseLong(value) : null;
        if (longValue == null) {
            return defaultValue;
        } else {
            return new Date(longValue);
        }
    }

    public static void setDateProperty(String reminderLastCall, Date dateLastCall) {
        PropertyUtils.setLongProperty(reminderLastCall, dateLastCall.getTime());
    }

    /**
     * Blank or null commands are ignored. Otherwise the trimmed command runs on a new thread per
     * call, and the caller returns as soon as the thread is started.
     */
    public static void startBackgroundTask(int resourceString, String command) {
        if (StringUtils.isBlank(command) == false) {
            final String trimmed = command.trim();
            Thread t = new Thread(new BackgroundTask(resourceString, trimmed));
            t.start();
        }
    }

    public static boolean hasProperty(String name) {
        String prop = PropertyUtils.getProperty(name);
        return prop != null;
    }

    /**
     * Any out-of-range position, including an out-of-range default, falls back to values[0], not
     * to the default; for example, with three values and 5 stored, values[0] is returned.
     * Unparseable text is logged and the default position is used.
     */
    public static <T> T getEnumProperty(T[] values, String name, int defaultValue) {
        int position = defaultValue;
        try {
            position = PropertyUtils.getIntegerProperty(name, defaultValue);
        } catch (NumberFormatException e) {
            Logger.getGlobal().warning("getEnumIntegerProperty: " + e.getLocalizedMessage());
        }
        if ((position < 0) || (position >= values.length)) {
            position = 0;
        }
        return values[position];
    }

    public static void removeProperty(String name) {
        PropertyUtils.setProperty(name, null);
    }

    /**
     * Splits at the first colon, so "9:30" gives hour 9 and minute 30. Stored text without a colon
     * is replaced by the default. If the default has no colon either, the result is null.
     */
    public static TimeOfDay getTimeOfDayProperty(String property, String defaultValue) {
        TimeOfDay result = null;
        String source = PropertyUtils.getPropertyOrDefault(property, defaultValue);
        int colon = source.indexOf(':');
        if (colon == -1) {
            // fall back to the default value.
            source = defaultValue;
            colon = defaultValue.indexOf(':');
        }
        if (colon >= 0) {
            result = new TimeOfDay(
                    parseIntRange(source, 0, colon),
                    parseIntRange(source, colon + 1, source.length()));
        }
        return result;
    }

    /**
     * Needs a default that contains a colon, because otherwise getTimeOfDayProperty can return
     * null. LocalTime.of also rejects hours above 23 and minutes above 59.
     */
    public static LocalTime getLocalTimeProperty(String property, String defaultValue) {
        TimeOfDay timeOfDay = getTimeOfDayProperty(property, defaultValue);
        return LocalTime.of(timeOfDay.hour, timeOfDay.minute);
    }

    /**
     * Accumulates digits with no sign handling or validation; for example, "0930" over 0..4 gives
     * 930. An empty range gives 0, so ":15" reads as hour 0.
     */
    private static int parseIntRange(String source, int begin, int end) {
        int result = 0;
        for (int i = begin; i < end; ++i) {
            result *= 10;
            result += source.charAt(i) - '0';
        }
        return result;
    }

    /**
     * Minutes are not zero-padded: 9:05 is stored as "9:5", and getTimeOfDayProperty reads that
     * back as minute 5.
     */
    public static void setTimeOfDayProperty(String property, TimeOfDay time) {
        String value = time.hour + ":" + time.minute;
        PropertyUtils.setProperty(property, value);
    }

    /**
     * Splits the semicolon-joined text and pads with zeros to at least minCount entries; for
     * example, "800;600" with minCount 5 gives [800, 600, 0, 0, 0]. An empty value gives minCount
     * zeros. Entries beyond minCount are kept.
     */
    public static int[] getIntArrayProperty(String name, String defaultValue, int minCount) {
        return getIntArrayProperty(null, name, defaultValue, minCount);
    }

    private static int[] getIntArrayProperty(Integer weekId, String name, String defaultValue, int minCount) {
        String value = getWeekPropertyOrDefault(null, name, defaultValue);
        int[] result = null;
        if (!StringUtils.isEmpty(value)) {
            String[] source = value.split(";");
            result = new int[Math.max(minCount, source.length)];
            int index = 0;
            for (String string : source) {
                result[index++] = Integer.parseInt(string);
            }
        } else {
            result = new int[minCount];
        }
        return result;
    }

    public static Set<Integer> getIntegerSetProperty(String name, String defaultValue) {
        return readIntegerSet(name, defaultValue);
    }

    private static Set<Integer> readIntegerSet(String name, String defaultValue) {
        String text = getPropertyOrDefault(name, defaultValue);
        Set<Integer> result = parseIntegerSet(text);
        return result;
    }

    /**
     * Empty or null text yields the immutable Collections.emptySet(); anything else yields a new
     * mutable HashSet, with duplicate entries collapsed. A non-numeric entry throws
     * NumberFormatException.
     */
    public static Set<Integer> parseIntegerSet(String text) {
        Set<Integer> result = null;
        if (!StringUtils.isEmpty(text)) {
            String[] source = text.split(";");
            result = new HashSet<>(source.length);
            for (String string : source) {
                result.add(Integer.parseInt(string));
            }
        } else {
            result = Collections.emptySet();
        }
        return result;
    }

    public static void setIntArrayProperty(String name, int[] array) {
        StringBuilder builder = new StringBuilder();
        for (int i : array) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(i);
        }
        setWeekProperty(null, name, builder.toString());
    }

    /**
     * Returns a mutable HashSet in both branches, empty when the text is empty; duplicate entries
     * collapse.
     */
    public static Set<String> getStringSetProperty(String name, String defaultValue) {
        String text = PropertyUtils.getPropertyOrDefault(name, defaultValue);
        Set<String> result = new HashSet<>();
        if (!StringUtils.isEmpty(text)) {
            String[] values = text.split(";");
            result = new HashSet<>(values.length);
            for (String value : values) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Works like getStringSetProperty, but each entry first passes through
     * MailUtils.INSTANCE.removeAtSignSections, so entries that become equal after that step
     * collapse into one.
     */
    public static Set<String> getDecodedStringSetProperty(String name, String defaultValue) {
        String text = PropertyUtils.getPropertyOrDefault(name, defaultValue);
        Set<String> result = new HashSet<>();
        if (!StringUtils.isEmpty(text)) {
            String[] values = text.split(";");
            result = new HashSet<>(values.length);
            for (String value : values) {
                value = MailUtils.INSTANCE.removeAtSignSections(value);
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Keeps order and duplicates, and returns a mutable list, which addToHistory edits in place.
     */
    public static List<String> getStringListProperty(String name, String defaultValue) {
        String text = PropertyUtils.getPropertyOrDefault(name, defaultValue);
        List<String> result = new ArrayList<>();
        if (!StringUtils.isEmpty(text)) {
            String[] values = text.split(";");
            result = new ArrayList<>(values.length);
            for (String value : values) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Entries must not contain ';', because the readers split on it and would return such an entry
     * as several.
     */
    public static void setStringCollectionProperty(String name, Collection<String> value) {
        StringBuilder builder = new StringBuilder();
        for (String string : value) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(string);
        }
        setProperty(name, builder.toString());
    }

    /**
     * Joins with commas and stores nothing; for example, ["a", "b"] gives "a,b" and an empty list
     * gives "".
     */
    public static String joinWithComma(List<String> ids) {
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * The listener is held only weakly, so the caller must keep its own strong reference or the
     * listener may be collected and silently dropped.
     */
    public static void addRedrawListener(Redrawable redrawable) {
        redrawListeners.add(new WeakReference<>(redrawable));
    }

    /**
     * Calls each listener that is still reachable and removes collected ones in the same pass.
     */
    public static void notifyRedrawListeners() {
        for (Iterator<WeakReference<Redrawable>> itRedrawable = PropertyUtils.redrawListeners.iterator();
            itRedrawable.hasNext();) {
            WeakReference<Redrawable> redrawableWR = itRedrawable.next();
            Redrawable strongReference = redrawableWR.get();
            if (strongReference != null) {
                strongReference.redraw();
            } else {
                itRedrawable.remove();
            }
        }
    }

	/**
	 * Adds one weak reference per name, so a listener given two names is called for a write to
	 * either of them.
	 */
	public static void registerRedrawListener(Redrawable redrawable, String... propertyNames) {
		for (String property : propertyNames) {
			redrawListenersByKey.put(property, new WeakReference<>(redrawable));
		}
	}

	private static void redrawKeyListeners(String name) {

		List<WeakReference<Redrawable>> keyWatchers;
		if ((keyWatchers = redrawListenersByKey.get(name)) != null) {
			// Iterates a copy of the key's list, so a redraw() that registers more listeners for
			// the same key does not disturb the loop.
			for (Iterator<WeakReference<Redrawable>> itRedrawable = new ArrayList<>(keyWatchers).iterator();
					itRedrawable.hasNext();) {
				WeakReference<Redrawable> redrawableWR = itRedrawable.next();
				Redrawable strongReference = redrawableWR.get();
				if (strongReference != null) {
					strongReference.redraw();
				} else {
					itRedrawable.remove();
				}
			}
		}
	}

    /**
     * Uses the same layout as getFontProperty, size:ignored:style:family, but builds a FontSpec
     * from size, weight and family and drops the posture. With fewer than four stored tokens the
     * default is parsed instead. A default with fewer than four tokens gives a FontSpec built from
     * the size alone.
     */
    public static FontSpec getTextStyleProperty(String key, String defaultValue) {
        String styleString = PropertyUtils.getPropertyOrDefault(key, defaultValue);
        String[] styleTokens = styleString.split(":");
        if (styleTokens.length >= 4) {
            String[] propertyTokens = styleTokens[2].split(" ");
            if (propertyTokens.length >= 2) {
                return new FontSpec(Integer.parseInt(styleTokens[0]),
                        FontWeight.findByName(propertyTokens[0]), styleTokens[3]);
            }
            else
                return new FontSpec(Integer.parseInt(styleTokens[0]),
                        FontWeight.findByName(styleTokens[2]), styleTokens[3]);
        } else {
            String[] styleDefaultTokens = defaultValue.split(":");
            if (styleDefaultTokens.length >= 4)
                return new FontSpec(Integer.parseInt(styleDefaultTokens[0]),
                        FontWeight.findByName(styleDefaultTokens[2]), styleDefaultTokens[3]);
            else
                return new FontSpec(Integer.parseInt(styleDefaultTokens[0]));
        }
    }
    
    /**
     * Parses size:ignored:style:family; for example, "14:0:Bold Italic:Arial" gives Arial, bold,
     * italic, size 14. A one-word style is read as a weight only. Stored text with fewer than four
     * tokens falls back to the default, and the size token must be an integer or parseInt throws.
     */
    public static Font getFontProperty(String key, String defaultValue) {
        String styleString = PropertyUtils.getPropertyOrDefault(key, defaultValue);
        String[] styleTokens = styleString.split(":");
        if (styleTokens.length >= 4) {
            String[] propertyTokens = styleTokens[2].split(" ");
            if (propertyTokens.length >= 2) {
                return Font.font(styleTokens[3],
                        FontWeight.findByName(propertyTokens[0]), FontPosture.findByName(propertyTokens[1]),
                                Integer.parseInt(styleTokens[0]));
            }
            else
                return Font.font(styleTokens[3],
                    FontWeight.findByName(styleTokens[2]), Integer.parseInt(styleTokens[0]));
        } else {
            String[] styleDefaultTokens = defaultValue.split(":");
            if (styleDefaultTokens.length >= 4)
                return Font.font(styleDefaultTokens[3],
                        FontWeight.findByName(styleDefaultTokens[2]), Integer.parseInt(styleDefaultTokens[0]));
            else
                return new Font(Integer.parseInt(styleDefaultTokens[0]));
        }
    }

    /**
     * The codes are neither ordered nor contiguous, so a constant's ordinal differs from
     * getAndroidLanguageCode; for example, SPANISH has ordinal 8 but code 16.
     */
    public enum GeneralLanguage {
        DEFAULT(0),
        ENGLISH(1),
        GERMAN(2),
        FRENCH(3),
        ITALIAN(4),
        POLISH(6),
        RUSSIAN(7),
        PORTUGUESE_BRAZIL(17),
        SPANISH(16),
        JAPANESE(10),
        CHINESE_SIMPLIFIED(18);

        private int androidLanguageCode;

        private GeneralLanguage(int androidLanguageCode) {
            this.androidLanguageCode = androidLanguageCode;
        }

        public final int getAndroidLanguageCode() {
            return androidLanguageCode;
        }

    }

    /**
     * Width and height are read from a two-entry array, padded with zeros if fewer are stored.
     * Each listener rereads the array and replaces only its own entry, so a width change keeps the
     * stored height.
     */
    public static void bindStageSize(Stage stage, String widthHeightPropertyName, String defaultWidthHeight) {
        String key = widthHeightPropertyName;
        int[] dimensions = PropertyUtils.getIntArrayProperty(key, defaultWidthHeight, 2);
		stage.setWidth(dimensions[0]);
		stage.setHeight(dimensions[1]);
		stage.widthProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					int[] store = PropertyUtils.getIntArrayProperty(key, defaultWidthHeight, 2);
					store[0] = ((Number) newValue).intValue();
					PropertyUtils.setIntArrayProperty(key, store);
				});
		stage.heightProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					int[] store = PropertyUtils.getIntArrayProperty(key, defaultWidthHeight, 2);
					store[1] = ((Number) newValue).intValue();
					PropertyUtils.setIntArrayProperty(key, store);
				});
	}

    /**
     * @param stage the stage to bind and restore
     * @param windowBoundsPropertyName the property name (x,y,width,height,maximized)
     * @param defaultWidthHeight the default value
     */
    public static void bindStageBounds(Stage stage, String windowBoundsPropertyName, String defaultWidthHeight,
    		int assumedDefaultWidth, int assumedDefaultHeight, boolean defaultMaximized) {
    	String property = windowBoundsPropertyName;
    	// Entries are x, y, width, height and the maximized flag, padded with zeros to five.
    	int[] bounds = PropertyUtils.getIntArrayProperty(property, defaultWidthHeight, 5);

		// Make sure the size is at least 50x50
		bounds[2] = Math.max(50, bounds[2]);
		bounds[3] = Math.max(50, bounds[3]);
		// x and y both -1 mean no stored position, so the stage is centred in the primary screen's
		// visual bounds. For example, a visual width of 1920 from minX 0 and a stage width of 800
		// give x = 560.
		if (bounds[0] == -1 && bounds[1] == -1) {
			stage.setX((Screen.getPrimary().getVisualBounds().getWidth() - bounds[2]) / 2 + Screen.getPrimary().getVisualBounds().getMinX());
			stage.setY((Screen.getPrimary().getVisualBounds().getHeight() - bounds[3]) / 2 + Screen.getPrimary().getVisualBounds().getMinY());
		} else {
			stage.setX(bounds[0]);
			stage.setY(bounds[1]);
		}
		stage.setWidth(bounds[2]);
		stage.setHeight(bounds[3]);
		stage.setMaximized(bounds[4] != 0);

		// The actual stage values are read back after clamping and stored, so the setting matches
		// what is shown even when the stored position was off-screen or the -1 markers.
		keepStageOnScreen(stage);

		bounds[0] = (int) stage.getX();
		bounds[1] = (int) stage.getY();
		bounds[2] = (int) stage.getWidth();
		bounds[3] = (int) stage.getHeight();
		bounds[4] = stage.isMaximized() ? 1 : 0;
		PropertyUtils.setIntArrayProperty(property, bounds);

		// Each listener saves a single index through saveWindowBoundsValue and leaves the other
		// four stored entries as they are.
		stage.xProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> saveWindowBoundsValue(property, defaultWidthHeight, ((Number) newValue).intValue(), 0, 5));
		stage.yProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> saveWindowBoundsValue(property, defaultWidthHeight, ((Number) newValue).intValue(), 1, 5));
		stage.widthProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> saveWindowBoundsValue(property, defaultWidthHeight, ((Number) newValue).intValue(), 2, 5));
		stage.heightProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> saveWindowBoundsValue(property, defaultWidthHeight, ((Number) newValue).intValue(), 3, 5));
		stage.maximizedProperty()
				.addListener((observable, oldValue, newValue) -> saveWindowBoundsValue(property, defaultWidthHeight, newValue ? 1 : 0, 4, 5));
    }

    public static void bindFrameBounds(javax.swing.JFrame stage, String windowBoundsPropertyName, String defaultWidthHeight,
    		int assumedDefaultWidth, int assumedDefaultHeight, boolean defaultMaximized) {
    	String property = windowBoundsPropertyName;
    	int[] bounds = PropertyUtils.getIntArrayProperty(property, defaultWidthHeight, 5);

		// Make sure that the automatic size is at least 700x800px
		bounds[2] = Math.max(700, bounds[2]);
		bounds[3] = Math.max(800, bounds[3]);

		// Use different initialization when the bounds are "automatic".
		if (bounds[0] == -1 && bounds[1] == -1) {
			// Centres the frame on the primary screen the same way as bindStageBounds, with the
			// doubles cast to int for Swing.
			stage.setLocation((int) ((Screen.getPrimary().getVisualBounds().getWidth() - bounds[2]) / 2 + Screen.getPrimary().getVisualBounds().getMinX()),
					(int) ((Screen.getPrimary().getVisualBounds().getHeight() - bounds[3]) / 2 + Screen.getPrimary().getVisualBounds().getMinY()));
		} else {
			stage.setLocation(bounds[0], bounds[1]);
		}
		stage.setSize(bounds[2], bounds[3]);
		// A non-zero flag only adds MAXIMIZED_BOTH to the extended state; a zero flag leaves the
		// current state as it is.
		if (bounds[4] != 0) {
			stage.setExtendedState(stage.getExtendedState() | JFrame.MAXIMIZED_BOTH);
		}
		keepFrameOnScreen(stage);




		// As in bindStageBounds, the values are read back after keepFrameOnScreen and stored;
		// later moves and resizes are saved by WindowBoundsListener.
		bounds[0] = stage.getX();
		bounds[1] = stage.getY();
		bounds[2] = stage.getWidth();
		bounds[3] = stage.getHeight();
		bounds[4] = ((stage.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0) ? 1 : 0;
		PropertyUtils.setIntArrayProperty(property, bounds);

		stage.addComponentListener(new WindowBoundsListener(property, defaultWidthHeight, stage));

    }

	/**
	 * Rereads the whole array, changes one entry and writes it back, all under a lock on the
	 * class, so two listeners firing together do not overwrite each other's entry with a stale
	 * copy. The array is read padded to five entries.
	 */
	public static void saveWindowBoundsValue(String property, String defaultWidthHeight, int value, int index, int arraySize) {
		synchronized (PropertyUtils.class) {
			int[] array = PropertyUtils.getIntArrayProperty(property, defaultWidthHeight, 5);
			array[index] = value;
			PropertyUtils.setIntArrayProperty(property, array);
		}
	}

	/**
	 * Acts only when MailUtils.INSTANCE.isVisibleOnScreen reports the rectangle as not visible,
	 * and lets edges overhang by up to 10 pixels. The right and bottom checks run first, so a
	 * stage wider than the screen is first shifted left, then pinned to minX and shrunk to fit.
	 * Example: screen 0 to 1920, x 1800, width 400 gives 1800 + 400 - 10 = 2190 > 1920, so x
	 * becomes 1520.
	 */
	public static void keepStageOnScreen(Stage stage) {
		if (!MailUtils.INSTANCE.isVisibleOnScreen(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())) {
			if (stage.getX() + stage.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX())
				stage.setX(Screen.getPrimary().getVisualBounds().getMaxX() - stage.getWidth());
			if (stage.getY() + stage.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY())
				stage.setY(Screen.getPrimary().getVisualBounds().getMaxY() - stage.getHeight());
			if (stage.getX() + 10 < Screen.getPrimary().getVisualBounds().getMinX()) {
				stage.setX(Screen.getPrimary().getVisualBounds().getMinX());
				if (stage.getX() + stage.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX())
					stage.setWidth(Screen.getPrimary().getVisualBounds().getMaxX() - stage.getX());
			}
			if (stage.getY() + 10 < Screen.getPrimary().getVisualBounds().getMinY()) {
				stage.setY(Screen.getPrimary().getVisualBounds().getMinY());
				if (stage.getY() + stage.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY())
					stage.setHeight(Screen.getPrimary().getVisualBounds().getMaxY() - stage.getY());
			}
		}
	}
	
	/**
	 * Applies the same clamping as keepStageOnScreen to a Swing frame, casting the screen doubles
	 * to int for setLocation and setSize.
	 */
	private static void keepFrameOnScreen(JFrame stage) {
		if (!MailUtils.INSTANCE.isVisibleOnScreen(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())) {
			if (stage.getX() + stage.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX())
				stage.setLocation((int)(Screen.getPrimary().getVisualBounds().getMaxX() - stage.getWidth()), stage.getLocation().y);
			if (stage.getY() + stage.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY())
				stage.setLocation(stage.getLocation().x, (int)(Screen.getPrimary().getVisualBounds().getMaxY() - stage.getHeight()));
			if (stage.getX() + 10 < Screen.getPrimary().getVisualBounds().getMinX()) {
				stage.setLocation((int)Screen.getPrimary().getVisualBounds().getMinX(), stage.getLocation().y);
				if (stage.getX() + stage.getWidth() - 10 > Screen.getPrimary().getVisualBounds().getMaxX())
					stage.setSize((int)(Screen.getPrimary().getVisualBounds().getMaxX() - stage.getX()), stage.getHeight());
			}
			if (stage.getY() + 10 < Screen.getPrimary().getVisualBounds().getMinY()) {
				stage.setLocation(stage.getLocation().x, (int)Screen.getPrimary().getVisualBounds().getMinY());
				if (stage.getY() + stage.getHeight() - 10 > Screen.getPrimary().getVisualBounds().getMaxY())
					stage.setSize(stage.getWidth(), (int)(Screen.getPrimary().getVisualBounds().getMaxY() - stage.getY()));
			}
		}
	}
	
	/**
	 * Applies the same clamping in place to an x, y, width, height array, without a window.
	 */
	public static void keepBoundsOnScreen(int[] bounds) {
		if (!MailUtils.INSTANCE.isVisibleOnScreen(bounds[0], bounds[1], bounds[2], bounds[3])) {
			if (bounds[0] + bounds[2] - 10 > Screen.getPrimary().getVisualBounds().getMaxX())
				bounds[0] = (int)(Screen.getPrimary().getVisualBounds().getMaxX() - bounds[2]);
			if (bounds[1] + bounds[3] - 10 > Screen.getPrimary().getVisualBounds().getMaxY())
				bounds[1] = (int)(Screen.getPrimary().getVisualBounds().getMaxY() - bounds[3]);
			if (bounds[0] + 10 < Screen.getPrimary().getVisualBounds().getMinX()) {
				bounds[0] = (int)Screen.getPrimary().getVisualBounds().getMinX();
				if (bounds[0] + bounds[2] - 10 > Screen.getPrimary().getVisualBounds().getMaxX())
					bounds[2] = (int)(Screen.getPrimary().getVisualBounds().getMaxX() - bounds[0]);
			}
			if (bounds[1] + 10 < Screen.getPrimary().getVisualBounds().getMinY()) {
				bounds[1] = (int)Screen.getPrimary().getVisualBounds().getMinY();
				if (bounds[1] + bounds[3] - 10 > Screen.getPrimary().getVisualBounds().getMaxY())
					bounds[3] = (int)(Screen.getPrimary().getVisualBounds().getMaxY() - bounds[1]);
			}
		}
	}

    /*
     * Short forms of the accessors above, as the callers name them.
     */

    /**
     * The setting holding the time zone the database dates were written in.
     */
    public static final String TIMEZONE = dbTimeZoneKey;
    /**
     * These copies take their values during class initialisation, in textual order, so the fields
     * they copy must stay declared above them.
     */
    public static final int DEFAULT_LICENSE_STATE = licenseUnknownState;
    public static final int DEFAULT_COLOR_DAY_TODAY = googleBlueColor;
    public static final int DEFAULT_COLOR_AGENDA_TODAY = googleBlueColor;
    public static final int DEFAULT_COLOR_OVERDUE_TASK = redColor;
    public static final int DEFAULT_COLOR_WEEKEND = ColorUtils.rgb(245, 245, 245);
    public static final int DEFAULT_COLOR_SELECTED = lightBlueColor;

    /**
     * Whether a new event starts all-day; stored as the ordinal.
     */
    public enum EditListDefaultAlldayList {
        /**
         * Stored by ordinal, so new constants belong at the end; inserting or reordering would
         * change what existing stored numbers select.
         */
        AUTOMATIC,
        ALWAYS_ALL_DAY,
        ALWAYS_TIMED
    }

    /**
     * The layout of the mail list rows; stored as the ordinal.
     */
    public enum EmailListDesign {
        STANDARD,
        COMPACT,
        NARROW
    }



















    /**
     * The stored colour text, or the default as a decimal ARGB number.
     */
    public static String getColorSetting(String name, int defaultValue) {
        // Returns the raw text without checking or converting it. The default is written in
        // decimal, so 0xff000000 becomes "-16777216".
        return getPropertyOrDefault(name, Integer.toString(defaultValue));
    }











    /**
     * True while the int setting holds value.
     */
    public static BooleanBinding createIntEqualsBinding(String name, int defaultValue, int value) {
        // Each call creates a new persistent integer property and registers its redrawable under
        // name. The returned binding follows that property's value.
        return createIntegerProperty(name, defaultValue).isEqualTo(value);
    }






    /**
     * Puts value first in the history list "history" + kind, keeping the 50 latest entries once.
     */
    public static void addToHistory(int kind, String value) {
        // Blank values are ignored. An existing copy of the value moves to the front, so history
        // "a;b;c" plus "b" becomes "b;a;c". Once there are more than 50 entries, the oldest at the
        // end are dropped.
        if (StringUtils.isBlank(value)) {
            return;
        }
        String name = "history" + kind;
        List<String> history = getStringListProperty(name, "");
        history.remove(value);
        history.add(0, value);
        while (history.size() > 50) {
            history.remove(history.size() - 1);
        }
        setStringCollectionProperty(name, history);
    }

    public static boolean getDefaultShowEndTime() {
        return true;
    }

    /**
     * Several defaults return the shared darkGrayColor or paleYellowColor, so changing one of
     * those constants changes every getter that returns it.
     */
    public static int getDefaultTimeColor() {
        return darkGrayColor;
    }


    public static int defaultMonthDateColor() {
        return darkGrayColor;
    }

    public static int defaultTodayBackgroundColor() {
        return paleYellowColor;
    }




    public static int getDefaultWeekendBackgroundColor() {
        return DEFAULT_COLOR_WEEKEND;
    }


    public static int getDefaultWorkTodayColor() {
        return paleYellowColor;
    }

    /**
     * Non-work defaults are fixed light greys and creams built on each call, separate from the
     * constants above.
     */
    public static int getDefaultNonWorkColor() {
        return ColorUtils.rgb(240, 240, 240);
    }

    public static int getDefaultNonWorkTodayColor() {
        return ColorUtils.rgb(245, 245, 220);
    }
}
