/*
 * Static helpers shared across the desktop UI. Most of them build settings rows (combo boxes,
 * sliders, check boxes, colour and font pickers, calendar and task-list selectors) that read a
 * preference through PropertyUtils when created and write it back from a listener on every change.
 * Most row builders put a Label and a control into an HBox and hand the control to a shared
 * private builder such as createComboRow or bindCalendarSelection. Other helpers cover scrolling,
 * tree walks, printing, linkifying text, data and install folders, time formats, AES string
 * encryption and downloads. The only mutable static state is the print flag; printRegions moves
 * its work between a worker thread and the FX thread through callOnFxThread.
 */
package com.prilelia.desktop.foundation;

import app.color.ColorUtils;
import com.prilelia.common.http.HttpClientFactory;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.controller.settings.SettingsSystem;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.ImageCache;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.CachedWeblinkImage;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.persistency.TimeOfDay;
import com.prilelia.desktop.view.ClickableHyperlink;
import com.prilelia.desktop.view.ColorPickerWithPropertyListener;
import com.prilelia.desktop.view.PhoneHyperlink;
import com.prilelia.desktop.view.edit.EditableComboBoxSkin;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.apache.http.client.ClientProtocolException;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.dialog.FontSelectorDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public final class Utils {
	/**
	 * Shared by every print job in the process. The first job that finishes without a page error
	 * clears it, whether or not that job added a blank page, so at most one job can ever get the
	 * extra page.
	 */
	private static boolean emptyPageCheckPending = true;

	/**
	 * Rewrites the default FORMAT locale with a Unicode fw keyword, so week-based formatting uses
	 * the chosen first weekday.
	 */
	public static void applyFirstDayOfWeek() {
		int firstdayofweek = (Integer)PropertyUtils.getIntegerProperty("firstdayweek", 0);

		String fd = null;
		if (firstdayofweek<0 || firstdayofweek>=8) {
			// Fehlerwert hier belassen
		} else {
			// Index 1 to 7 maps Sunday to Saturday, e.g. 2 gives mon. For 0 and for out-of-range
			// values fd stays null, and Locale.Builder removes the fw keyword when given null, so
			// the locale's own first day applies again.
			fd = new String[] {null, "sun", "mon", "tue", "wed", "thu", "fri", "sat" }[firstdayofweek];
		}

		final Locale locale = Locale.getDefault(Locale.Category.FORMAT);
		final Locale locale2 = new Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("fw", fd).build();
		// Only the FORMAT category is replaced; display formatting keeps the previous locale.
		Locale.setDefault(Locale.Category.FORMAT, locale2);
	}


	/**
	 * Maps the language settings to a two-letter code, or to null when no case matches. A nonzero
	 * languagedates setting wins over languagedesktop.
	 */
	public static  String getLanguageCode(boolean preferdatelangauge) {
		String lang = null;
		int langoffset = 1;
		int language = (Integer)PropertyUtils.getIntegerProperty("languagedates", 0);
		// Zero means the dates language follows the desktop one; langoffset records which setting
		// the number came from.
		if (language==0) {
			language = (Integer)PropertyUtils.getIntegerProperty("languagedesktop", 0);
			langoffset = 0;
		}

		PropertyUtils.GeneralLanguage[] values = PropertyUtils.GeneralLanguage.values();
		if (langoffset==0) {
			// A desktop value is an index into GeneralLanguage and is turned into the numbering
			// the switch below uses; values outside the array pass through unchanged.
			if (language>=0 && language<values.length) {
				language = values[language].getAndroidLanguageCode();
			}
		} else {
			// 0, 1, 2, ... für Äquivalent zum Android-Wert
			if (language>=0 && language<10) {
				language = values[language].getAndroidLanguageCode();
			} else if (language>=9) {
				language = language+1;
			}
		}

		switch (language) {
		case 1:
			lang = "en";
			break;
		case 2:
			lang = "de";
			break;
		case 3:
			lang = "fr";
			break;
		case 4:
			lang = "it";
			break;
		case 5:
			lang = "nl";
			break;
		case 6:
			lang = "pl";
			break;
		case 7:
			lang = "ru";
			break;
		case 8:
			lang = "hu";
			break;
		case 9:
			lang = "iw"; // hebräisch
			break;
		case 10:
			lang = "ja";
			break;
		case 11:
			lang = "uk";
			break;
		case 12:
			lang = "cs";
			break;
		case 13:
			lang = "sk";
			break;
		case 14:
			lang = "et";
			break;
		case 15:
			lang = "fi";
			break;
		case 16:
			lang = "es";
			break;
		case 17:
			lang = "pt";
			break;
		case 18:
			lang = "zh";
			break;
		default:
			lang = null;
			break;
		}
		return lang;
	}

	/**
	 * Simple method to copy a file using java.io
	 */
	@SneakyThrows
	public static void copyFile(File from, File to) {
		// IOExceptions from opening, reading or writing reach the caller unchecked through
		// @SneakyThrows. FileOutputStream creates the target or truncates it.
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);

		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at the end of the file, which ends the loop; each pass moves at most
		// 1024 bytes.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Returns count consecutive values from start, e.g. (3, 4) gives [3, 4, 5, 6]; a count of zero
	 * or less gives an empty list.
	 */
	public static List<Integer> integersFrom(int start, int count) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = start; i<start+count; i++) {
			result.add(i);
		}
		return result;
	}

	public static void keepToggleSelected(final ToggleGroup group) {
		// A toggle group lets the user click the selected toggle off, which reports null. The old
		// toggle is put back on a later FX pulse rather than from inside the listener that is
		// still reporting the change.
		group.selectedToggleProperty().addListener((value, oldToggle, newToggle) -> {
			if (newToggle==null) {
				Platform.runLater(() -> group.selectToggle(oldToggle));
			}
		});
	}

	public static Node findChildAt(Pane pane, double x, double y) {
		for (Node node : pane.getChildren()) {
			// x and y are in the pane's coordinates; subtracting layoutX and layoutY turns them
			// into the child's local coordinates for contains. The first hit in child order wins,
			// which is the bottom-most of overlapping children; null when no child contains the
			// point.
			if (node.contains(x - node.getLayoutX(), y - node.getLayoutY())) {
				return node;
			}
		}
		return null;
	}
	
	public static boolean isAttachedToScene(Node node)
	{
		if (node!=null && node.getScene()!=null)
			return true;
		return false;
	}
	
	/**
	 * Adds a spinner of at most 100 by 100 px in a StackPane to the BorderPane's child list.
	 * Nothing here removes it, so removing it is left to the caller.
	 */
	public static void addLoadingIndicator(BorderPane parent) {
		final ProgressIndicator ind = new ProgressIndicator();
		ind.setMaxSize(100, 100);
		StackPane pane = new StackPane(ind);
		parent.getChildren().add(pane);
		StackPane.setAlignment(ind, Pos.CENTER);
		BorderPane.setAlignment(pane, Pos.CENTER);
	}


	public static Node createCalendarSelectorWithSave(final String label, List<Calendar> calendars, final String property, Calendar defaultCalendar) {
		// Stores the pk of each newly selected calendar as an int under property. The initial
		// defaultCalendar selection is made before the listener is attached, so it is not written.
		return createCalendarSelectorRow(label, calendars, defaultCalendar, (value, oldValue, calendar) -> PropertyUtils.setIntProperty(property, calendar.getPk()));
	}

	public static HBox createCalendarSelectorRow(final String label, List<Calendar> calendars, Calendar defaultCalendar, ChangeListener<Calendar> listener) {
        HBox hBox3 = new HBox();
        hBox3.setSpacing(5);
        hBox3.setAlignment(Pos.BASELINE_LEFT);
        hBox3.getChildren().add(new Label(label));

        ComboBox cbBirthdayCalendar;
        cbBirthdayCalendar = new ComboBox();
        cbBirthdayCalendar.setItems(new ObservableListWrapper(calendars));
        // One factory serves both the drop-down cells and, through call(null), the button cell
        // that shows the current choice, so both render a calendar the same way.
        final CalendarTitleCellFactory calendarTitleCellFactory = new CalendarTitleCellFactory();
		cbBirthdayCalendar.setCellFactory(calendarTitleCellFactory);
		cbBirthdayCalendar.setButtonCell(calendarTitleCellFactory.call(null));

		cbBirthdayCalendar.getSelectionModel().select(defaultCalendar);
        if (listener!=null) {
        	cbBirthdayCalendar.getSelectionModel().selectedItemProperty().addListener(listener);
        }
        hBox3.getChildren().add(cbBirthdayCalendar);
		return hBox3;
	}


	public static HBox createTaskListSelectorRow(final String label, final String property, ViewContext viewContext) {
        HBox hBox3 = new HBox();
        hBox3.setSpacing(5);
        hBox3.setAlignment(Pos.BASELINE_LEFT);
        hBox3.getChildren().add(new Label(label));

        ComboBox cbBirthdayCalendar;
        cbBirthdayCalendar = new ComboBox();
        cbBirthdayCalendar.setItems(new ObservableListWrapper(viewContext.settingsController.getTaskManager().getTaskLists()));
        final TaskListCellFactory calendarTitleCellFactory = new TaskListCellFactory();
		cbBirthdayCalendar.setCellFactory(calendarTitleCellFactory);
		cbBirthdayCalendar.setButtonCell(calendarTitleCellFactory.call(null));

		// Falls back to the first task list when the stored pk, default -1, matches no list. With
		// no lists at all nothing is selected and the property is left untouched.
		int defaultlist = PropertyUtils.getIntegerProperty("tasksdefaultlist", -1);
		if (viewContext.settingsController.getTaskManager().findTaskListByPk(defaultlist)==null) {
			if (viewContext.settingsController.getTaskManager().getTaskLists().size()>0) {
				defaultlist = ((TaskList) viewContext.settingsController.getTaskManager().getTaskLists().get(0)).getPk();
			}
		}
		GTasksList selectedList = viewContext.settingsController.getTaskManager().findTaskListByPk(defaultlist);
		if (selectedList!=null) {
			cbBirthdayCalendar.getSelectionModel().select(selectedList);
		}

		// Attached after the initial selection, so building the row does not write the property;
		// afterwards the pk of each picked list is stored.
		cbBirthdayCalendar.getSelectionModel().selectedItemProperty().addListener((value, oldValue, selectedCalendar) ->
				PropertyUtils.setIntProperty(property, ((TaskList)selectedCalendar).getPk()));

		hBox3.getChildren().add(cbBirthdayCalendar);
		return hBox3;
	}



	public static Node createSliderRow(final String label, final String key,  int defaultValue, int minValue, int maxValue, int blockIncrement, final String rightLabel) {
	    HBox hBox1 = new HBox();
	    hBox1.setSpacing(5);
	    hBox1.setAlignment(Pos.BASELINE_LEFT);
	    hBox1.getChildren().add(new Label(label));

	    Slider sta;
	    sta = new Slider(minValue, maxValue, (Integer)PropertyUtils.getIntegerProperty(key, defaultValue));
	    sta.setBlockIncrement(blockIncrement);
	    sta.setMajorTickUnit(5);
	    sta.setShowTickMarks(true);
	    sta.setShowTickLabels(true);
	    Label valueLabel;
	    valueLabel = new Label();
	    // Any % in rightLabel is doubled so the format keeps it as text. With rightLabel "%" the
	    // pattern becomes %.0f%%, and a value of 42.3 shows as 42%.
	    valueLabel.textProperty().bind(sta.valueProperty().asString("%.0f" + rightLabel.replace("%", "%%")));

	    sta.valueProperty().addListener((value, oldValue, newValue) -> {
	    	// intValue truncates the slider's double, so 12.9 is stored as 12 while the label
	    	// rounds it to 13. Every step of a drag writes the property.
	    	PropertyUtils.setIntProperty(key, newValue.intValue() / 1);
	    });
	    hBox1.getChildren().addAll(sta, valueLabel);

		return hBox1;
	}

	/**
	 * Copies the stored int set, empty when unset, into a fresh HashSet and binds it through
	 * IntSetPropertyBinding. With writeImmediately true the stored set lists the unchecked
	 * calendars.
	 */
	public static Node createCalendarFilterRow(final String label, List<Calendar> calendars, String property, boolean writeImmediately) {
		HashSet<Integer> selectedAccounts = new HashSet<Integer>(PropertyUtils.getIntegerSetProperty(property, ""));
		SetPropertyAccessor selectedAccounts2 = new IntSetPropertyBinding(selectedAccounts, property);
		return Utils.createCalendarCheckRow(label, calendars, selectedAccounts2, writeImmediately);
	}

	public static Node createCalendarCheckRow(final String label, List<Calendar> calendars, SetPropertyAccessor selectedAccounts, boolean writeImmediately) {
        HBox hBox3 = new HBox();
        hBox3.setSpacing(5);
        hBox3.setAlignment(Pos.BASELINE_LEFT);
        Label lblBirthdayCalendar;
        hBox3.getChildren().add(lblBirthdayCalendar = new Label(label));
        // The label keeps its preferred width and never grows, so only the check box stretches or
        // shrinks with the row, down to its 100 px minimum.
        lblBirthdayCalendar.setMinWidth(Label.USE_PREF_SIZE);
        HBox.setHgrow(lblBirthdayCalendar, Priority.NEVER);

        CheckComboBox<Calendar> cbBirthdayCalendar = createCalendarCheckBox(calendars, selectedAccounts, writeImmediately);
        cbBirthdayCalendar.setMinWidth(100);

		hBox3.getChildren().add(cbBirthdayCalendar);
		HBox.setHgrow(cbBirthdayCalendar, Priority.ALWAYS);
		return hBox3;
	}

	@NotNull
	public static CheckComboBox<Calendar> createCalendarCheckBox(List<Calendar> calendars, SetPropertyAccessor selectedAccountsProperty, boolean writeImmediately) {
		CheckComboBox<Calendar> cbBirthdayCalendar = new CheckComboBox<>();
		return bindCalendarSelection(calendars, selectedAccountsProperty, writeImmediately, cbBirthdayCalendar);
	}

	@NotNull
	public static CheckComboBox<Calendar> bindCalendarCheckBox(List<Calendar> calendars, String propertyKey, boolean opposite, CheckComboBox<Calendar> cbBirthdayCalendar) {
		HashSet<Integer> selectedAccounts = new HashSet<Integer>(PropertyUtils.getIntegerSetProperty(propertyKey, ""));
		SetPropertyAccessor selectedAccountsProperty = new IntSetPropertyBindingAlt(selectedAccounts, propertyKey);
		return bindCalendarSelection(calendars, selectedAccountsProperty, true, cbBirthdayCalendar);
	}

	/**
	 * @param writeImmediately <code>true</code> stores the unchecked calendars, <code>false</code> the checked ones
	 */
	private static CheckComboBox<Calendar> bindCalendarSelection(List<Calendar> calendars, final SetPropertyAccessor exclude, boolean writeImmediately, CheckComboBox<Calendar> cbBirthdayCalendar) {
		// Both modes compare calendars by pk. Take calendars 1, 2 and 3 with stored set {2}. In
		// writeImmediately mode 1 and 3 start checked, and unchecking 3 stores {2, 3}. In the
		// other mode only 2 starts checked, and checking 3 also stores {2, 3}.
		Set<Integer> selection = exclude.getValues();
        cbBirthdayCalendar.getItems().setAll(calendars);
        cbBirthdayCalendar.setConverter(new CalendarStringConverter(calendars));
		if (writeImmediately) {
			for (Calendar calendar: calendars) {
				if (!selection.contains(calendar.getPk())) {
					cbBirthdayCalendar.getCheckModel().check(calendar);
				}
			}

		} else {
			for (Integer cal: selection) {
				for (Calendar calendar: calendars) {
					if (calendar.getPk()==cal) {
						cbBirthdayCalendar.getCheckModel().check(calendar);
					}
				}
			}
        }
		// Attached after the initial checks, so setting up the box writes nothing.
		cbBirthdayCalendar.getCheckModel().getCheckedItems().addListener((ListChangeListener<Calendar>) c -> {
			// The whole set is rebuilt from the current calendar list on every change and passed
			// to setValues. Pks of calendars that are not in the list therefore disappear from the
			// stored set on the first edit.
			HashSet<Integer> values = new HashSet<Integer>();
			if (writeImmediately) {
				ObservableList<Calendar> checked = cbBirthdayCalendar.getCheckModel().getCheckedItems();
				for (Calendar calendar: calendars) {
					if (!checked.contains(calendar)) {
						values.add(calendar.getPk());
					}
				}
			} else {
				for (Calendar calendar: cbBirthdayCalendar.getCheckModel().getCheckedItems()) {
					values.add(calendar.getPk());
				}
			}
			exclude.setValues(values);
		});
		return cbBirthdayCalendar;
	}

	/**
	 * Keeps the accelerators on whichever scene the owner is in. On a scene change they are
	 * removed from the old scene by key and copied into the new one. Only changes after this call
	 * are handled, so a scene that is already set receives nothing until the property changes
	 * again.
	 */
	public static void bindAccelerators(ReadOnlyObjectProperty<Scene> sceneProperty, final Map<KeyCombination, Runnable> accelerators) {
		sceneProperty.addListener((value, oldScene, newScene) -> {
			if (oldScene!=null) {
				ObservableMap<KeyCombination, Runnable> old = oldScene.getAccelerators();
				for (KeyCombination keyCombo : accelerators.keySet()) {
					old.remove(keyCombo);
				}
			}
			if (newScene!=null) {
				ObservableMap<KeyCombination, Runnable> nw = newScene.getAccelerators();

				for (KeyCombination keyCombo : accelerators.keySet()) {
				    nw.put(keyCombo, accelerators.get(keyCombo));
				}
			}
		});
	}




	public static Node createTimeOfDayRow(final String label, final String property, int defaultvalue, ResourceBundle language) {
		// The property holds minutes past midnight, e.g. 510 shows hour 8 and minute 30.
		int minutesPastMidnight = (Integer)PropertyUtils.getIntegerProperty(property, defaultvalue);

		HBox hBox3 = new HBox(5);
		hBox3.setAlignment(Pos.BASELINE_LEFT);
		hBox3.getChildren().add(new Label(label));

		ComboBox cbBirthdayCalendar;
		cbBirthdayCalendar = new ComboBox(new ObservableListWrapper(integersUpTo(0, 23)));
		hBox3.getChildren().add(cbBirthdayCalendar);

		hBox3.getChildren().add(new Label(language.getString("hours")));

		ComboBox cbBirthdayCalendar2;
		cbBirthdayCalendar2 = new ComboBox(new ObservableListWrapper(integersUpTo(0, 59)));
		hBox3.getChildren().add(cbBirthdayCalendar2);

		hBox3.getChildren().add(new Label(language.getString("minutes")));
		cbBirthdayCalendar.setValue(minutesPastMidnight/60);
		cbBirthdayCalendar2.setValue(minutesPastMidnight%60);

		// Both lists start at 0, so a selected index equals the number shown. Hour index 14 and
		// minute index 5 store 14*60+5 = 845.
		ChangeListener cl = (value, oldValue2, newValue) -> {
			int minutesSet = cbBirthdayCalendar.getSelectionModel().getSelectedIndex()*60+
						cbBirthdayCalendar2.getSelectionModel().getSelectedIndex();
			PropertyUtils.setIntProperty(property, minutesSet);
		};

		// Added after the initial setValue calls, so opening the row does not write the property.
		cbBirthdayCalendar.valueProperty().addListener(cl);
		cbBirthdayCalendar2.valueProperty().addListener(cl);
		return hBox3;
	}

	/**
	 * Returns 0 through upTo inclusive, e.g. upTo 23 gives the 24 hour values.
	 */
	private static List<Integer> integersUpTo(int start, int upTo) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i<=upTo; i++) {
			result.add(i);
		}
		return result;
	}



	/**
	 * @return Verzeichnis für Logdateien (als File-Objekt)
	 */
	public static File getLogsDirectory() {
	    // Derived anew from getDataDirectory on every call, so a changed config file takes effect
	    // here too; the folder is not created here.
	    File logsDir = new File(Utils.getDataDirectory(), "logs");
	    return logsDir;
	}

	public static File getUploadDirectory() {
	    File f = new File(Utils.getDataDirectory(), "upload");
		return f;
	}

	public static File getBackupsDirectory() {
		return new File(Utils.getDataDirectory(), "Backups");
	}


	/**
	 * Picks a folder by platform and then lets the config file override it. On Windows with an
	 * existing APPDATA folder, an existing folder under the first name checked wins. Otherwise the
	 * second name is used if it exists or can be created, and failing that a folder in the user's
	 * home, created if missing. Without APPDATA, and on other systems, a home-directory folder is
	 * returned without being created; Linux uses a hidden one.
	 */
	public static File getDataDirectory() {
		File dataDir;
		if (SystemUtils.IS_OS_WINDOWS) {
		  File localAppDirectory = new File(System.getenv("APPDATA"));
		  if (localAppDirectory.exists()) {
            if (new File(localAppDirectory, "calengoodesktop").exists()) {
              // alter Ordner existiert bereits
              dataDir = new File(localAppDirectory, "calengoodesktop");
            } else {
              // neuer Ordner: prüfen, ob nutzbar
              File f = new File(localAppDirectory, "PrileLia");
              if (f.exists() || f.mkdirs()) {
                // neuer Ordner ist nutzbar
                dataDir = f;
              } else {
                // neuer Ordner nicht nutzbar: Heimverzeichnis
                dataDir = new File(System.getProperty("user.home"), "PrileLia");
                Logger.getGlobal().log(Level.WARNING, "APPDATA not writable, trying home directory");
                if (!dataDir.exists() && !dataDir.mkdirs()) {
                  Logger.getGlobal().log(Level.WARNING, "home directory also not writable");
                }
              }
            }
		  } else {
		    dataDir = new File(System.getProperty("user.home"), "PrileLia");
		  }
		} else {
		  DialogUtils.initPlatformSettings();
		  if (SystemUtils.IS_OS_LINUX) {
		    dataDir = new File(System.getProperty("user.home"), ".prilelia");
		  } else {
		    dataDir = new File(System.getProperty("user.home"), "PrileLia");
		  }
		}

		// Kann evtl. überschrieben werden, kein Setting dafür!
		File configFile = getConfigFile();
		// A databasedir key replaces the whole platform choice: the application folder name is
		// appended to it and the folder is created. A load failure is printed and the platform
		// folder is kept.
		if (configFile.exists()) {
		  Properties props = new Properties();
		  try {
			  props.load(new FileReader(configFile));
			  if (props.containsKey("databasedir")) {
				  dataDir = new File(props.getProperty("databasedir"), "PrileLia");
				  dataDir.mkdirs();
			  }
		  } catch (IOException e) {
			e.printStackTrace();
		  }
		}
		return dataDir;
	}

	@NotNull
	private static File getConfigFile() {
		// Looks in the working directory first and then in its parent. When neither has the file
		// the parent-directory path is returned, so updatePropertiesFile creates the file there.
		File configFile = new File("cg.properties");
		if (!configFile.exists()) {
			configFile = new File("..", "cg.properties");
		}
		return configFile;
	}

	public static Node indentNode(final Node firstCheckbox) {
		HBox result = new HBox(firstCheckbox);
		// Adds 16 px of padding on the left only.
		result.setPadding(new Insets(0, 0, 0, 16));
		return result;
	}




	public static void openWindow(Parent parent, final String title, double x, double y, double w, double h, ViewContext viewContext) {
		Stage stage = new Stage();
		// The stage is registered before it is shown; its size and position come from the caller
		// rather than from the scene's preferred size.
		viewContext.actionsManager.registerStage(stage);
		stage.setTitle(title);
		Scene scene = new Scene(parent);
		stage.setScene(scene);
		stage.setX(x);
		stage.setY(y);
		stage.setWidth(w);
		stage.setHeight(h);

		stage.show();
	}


	@NotNull
	public static TextField createBoundTextField(@NotNull String propertyKey, @Nullable String defaultValue) {
		// The text starts from the stored value or defaultValue, and every edit, down to each
		// keystroke, is written straight to the property.
		TextField tfNewsFeedURL = new TextField(PropertyUtils.getPropertyOrDefault(propertyKey, defaultValue));
		tfNewsFeedURL.textProperty().addListener((value, oldValue, newValue) ->
				PropertyUtils.setProperty(propertyKey, newValue));
		return tfNewsFeedURL;
	}




	/**
	 * Liest die Datei ein, lässt das Objekt das Property-Objekt modifizieren und schreibt es wieder.
	 */
	public static void updatePropertiesFile(PropertiesUpdater propertiesUpdater) {
	    // Read, change, write. A missing file starts as empty Properties, and store rewrites the
	    // whole file, adding a date comment line. An IOException is printed, not thrown, so the
	    // caller cannot tell whether the change was saved. The same file supplies the databasedir
	    // key to getDataDirectory.
	    File propertiesFile = getConfigFile();
		try {
		    Properties props = new Properties();
		    if (propertiesFile.exists()) {
		        props.load(new FileReader(propertiesFile));
		    }
		    propertiesUpdater.updateProperties(props);
		    props.store(new FileWriter(propertiesFile), "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@NotNull
	public static ScrollPane wrapInScrollPane(@NotNull final Region synchronization) {
		// The content width follows the viewport, and the listener sets the content's minimum
		// height to the viewport height. Shorter content therefore still fills the visible area,
		// e.g. a 400 px high viewport makes the content at least 400 px high.
		ScrollPane sp = new ScrollPane(synchronization);
		sp.setFitToWidth(true);
		sp.viewportBoundsProperty().addListener((value, oldValue, newValue2) -> {
			synchronization.setMinHeight(newValue2.getHeight());
		});
		return sp;
	}

	public static int getTotalMemoryMb() {
	    // Obtain a implementation of the com.sun.management.OperatingSystemMXBean interface.
	    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

	    // Ignore non-Sun JVMs: OS is non-Sun JVM may not implement the same bean interfaces...
	    if(operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean){
	        com.sun.management.OperatingSystemMXBean sunOperatingSystemMXBean = ( com.sun.management.OperatingSystemMXBean ) operatingSystemMXBean;
	        // Physical memory in MiB, e.g. 17179869184 bytes / 1024 / 1024 = 16384. Returns 0 when
	        // the bean is not the com.sun subtype.
	        return (int) (sunOperatingSystemMXBean.getTotalPhysicalMemorySize() / 1024 / 1024);
	    }
	    return 0;
	}


	public static void addToGrid(GridPane gp, Node node, int x, int y) {
		// The node is added first and then placed in column x, row y, with no span set.
		gp.getChildren().add(node);
		GridPane.setConstraints(node, x, y);
	}

	public static Region allowShrinking(Region region, double maxWidth) {
		// A preferred width of 0 lets the parent layout shrink the region as far as it needs,
		// while the unbounded maximum lets it grow.
		region.setPrefWidth(0);
		region.setMaxWidth(Double.MAX_VALUE);
		return region;
	}


	public static Region growHorizontally(Region region) {
		GridPane.setHgrow(region, Priority.ALWAYS);
		return region;
	}

	public static void restrictToDigits(@NotNull final TextField newRemindersAfterHours) {
		newRemindersAfterHours.textProperty().addListener((value, oldValue, newValue) -> {
			// Replacing the text fires this listener again with a digits-only value, which matches
			// and ends the cycle. For example, pasting 12a3 leaves 123, and an empty field is
			// allowed.
			if (!newValue.matches("\\d*")) {
				newRemindersAfterHours.setText(newValue.replaceAll("[^\\d]",""));
			}
		});
	}

	public static <T> List<T> nonNullList(List<T> list) {
		return list==null ? Collections.<T>emptyList() : list;
	}

	public static void sleepMillis(long millis) {
		try {
			// An interrupt only ends the sleep early; the exception is swallowed.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static Node createStartViewRow(final String label, final String property, final int defaultvalue, final ResourceBundle language, boolean includeTasks) {
		// The stored value is the index in this list: 0 to 6 run from the first choice to the year
		// view, and 7 and 8 (tasks and e-mails) exist only when includeTasks is set.
		List<String> values = new ArrayList<String>();
		values.add(language.getString("startviewChoices0"));
		values.add(language.getString("dayview"));
		values.add(getReminderDaysText(language));
		values.add(language.getString("weekview"));
		values.add(language.getString("monthview"));
		values.add(language.getString("agendaview"));
		values.add(language.getString("yearview"));
		if (includeTasks) {
			values.add(language.getString("tasks"));
			values.add(language.getString("emails"));
		}
		return createChoiceRow(label, values, property, 0);
	}

	private static int paletteColor(int i) {
		// Six fixed colours chosen by i % 6, so 7 picks the second one.
		int[] colors = {
		        ColorUtils.rgb(0, 0, 200),
		        ColorUtils.rgb(200, 0, 0),
		        ColorUtils.rgb(0, 200, 0),
		        ColorUtils.rgb(255, 168, 84),
		        ColorUtils.rgb(163, 19, 255),
		        ColorUtils.rgb(144, 188, 51) };
		return colors[i%6];
	}

	public static void applyPaletteColor(Calendar calendar, int aColor) {
		// Sets the original colour from the palette first and then copies it into the current
		// colour, with the custom flag cleared, so the calendar shows the palette colour.
		int rgb = paletteColor(aColor);
		calendar.setOrigColorR(ColorUtils.red(rgb));
		calendar.setOrigColorG(ColorUtils.green(rgb));
		calendar.setOrigColorB(rgb & 0xff);
		calendar.setCustomColor(false);
		calendar.setColorR(calendar.getOrigColorR());
		calendar.setColorG(calendar.getOrigColorG());
		calendar.setColorB(calendar.getOrigColorB());
	}

	public static void applyPaletteColorToTasks(GTasksList sourceList, int aColor) {
		sourceList.setColor(paletteColor(aColor));
	}




	@Nullable
	public static <T> T previousElement(final T[] values, final T statsFrame) {
		for (int i = 0; i<values.length; i++) {
			if (values[i]==statsFrame) {
				if (i>0) {
					return values[i-1];
				}
			}
		}
		return null;
	}




	public static HBox createColorRow(final String string, final String property, final int defaultvalue) {
		// The picker starts from the stored colour or from defaultvalue; each pick is stored as an
		// int through DialogUtils.colorToInt.
		Color color = DialogUtils.toColor(PropertyUtils.getIntColorProperty(property, defaultvalue));
		ColorChangeListener colorChangeListener = c -> PropertyUtils.setIntProperty(property, DialogUtils.colorToInt(c));

		HBox result = new HBox(5);
		result.getChildren().add(new Label(string));
		ColorPicker cp = new ColorPickerWithPropertyListener(property, defaultvalue);
		cp.setValue(color);
		cp.setOnAction(event -> colorChangeListener.colorChanged(cp.getValue()));

		result.getChildren().add(cp);
		result.setAlignment(Pos.CENTER_LEFT);
		// A click on the wrapper around the picker removes the stored colour and shows
		// defaultvalue again. The wrapper is visible only while the boolean property that
		// PropertyUtils builds for the same key is true.
		bindVisibilityToPreference(property, cp, (event) -> {
			PropertyUtils.removeProperty(property);
			cp.setValue(DialogUtils.toColor(defaultvalue));
		});

		return result;
	}

	/**
	 * Works like createColorRow, but runOnChange runs after every stored pick and after a reset,
	 * when the property already holds the new state.
	 */
	public static HBox createColorRowWithCallback(final String string, final String property, final int defaultvalue, final Runnable runOnChange) {
		Color color = DialogUtils.toColor(PropertyUtils.getIntColorProperty(property, defaultvalue));
		ColorChangeListener colorChangeListener = c -> {
				PropertyUtils.setIntProperty(property, DialogUtils.colorToInt(c));
				runOnChange.run();
		};

		HBox result = new HBox(5);
		result.getChildren().add(new Label(string));
		ColorPicker cp = new ColorPickerWithPropertyListener(property, defaultvalue);
		cp.setValue(color);
		cp.setOnAction(event -> colorChangeListener.colorChanged(cp.getValue()));

		result.getChildren().add(cp);
		result.setAlignment(Pos.CENTER_LEFT);
		bindVisibilityToPreference(property, cp, (event) -> {
			  PropertyUtils.removeProperty(property);
			  cp.setValue(DialogUtils.toColor(defaultvalue));
			  runOnChange.run();
		});

		return result;
	}


	/**
	 * Tied to no property; the caller's listener gets every pick. Custom colours are shared
	 * through PropertyUtils.bindCustomColors, and the minimum height is pinned to the preferred
	 * height so a crowded row cannot squash the picker.
	 */
	public static HBox createColorChooserRow(final String label, Color color, final ColorChangeListener colorChangeListener) {
		HBox result = new HBox(5);
		result.getChildren().add(new Label(label));
		ColorPicker cp = new ColorPicker();
		cp.setValue(color);
		cp.setOnAction(event -> colorChangeListener.colorChanged(cp.getValue()));

		cp.setMinHeight(Region.USE_PREF_SIZE);
		PropertyUtils.bindCustomColors(cp.getCustomColors());

		result.getChildren().add(cp);
		result.setAlignment(Pos.CENTER_LEFT);
		return result;
	}



	/**
	 * Creates a row with a button for selecting a font and a ColorPicker.
	 *
	 * @param fontProperty The string property in which the font is stored
	 */
	public static Node createFontAndColorRow(
			final String label,
			final String fontProperty,
			final String fontProperty2,
			final String colorProperty,
			int colorDefault, ResourceBundle language) {
		// A whole colour row is built only for its ColorPicker. findChildOfType finds the picker
		// even inside its wrapper, and adding it to result at index 1 detaches it from b and
		// places it between the label and the font button.
		HBox result = createFontRow(label, fontProperty, fontProperty2, language);

		HBox b = createColorRow(label, colorProperty, colorDefault);
		ColorPicker findChild = findChildOfType(ColorPicker.class, b);
		result.getChildren().add(1, findChild);

		return result;
	}

	/**
	 * Depth-first and pre-order: a node is tested before its children and the first match wins.
	 * Only Region children are searched further, so nodes inside a Group are not found; returns
	 * null when nothing matches.
	 */
	public static <T> T findChildOfType(Class<T> clazz, Region parent) {
		for (Node n: parent.getChildrenUnmodifiable()) {
			if (clazz.isInstance(n)) {
				return (T) n;
			} else if (n instanceof Region) {
				T x = findChildOfType(clazz, (Region)n);
				if (x!=null) {
					return x;
				}
			}
		}
		return null;
	}




	public static HBox createFontRow(final String label, final String fontProperty, final String fontProperty2, ResourceBundle language) {
		HBox result = new HBox(5);
		result.getChildren().add(new Label(label));
		final Button button = new Button(language.getString("fontexample"));
		button.setFont(PropertyUtils.getFontProperty(fontProperty, fontProperty2));
		result.getChildren().add(button);

		button.setOnMouseClicked((event) -> {
			FontSelectorDialog fd;
			fd = new FontSelectorDialog(PropertyUtils.getFontProperty(fontProperty, fontProperty2));

			Optional<Font> result2 = fd.showAndWait();
			if (result2.isPresent()) {
			    Font f = result2.get();
				// Stored as size:0:style:family with the size truncated to an int, e.g. 12.5 pt
				// Serif in style Bold gives 12:0:Bold:Serif. The button is then redrawn from the
				// property rather than from f, so it shows what was stored.
				PropertyUtils.setProperty(fontProperty, (int)f.getSize()+":0:"+f.getStyle()+":"+f.getFamily());
				button.setFont(PropertyUtils.getFontProperty(fontProperty, fontProperty2));
			}
		}
		);
			

		result.setAlignment(Pos.CENTER_LEFT);

		// Removes fontProperty only; the button then shows whatever getFontProperty returns for
		// the two keys once fontProperty is gone.
		bindVisibilityToPreference(fontProperty, button, (event) -> {
			  PropertyUtils.removeProperty(fontProperty);
			  button.setFont(PropertyUtils.getFontProperty(fontProperty, fontProperty2));
		});
		return result;
	}

	/**
	 * Wraps control in a clickable node whose visible and managed flags both follow a boolean
	 * property built from the key, so a hidden wrapper takes no space in the row. The key need not
	 * be a font key; the colour rows use it too.
	 */
	private static void bindVisibilityToPreference(final String fontProperty, Node control, EventHandler<MouseEvent> clickEventHandler) {
		Node wrap = DialogUtils.wrapWithClickHandler(control, clickEventHandler);
		wrap.managedProperty().bind(wrap.visibleProperty());
		javafx.beans.property.Property<Boolean> simpleBooleanProperty = PropertyUtils.createBooleanProperty(fontProperty);
		wrap.visibleProperty().bind(simpleBooleanProperty);
	}



	public static Node createChoiceRow(final String label, final List<String> values, final String property, final int defaultvalue) {
		return createChoiceRowWithOffset(label, values, property, defaultvalue, 0);
	}

	public static Node createChoiceRowWithOffset(final String label, final List<String> values, final String property, final int defaultvalue, final int offset) {
		return createComboRow(label, values, cb -> {
			int startview = (int)PropertyUtils.getIntegerProperty(property, defaultvalue);
			// Stored values are shifted by offset: with offset 1 a stored 0 selects index 1, and
			// picking index 3 stores 2. indexOf returns the first equal string, so duplicate
			// labels all store the index of the first one.
			cb.getSelectionModel().select(startview+offset);
			cb.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
				PropertyUtils.setIntProperty(property, values.indexOf(newValue)-offset);
			});
		});
	}

	public static Node createChoiceRowWithAction(final String label, final List<String> values, final String property, final int defaultvalue, final Runnable redraw) {
		return createComboRow(label, values, cb -> {
			int startview = (int)PropertyUtils.getIntegerProperty(property, defaultvalue);
			cb.getSelectionModel().select(startview);
			cb.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
				// The write and redraw both run on CalendarData.backgroundExecutor, off the FX
				// thread, so any scene-graph change inside redraw has to go through
				// Platform.runLater.
				CalendarData.backgroundExecutor.submit(() -> {
					PropertyUtils.setIntProperty(property, values.indexOf(newValue));
					redraw.run();
				});
			});
		});
	}

	private static Node createComboRow(String label, final List<String> values, final ComboBoxConfigurer configurer) {
        HBox hBox3 = new HBox();
        hBox3.setSpacing(5);
        hBox3.setAlignment(Pos.BASELINE_LEFT);
        hBox3.getChildren().add(new Label(label));

        ComboBox cbBirthdayCalendar;
        cbBirthdayCalendar = new ComboBox();
        // configurer runs after the items are set, so its index-based selection finds the entries,
        // and before the combo box is added to the row.
        cbBirthdayCalendar.setItems(new ObservableListWrapper(values));
        configurer.configureComboBox(cbBirthdayCalendar);
		hBox3.getChildren().add(cbBirthdayCalendar);
		return hBox3;
	}



	public static Node createSliderWithLabel(String label,
			@Nullable final String localeKey,
			final String propertyCard, int defaultValue, int minvalue, int maxvalue) {
		final int fontMax = (int)PropertyUtils.getIntegerProperty(propertyCard, defaultValue);

		Slider st = new Slider(minvalue, maxvalue, fontMax);
		st.setPrefWidth(300);
		HBox labels = new HBox(4, new Label(label), st);

		javafx.scene.control.Label value;
		// localeKey is used directly as the format pattern for the shown value; it is not looked
		// up in a bundle.
		value = new Label(StringFormatter.format(localeKey, fontMax));
		labels.getChildren().add(value);

		st.valueProperty().addListener((value2, oldValue, newValue) -> {
			// Each move stores the truncated int value and refreshes the text with that same
			// number.
			PropertyUtils.setIntProperty(propertyCard, newValue.intValue());
			if (value!=null) {
				value.setText(StringFormatter.format(localeKey, newValue.intValue()));
			}
		});
		return labels;
	}

	public static Node createIntChoiceRow(String label, final List<String> values, final String property, final int defaultvalue) {
		return createComboRow(label, values, cb -> {
			int startview = (int)PropertyUtils.getIntegerProperty(property, defaultvalue);
			// Selects the entry whose text equals the stored number. When none does, indexOf gives
			// -1 and the selection is cleared.
			cb.getSelectionModel().select(values.indexOf(String.valueOf(startview)));
			cb.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
				// Entries are numeric strings, so parseInt of the picked text is the value stored.
				PropertyUtils.setIntProperty(property, Integer.parseInt((String) newValue));
			});
		});
	}

	public static Node createNumericChoiceRow(String label, final String property, final int defaultvalue, int min, int max) {
		List<String> values = new ArrayList<String>();
		// One entry per integer from min to max inclusive, e.g. 1 to 5 gives five entries; min
		// above max gives an empty list.
		for (int i = min; i<=max; i++) {
			values.add(String.valueOf(i));
		}
		return createComboRow(label, values, cb -> {
			int startview = (int)PropertyUtils.getIntegerProperty(property, defaultvalue);
			cb.getSelectionModel().select(values.indexOf(String.valueOf(startview)));
			cb.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
				PropertyUtils.setIntProperty(property, Integer.parseInt((String) newValue));
			});
		});
	}


	/**
	 * value2 is the property key. The list offers the 24 full hours in the current time format,
	 * e.g. 0:00 to 23:00 with H:mm.
	 */
	public static Node createTimeChoiceRow(String label, String value2, String defaultvalue) {
        LocalTime hour = LocalTime.MIDNIGHT;		
		final DateTimeFormatter formatter = getTimeFormatter();
		List<String> values;
		values = new ArrayList<String>();
		for (int i = 0; i<24; i++) {
			hour = hour.withHour(i);
			values.add(formatter.format(hour));
		}

		return createComboRow(label, values, cb -> {
			TimeOfDay startview = PropertyUtils.getTimeOfDayProperty(value2, defaultvalue);
			// Entries are in hour order, so the stored hour is also the index to select; stored
			// minutes have no list entry.
			cb.getSelectionModel().select(startview.hour);
			// A pick from the list stores that hour with minute 0. A text the formatter cannot
			// parse is printed and ignored.
			cb.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
				try {
					String selected = (String)cb.getSelectionModel().getSelectedItem();
					if (selected!=null) {
						LocalTime parse = LocalTime.from(formatter.parse(selected));
						PropertyUtils.setTimeOfDayProperty(value2, new TimeOfDay(parse.getHour(), 0));
					}
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			});

			// Handles values that do not come from the list, such as text typed into the editable
			// box of createEditableTimeRow. parseTime normalises the text, and its hour and minute
			// are stored.
			cb.valueProperty().addListener((value, oldValue, newValue) -> {
				LocalTime selected = parseTime((String)cb.getValue());
				if (selected!=null) {
					PropertyUtils.setTimeOfDayProperty(value2, new TimeOfDay(selected.getHour(), selected.getMinute()));
				}
			});
		});
	}

	public static Node createEditableTimeRow(String label, String propertyKey, String defaultTime) {
		Node timeChoiceRow = createTimeChoiceRow(label, propertyKey, defaultTime);
		ComboBox cb = findChildOfType(ComboBox.class, (Region)timeChoiceRow);
		// The value set here includes the stored minutes, e.g. 7:45, which the hour list cannot
		// show. Setting it fires the value listener, which writes the same time back.
		cb.setEditable(true);
		final DateTimeFormatter formatter = getTimeFormatter();
		cb.setValue(formatter.format(PropertyUtils.getLocalTimeProperty(propertyKey, defaultTime)));
		return timeChoiceRow;
	}

	@NotNull
	public static DateTimeFormatter getTimeFormatter() {
		DateTimeFormatter formatter;
		int timeFormat = (int) PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0);
		// Auto has 0, 12h has 1, 24h has 2
		if (timeFormat==0) {
			formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
		} else {
			if (timeFormat==1) {
				// The English locale keeps the AM/PM marker in English whatever the default locale
				// is, so 14:05 prints as 2:05 PM here and as 14:05 with H:mm. Every value other
				// than 0 and 1 gets H:mm.
				formatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
			} else {
				formatter = DateTimeFormatter.ofPattern("H:mm");
			}
		}
		return formatter;
	}

	public static Node createEditableTextRow(String label, final String propertyKey, String defaultText, @Nullable StringCallback callback) {
		HBox hBox3 = new HBox(5);
		hBox3.setAlignment(Pos.BASELINE_LEFT);
		hBox3.getChildren().add(new Label(label));

		ComboBox cbBirthdayCalendar;
		cbBirthdayCalendar = new ComboBox();
        cbBirthdayCalendar.setSkin(new EditableComboBoxSkin(cbBirthdayCalendar));

        cbBirthdayCalendar.setValue(PropertyUtils.getPropertyOrDefault(propertyKey, defaultText));
		// Each change is stored first and then passed to the callback, if one was given.
		cbBirthdayCalendar.valueProperty().addListener((value, oldValue, newValue) -> {
			PropertyUtils.setProperty(propertyKey, (String) newValue);
			if (callback!=null) {
				callback.handleString((String) newValue);
			}
		});

		hBox3.getChildren().add(cbBirthdayCalendar);
		return hBox3;
	}

	/**
	 * Normalises short input and then parses it with getTimeFormatter. An all-digit string of
	 * three or more characters gets a colon before its last two digits, so 930 becomes 9:30 and
	 * 1415 becomes 14:15. A single-digit hour then gets a leading zero, so 9:30 becomes 09:30.
	 * Returns null for null; text the formatter rejects throws DateTimeParseException.
	 */
	public static LocalTime parseTime(String value) {
		LocalTime selected = null;				
		if (value!=null) {
			final DateTimeFormatter formatter = getTimeFormatter();
			if (!value.contains(":")) {
				if (value.length()>=3) {
					if (java.util.regex.Pattern.matches("[0-9]+", value)) {
						value = value.substring(0,value.length()-2)+":"+value.substring(value.length()-2);
					}
				}
			}
			if (value.length()>1 && value.charAt(1)==':') {
				value = "0"+value;
			}
			selected = LocalTime.from(formatter.parse(value));
		}
		return selected;
	}


	public static CheckBox createCheckBox(String text, String propertyKey, boolean defaultValue) {
		return createCheckBoxWithListener(text, propertyKey, defaultValue, null);
	}

	public static CheckBox createCheckBoxWithListener(String text, String propertyKey, boolean defaultValue, ChangeCallback callback) {
		CheckBox checkBox = new CheckBox();
		checkBox.setText(text);
		checkBox.setWrapText(true);
		bindCheckBox(checkBox, propertyKey, defaultValue, callback);
		return checkBox;
	}

	public static void bindCheckBox(CheckBox checkBox, final String propertyKey,
			boolean defaultValue, @Nullable final ChangeCallback callback) {
		// The box is bound both ways to the property PropertyUtils creates. The listener also
		// stores the value, notifies all redraw listeners and then calls callback, and it fires
		// for changes coming from either side of the binding.
		checkBox.selectedProperty().bindBidirectional(PropertyUtils.createBooleanProperty(propertyKey, defaultValue, false));
		checkBox.selectedProperty().addListener((value, oldValue, newValue) -> {
            PropertyUtils.setBooleanProperty(propertyKey, newValue);
            PropertyUtils.notifyRedrawListeners();
            if (callback!=null) {
                callback.changed();
            }
        });
	}


	/**
	 * x is a pixel distance added to currentPosition, an hvalue between 0 and 1. Content 1200 px
	 * wide in a 400 px pane gives 800 scrollable px, so from 0.25 an x of 200 gives 0.25 + 0.25 =
	 * 0.5, clamped to 0..1. Nothing happens when the content fits.
	 */
	public static void scrollHorizontallyTo(ScrollPane daysScrollPane, double x, double currentPosition) {
		double maxWidth = daysScrollPane.getContent().getBoundsInLocal().getWidth();
		double scrollWidth = maxWidth-daysScrollPane.getWidth();
		if (scrollWidth>0) {
			daysScrollPane.setHvalue(Math.max(0, Math.min(1, currentPosition + ((double)(x) / (double)scrollWidth))));
		}
	}

    /**
     * Vertical counterpart of scrollHorizontallyTo, with the same conversion from pixels to a
     * fraction and the same clamping.
     */
    public static void scrollVerticallyTo(ScrollPane splEvents, double y, double currentPosition) {
		double maxHeight = splEvents.getContent().getBoundsInLocal().getHeight();
		double scrollHeight = maxHeight- splEvents.getHeight();
		if (scrollHeight>0) {
			splEvents.setVvalue(Math.max(0, Math.min(1, currentPosition + ((double)(y) / (double)scrollHeight))));
		}
	}

    /**
     * y is an absolute pixel offset from the top. Content 2000 px high in a 500 px pane gives 1500
     * scrollable px, so y = 750 sets vvalue 0.5; offsets past the end are capped at 1.
     */
    public static void scrollToPosition(ScrollPane sp, int y, boolean animate) {
		double maxHeight = sp.getContent().getBoundsInLocal().getHeight();
		double scrollHeight = maxHeight- sp.getHeight();
		if (scrollHeight!=0) {
			if (animate) {
		        final Timeline timeline = new Timeline();
		        // Animates over 250 ms to just short of the target; the finish handler then sets
		        // the exact value.
		        timeline.getKeyFrames().addAll(
		            new KeyFrame(
		                    Duration.ZERO,
		                    new KeyValue(sp.vvalueProperty(), sp.getVvalue())
		                ),
		            new KeyFrame(
		                    Duration.millis(250),
		                    new KeyValue(sp.vvalueProperty(), Math.min(1, (double)y / scrollHeight - 0.0001))
		                )
		            );
		        timeline.play();
				timeline.setOnFinished(event -> {
					sp.setVvalue(Math.min(1, (double)y / scrollHeight));
					// Set once more later on the FX thread
					Platform.runLater(() -> sp.setVvalue(Math.min(1, (double)y / scrollHeight)));
				});
			} else {
				sp.setVvalue(Math.min(1, (double)y / scrollHeight));
			}
		}
	}

    /**
     * Inverse of scrollToPosition: 1500 scrollable px at vvalue 0.5 gives 750 px. This relies on
     * the default 0..1 vvalue range.
     */
    public static double getVerticalScrollOffset(ScrollPane sp) {
		double maxHeight = sp.getContent().getBoundsInLocal().getHeight();
		double actualOffset = (maxHeight- sp.getHeight())*sp.getVvalue();
		return actualOffset;
	}

	public static double getHorizontalScrollOffset(ScrollPane sp) {
		double maxWidth = sp.getContent().getBoundsInLocal().getWidth();
		double actualOffset = (maxWidth- sp.getWidth())*sp.getHvalue();
		return actualOffset;
	}

	public static ImageView createEventIconView(SimpleEvent event, CalendarData cd,
			HBox container, Integer insertionPosition) {
		String iconURL = event.getIconURL(cd);
		return addIconView(iconURL, container, insertionPosition);
	}

	/**
	 * Creates an image view with the cached icon for the given URL and gives it the id <code>eventIconView</code>.
	 *
	 * @param iconURL
	 * @param container If not <code>null</code>, views with the id <code>eventIconView</code> are removed from the container and the new image view is added to it.
	 * @param insertionPosition If not <code>null</code>, inserts it at the given position in <code>container</code>.
	 * @return the image view, or <code>null</code> if there is no image
	 */
	public static ImageView addIconView(String iconURL, HBox container, Integer insertionPosition) {
		if (iconURL != null) {
			CachedWeblinkImage first = ImageCache.getInstance().getImage(iconURL);
			if (first != null) {
				Image imageview = first.get_JavaFXImage();
				if (imageview!=null) {
					ImageView result = new ImageView(imageview);
					result.setPreserveRatio(true);
					// The height is fixed at 16 px, and the width follows the image's aspect
					// ratio.
					result.setFitHeight(16);
					if (container!=null) {
						HBox.setMargin(result, new Insets(0, 0, 0, 0));
						result.setId("eventIconView");

						// Earlier icons with this id are removed first, so a repeated call
						// replaces the icon instead of adding another; insertionPosition counts
						// positions after that removal.
						FilteredList<Node> r = container.getChildren().filtered(n -> StringUtils.equals(n.getId(), "eventIconView"));
						container.getChildren().removeAll(r);
						if (insertionPosition!=null) {
							container.getChildren().add(insertionPosition, result);
						} else {
						  container.getChildren().add(result);
						}
					}
					return result;
				}
			}
		}
		return null;
	}

	public static void addChild(Pane pane, Node child) {
		pane.getChildren().add(child);
	}

	public static void addAnchoredChild(AnchorPane horizontalBackground, Node child) {
		horizontalBackground.getChildren().add(child);
		anchorToEdges(child);
	}

	public static void anchorToEdges(Node child) {
		AnchorPane.setLeftAnchor(child, 0.0);
		AnchorPane.setRightAnchor(child, 0.0);
		AnchorPane.setTopAnchor(child, 0.0);
		AnchorPane.setBottomAnchor(child, 0.0);
	}



	/**
	 * Splits text into plain Text runs and clickable links. Candidates are collected per kind,
	 * sorted by start and laid out left to right. A candidate that starts inside one already drawn
	 * is skipped.
	 */
	public static TextFlow createLinkifiedText(String text, ViewContext viewContext, @Nullable Font font, @Nullable Color activeColor, boolean isAndroid, boolean onlyPhone) {
		List<TextBlock> blocks = new ArrayList<TextBlock>();
		List<TextBlock> webOnes = new ArrayList<TextBlock>();
		String LEGALURLCHARACTERS = "A-Za-z0-9-\\._~:/\\?#\\[\\]@\\!\\$&'\\(\\)\\*\\+,;%=";
		// E-mail candidates are looked for only when isAndroid is set. They are added before the
		// web candidates, which decides ties after sorting.
		if (isAndroid) {
			findTextMatches(text, blocks, "([^\\s]+@[^\\s]+\\.+[^\\s]+)", TextBlock.Type.EMAIL);
		}
		findTextMatches(text, webOnes, "(([" + LEGALURLCHARACTERS + "]+\\.[" + LEGALURLCHARACTERS + "]+)|([a-z]+://[^\\s]+))", TextBlock.Type.WEB);
		// Nochmal alle außer die, die echte URLs sind überspringen
		for (Iterator<TextBlock> iterator = webOnes.iterator(); iterator.hasNext();) {
		    TextBlock textBlock3 = iterator.next();
            try {
                URI.create(text.substring(textBlock3.start, textBlock3.end));
            } catch (IllegalArgumentException e) {
                try {
                    URL url = new URL("http://" + text.substring(textBlock3.start, textBlock3.end));
                    String tld = StringUtils.substringAfterLast(url.getHost(), ".");
                    if (!DomainValidator.getInstance().isValidTld(tld)) {
                        iterator.remove();
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    iterator.remove();
                }
            }
		}
		blocks.addAll(webOnes);

		if (onlyPhone) {
			// Any run of six or more digits, dashes or slashes
			findTextMatches(text, blocks, "([0-9\\-/][0-9\\-/][0-9\\-/][0-9\\-/][0-9\\-/][0-9\\-/]+)", TextBlock.Type.PHONE);
		}
		
		Collections.sort(blocks);
		TextFlow textflow = new TextFlow();
		int prevpos = 0;
		for (TextBlock block: blocks) {
			// A block that starts before prevpos overlaps the one just drawn and is dropped. Each
			// accepted block is preceded by a Text for the gap, which may be empty.
			if (block.start>=prevpos) {
				Text t = new Text(text.substring(prevpos, block.start));
				if (font!=null) {
					t.setFont(font);
				}
				if (activeColor!=null) {
					t.setFill(activeColor);
				} else {
					// Without an explicit colour the run gets style classes, so the stylesheet
					// sets its colour.
					t.getStyleClass().add("text-flow-default-color");
					t.getStyleClass().add("text");
				}
				textflow.getChildren().add(t);
				String blocktext = text.substring(block.start, block.end);
				switch (block.type) {
				case WEB: {
					ClickableHyperlink hl = new ClickableHyperlink(blocktext, viewContext);
					if (font!=null) {
						hl.setFont(font);
					}
					textflow.getChildren().add(hl);
					break;
				}
				case EMAIL: {
					ClickableHyperlink hl = new ClickableHyperlink(blocktext, "mailto:"+blocktext, viewContext);
					if (font!=null) {
						hl.setFont(font);
					}
					textflow.getChildren().add(hl);
					break;
				}
				case PHONE: {
					PhoneHyperlink hl = new PhoneHyperlink(blocktext, viewContext);
					if (font!=null) {
						hl.setFont(font);
					}
					textflow.getChildren().add(hl);
					break;
				}
				}
				prevpos = block.end;
			}
		}
		// Covers what follows the last link, or the whole text when nothing matched.
		Text remainder = new Text(text.substring(prevpos, text.length()));
        remainder.getStyleClass().add("textblock");
		if (font!=null) {
			remainder.setFont(font);
		}
		if (activeColor!=null) {
			remainder.setFill(activeColor);
		} else {
			remainder.getStyleClass().add("text-flow-default-color");
            remainder.getStyleClass().add("text");
		}
		textflow.getChildren().add(remainder);
		return textflow;
	}

	/**
	 * Records the bounds of group 1 for each match; end is exclusive, as Matcher.end is.
	 */
	private static void findTextMatches(String text, List<TextBlock> blocks, String patternString, TextBlock.Type type) {
		Pattern p = Pattern.compile(patternString);
		Matcher m = p.matcher(text);
		while (m.find()) {
			blocks.add(new TextBlock(m.start(1), m.end(1), type));
		}
	}

	public static Callback<ListView<Timerange>, ListCell<Timerange>> createTimerangeCellFactory(final ResourceBundle language) {
		return new TimerangeCellFactory(language);
	}

	public static Callback<ListView<Calendar>, ListCell<Calendar>> createCalendarCellFactory() {
		return new CalendarTitleCellFactory();
	}

	public static Callback<ListView<Calendar>, ListCell<Calendar>> createColoredCalendarCellFactory() {
		return new CalendarSwatchCellFactory();
	}

	public static Node createPlusButton(EventHandler<MouseEvent> eventHandler) {
		ImageView createAdjustedIcon = EventFormatter.createAdjustedIcon("plusbutton.png", null, 16);
		createAdjustedIcon.setOnMouseClicked(eventHandler);
		return createAdjustedIcon;
	}
	public static Node createMinusButton(EventHandler<MouseEvent> eventHandler) {
		ImageView createAdjustedIcon = EventFormatter.createAdjustedIcon("minusbutton.png", null, 16);
		createAdjustedIcon.setOnMouseClicked(eventHandler);
		return createAdjustedIcon;
	}


	public static String encryptAes(String strEncrypted, String smtpPassword) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			// strEncrypted is the plaintext, and the UTF-8 bytes of smtpPassword are used as the
			// AES key itself. Cipher.init therefore accepts only 16, 24 or 32 bytes and throws
			// InvalidKeyException for any other length.
			SecretKeySpec secretKeySpec = new SecretKeySpec(smtpPassword.getBytes(StandardCharsets.UTF_8), "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			// Random IV for each encryption (12 bytes)
			SecureRandom random = new SecureRandom();
			// decryptAes takes this IV from the second part of the output, so it is not kept
			// anywhere else.
			byte[] iv = new byte[12];
			random.nextBytes(iv);

			// Initialize for encryption
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv); // 128-bit auth tag
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmSpec);

			// Encrypt data
			byte[] ciphertext = cipher.doFinal(strEncrypted.getBytes(StandardCharsets.UTF_8));

			// Encode as Base64 for storage
			String ivBase64 = Base64.getEncoder().encodeToString(iv);
			// The GCM ciphertext already ends with the 16-byte tag, so a 5-byte plaintext gives 21
			// bytes and 28 Base64 characters, and the IV gives 16. Base64 never contains a colon,
			// so splitting the result on colons yields exactly three parts.
			String ciphertextBase64 = Base64.getEncoder().encodeToString(ciphertext);
			// Prefix with version tag
			return "ENCV3:" + ivBase64 + ":" + ciphertextBase64;
	}

	public static String decryptAes(String encrypted, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Check prefix
		String[] parts = encrypted.split(":");
		String transformation = "AES/GCM/NoPadding";
		// Only input with exactly three parts led by ENCV3 takes the GCM path. A changed IV,
		// ciphertext or key makes doFinal throw AEADBadTagException, which is a
		// BadPaddingException.
		if (parts.length == 3 && parts[0].equals("ENCV3")) {
			byte[] iv = Base64.getDecoder().decode(parts[1]);
			byte[] ciphertext = Base64.getDecoder().decode(parts[2]);

			SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES");
			Cipher cipher = Cipher.getInstance(transformation);

			GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmSpec);

			byte[] plaintext = cipher.doFinal(ciphertext);
			return new String(plaintext, StandardCharsets.UTF_8);
		}  
		else {
			// Any other input is read as one Base64 block under AES/ECB/PKCS5Padding from the
			// SunJCE provider. On this path the key bytes and the decoded text use the platform
			// default charset instead of UTF-8.
			transformation = transformation.replace("/GCM", "/ECB").replace("NoPadding","PKCS5Padding");
			String AES = password;
			SecretKeySpec skeySpec = new SecretKeySpec(AES.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encrypted));
			return new String(decrypted);
		}
	}

	public static String fetchUrlText(String url) {
		// Delegates to HttpClientFactory with no credentials.
		return HttpClientFactory.fetchWithAuth(url, (String) null);
	}

	@SneakyThrows
	public static void downloadToStream(String src, OutputStream stream) {
		OkHttpClient httpclient = HttpClientFactory.getClient();
		Request request = new Request.Builder().url(src).build();
		// A synchronous OkHttp call on the calling thread. On success the body is copied and the
		// caller's stream is closed. On any other status a ClientProtocolException escapes
		// unchecked through @SneakyThrows and the stream is left to the caller. The body is closed
		// in every case.
		Response response = httpclient.newCall(request).execute();
		try {
			if (response.isSuccessful() && response.body() != null) {
				MailUtils.copyStream(response.body().byteStream(), stream);
				stream.close();
			} else {
				throw new ClientProtocolException("Unexpected response status: " + response.code());
			}
		} finally {
			if (response.body() != null) {
				response.body().close();
			}
		}
	}

	public static InstallationType getInstallationType() {
		// Tells the packaging apart by the location of the jar that holds SettingsSystem. A
		// versioned jar in a .app bundle's Contents/Java folder is APP, and one in an app folder
		// is EXE. Otherwise Linux with Java 14 or later gives JAR14_LINUX, and everything else
		// gives JAR.
		String location = SettingsSystem.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		if (location.matches(".*/PrileLia.app/Contents/Java/PrileLiaDesktop-[0-9\\.]+-jfx.jar$")) {
			return InstallationType.APP;
		} else if (location.matches(".*/app/PrileLiaDesktop-[0-9\\.]+-jfx.jar$")) {
			return InstallationType.EXE;
		} else {
			String versionString = System.getProperty("java.version");

			// Only the part before the first dot is parsed: 17.0.2 gives 17, and 1.8.0_292 gives
			// 1.
			if (SystemUtils.IS_OS_LINUX && Integer.parseInt(StringUtils.substringBefore(versionString, "."))>=14) {
				return InstallationType.JAR14_LINUX;
			}
			return InstallationType.JAR;
		}
	}

	public static File getInstallDirectory() throws URISyntaxException {
		String path = SettingsSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		// APP and EXE strip the matched tail from the jar path. The JAR cases fall through to the
		// jar's grandparent, e.g. /opt/x/lib/a.jar gives /opt/x.
		switch (getInstallationType()) {
			case APP:
				return new File(path.replaceFirst("PrileLia.app/Contents/Java/PrileLiaDesktop-[0-9\\.]+-jfx.jar$", ""));
			case EXE:
				return new File(path.replaceFirst("app/PrileLiaDesktop-[0-9\\.]+-jfx.jar$", ""));
			case JAR:
			case JAR14_LINUX:
		}
		return new File(path).getParentFile().getParentFile();
	}


	/**
	 * Computes whether a 24 hour clock is to be used.
	 *
	 * @return <code>true</code> if it is a 24-hour clock
	 */
	public static boolean usesTwentyFourHourClock() {
		boolean result = false;
		int timeFormat = (int) PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0);
		// Setting 1 matches neither branch and so returns the false result.
		if (timeFormat!=0) {
			// Auto has 0, 1 for 12h, 2 for 24h
			if (timeFormat==2) {
				return true;
			} 
		} else {
			// In automatic mode the long time pattern of the default locale decides: HH:mm:ss z
			// contains H and counts as 24-hour, while h:mm:ss a z does not. A formatter that is
			// not a SimpleDateFormat counts as 12-hour.
			DateFormat timeInstance = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());
			if (timeInstance instanceof SimpleDateFormat) {
				SimpleDateFormat sdf = (SimpleDateFormat) timeInstance;
				String pattern = sdf.toPattern();
				if (pattern.indexOf('H')>=0) {
					return true;
				}
			}
		}
		return result;
	}



	/**
	 * Calls the visitor on each node before its descendants; the starting region itself is not
	 * visited.
	 */
	public static void forEachNode(Region pane, NodeVisitor nodeVisitor) {
		// Neue Liste, damit nichts gleichzeitig verändert wird
		for (Node n : new ArrayList<Node>(pane.getChildrenUnmodifiable())) {
			nodeVisitor.onNode(n);
			// A SplitPane is walked through its items, which are its content, rather than through
			// the children of its skin.
			if (n instanceof SplitPane) {
				forEachSplitNode((SplitPane) n, nodeVisitor);
			} else if (n instanceof Region) {
				forEachNode((Region) n, nodeVisitor);
			}
		}
	}

	private static void forEachSplitNode(SplitPane n, NodeVisitor nodeVisitor) {
		for (Node no : n.getItems()) {
			nodeVisitor.onNode(no);
			if (no instanceof SplitPane) {
				forEachSplitNode((SplitPane) no, nodeVisitor);
			} else if (no instanceof Region) {
				forEachNode((Region) no, nodeVisitor);
			}
		}
	}


	/**
	 * Unlike forEachNode, the visitor also gets the starting node. A TabPane contributes only the
	 * content of its selected tab, so other tabs are not visited. The child list is not copied, so
	 * the visitor cannot add or remove children while the walk runs.
	 */
	public static void forEachDescendant(Node pane, NodeVisitor nodeVisitor) {
		nodeVisitor.onNode(pane);
		if (pane instanceof Region) {
			for (Node n : ((Region) pane).getChildrenUnmodifiable()) {
				nodeVisitor.onNode(n);
				if (n instanceof SplitPane) {
					forEachSplitNodeWithTabs((SplitPane) n, nodeVisitor);
				} else if (n instanceof TabPane) {
					TabPane tabPane = (TabPane) n;
					Tab selectedItem = tabPane.getSelectionModel().getSelectedItem();
					forEachDescendant(selectedItem.getContent(), nodeVisitor);
				} else if (n instanceof Region) {
					forEachDescendant((Region) n, nodeVisitor);
				}
			}
		}
	}


	/**
	 * The same walk as forEachSplitNode, but it descends through forEachDescendant, so tab panes
	 * inside split panes are handled too.
	 */
	private static void forEachSplitNodeWithTabs(SplitPane n, NodeVisitor nodeVisitor) {
		for (Node no : n.getItems()) {
			nodeVisitor.onNode(no);
			if (no instanceof SplitPane) {
				forEachSplitNodeWithTabs((SplitPane) no, nodeVisitor);
			} else if (no instanceof TabPane) {
				TabPane tabPane = (TabPane) no;
				Tab selectedItem = tabPane.getSelectionModel().getSelectedItem();
				forEachDescendant(selectedItem.getContent(), nodeVisitor);
			} else if (no instanceof Region) {
				forEachDescendant((Region) no, nodeVisitor);
			}
		}
	}


	/**
	 * Prints nodes starting from a Region.
	 *
	 * @param window              owner of the print dialog
	 * @param pageLayout          page layout data
	 * @param regionProvider      called multiple times to get a node for each page to print
	 */
	public static void printRegions(Window window, final PageLayout pageLayout, RegionProvider regionProvider) {
		// Once the dialog is accepted, a new thread drives the job. Each region is fetched and
		// prepared on the FX thread through callOnFxThread and then printed from the worker
		// thread, until the provider returns null or a page fails.
		PrinterJob job = PrinterJob.createPrinterJob();
		if (job != null && job.showPrintDialog(window)) {
			new Thread(() -> {
				try {
					Region next;
					int numpages = 0;
					boolean printOk = true;
					while (true) {
						next = callOnFxThread(() -> {
							Region next2 = regionProvider.getRegion();
							if (next2!=null) {
								prepareForPrint(next2, pageLayout);
							}
							return next2;
						});
						if (next!=null) {
							printOk = job.printPage(pageLayout, next);
							numpages++;
						} else {
							break;
						}
						// A failed page stops the loop and skips the padding and endJob below.
						if (!printOk) {
							break;
						}
					}
					if (printOk) {
						if (emptyPageCheckPending) {
							emptyPageCheckPending = false;
							if (numpages == 0 || numpages == 1) {
								// Only once: add an empty page when at most one page was printed
								next = callOnFxThread(() -> {
									VBox emptyPage = new VBox();
									prepareForPrint(emptyPage, pageLayout);
									return emptyPage;
								});
								job.printPage(pageLayout, next);
							}
						}
						job.endJob();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}).start();
		}
	}


	/**
	 * Prepare given node on the JavaFX thread to get rendered on the calling thread. The page layout is passed in as the printable area has an influence on the size of the rendered area.
	 */
	private static void prepareForPrint(Region r, PageLayout pageLayout2) {
		// Pinning min and max to the preferred size makes the preferred size set below the exact
		// layout size.
		r.setMinWidth(Region.USE_PREF_SIZE);
		r.setMinHeight(Region.USE_PREF_SIZE);
		r.setMaxWidth(Region.USE_PREF_SIZE);
		r.setMaxHeight(Region.USE_PREF_SIZE);

		final double printableWidth = pageLayout2.getPrintableWidth();
		final double printableHeight = pageLayout2.getPrintableHeight();
		// Laid out at twice the printable area and drawn at half scale, so more content fits on a
		// page. A 540 x 720 pt area is laid out at 1080 x 1440 and printed at 540 x 720.
		r.setPrefWidth(printableWidth * 2);
		r.setPrefHeight(printableHeight * 2);
		r.getTransforms().add(new Scale(0.5, 0.5));
		Group group = new Group();
		// Adding r to a fresh Group detaches it from any previous parent.
		group.getChildren().add(r);
		// Notwendig, damit die Größeninformationen aktuell werden, bevor die Seite gedruckt wird!
		group.applyCss();
		group.layout();

		// Make all label and text fonts Helvetica
		Utils.forEachNode(r, n -> {
			// The swap happens after layout and keeps each node's font size.
			if (n instanceof Label) {
				Label l = (Label) n;
				Font f = Font.font("Helvetica", l.getFont().getSize());
				l.setFont(f);
			}
			if (n instanceof Text) {
				Text l = (Text) n;
				Font f = Font.font("Helvetica", l.getFont().getSize());
				l.setFont(f);
			}
		});
	}


	/**
	 * Runs the callable on the JavaFX thread and waits for its result.
	 *
	 * @param callable The method
	 * @param <T>      The return type
	 * @return The return value of the callable
	 */
	private static <T> T callOnFxThread(Callable<T> callable) {
		// On the FX thread the callable runs directly, and checked exceptions are wrapped in
		// RuntimeException.
		if (Platform.isFxApplicationThread()) {
			try {
				return callable.call();
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		// On any other thread it is posted with runLater, and the caller blocks on the latch until
		// it has run. An interrupt while waiting restores the flag and throws. Whatever the
		// callable threw is rethrown as is when unchecked and wrapped otherwise.
		CountDownLatch latch = new CountDownLatch(1);
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Throwable> throwable = new AtomicReference<Throwable>();

		Platform.runLater(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable ex) {
				throwable.set(ex);
			} finally {
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(ex);
		}
		Throwable throwable1 = throwable.get();
		if (throwable1 != null) {
			if (throwable1 instanceof RuntimeException) {
				throw (RuntimeException) throwable1;
			} else if (throwable1 instanceof Error) {
				throw (Error) throwable1;
			} else {
				throw new RuntimeException(throwable1);
			}
		}
		return result.get();
	}

	public static String getReminderDaysText(ResourceBundle language) {
		// The landdays setting, default 7, is inserted into the reminderDays text.
		return StringFormatter.format(
				language.getString("reminderDays"),
				PropertyUtils.getIntegerProperty("landdays", 7));
	}


	/**
	 * Can't directly insert a property into an URL, use this method.
	 */
	public static String urlEncode(String value) {
		try {
			// Uses form encoding: a space becomes +, so a b&c gives a+b%26c. Every Java platform
			// must support UTF-8, so in practice the catch does not run.
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}


	public static List<String> listOf(final String... strings) {
		// Returns a new mutable ArrayList, unlike Arrays.asList or List.of.
		List<String> result = new ArrayList<String>();
		for (final String s: strings) {
			result.add(s);
		}
		return result;
	}


	/**
	 * Creates a namespace-aware SAX parser that does not load external entities.
	 *
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory;
		parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		// Turns off external general and parameter entities and, through the apache.org feature,
		// the loading of an external DTD. A parser that does not recognise one of these features
		// makes setFeature throw.
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = parserFactory.newSAXParser();
		return parser;
	}


	/**
	 * @param strings
	 * @return Returns the first string that contains at least one non-whitespace character, or an empty string if there is no such string in the list.
	 */
	@NotNull
	public static String firstNonBlank(final String... strings) {
		for (String z: strings) {
			// Returns the original string rather than the trimmed one and skips nulls: ("", "  ",
			// " x ") gives " x ".
			if (!StringUtils.isBlank(StringUtils.trim(z))) {
				return z;
			}
		}
		return "";
	}


	public static boolean isSyncDue(String propertyKey, boolean quickView) {
		Date now = new Date();
		// Zeitpunkte in der Zukunft auf jetzt zurücksetzen
		Date calendarsFetched = PropertyUtils.getDateProperty(propertyKey, new Date(0));
		if (calendarsFetched.after(now)) {
			calendarsFetched = now;
			PropertyUtils.setDateProperty(propertyKey, now);
		}
		// Minutes since the stored time. The default of the epoch makes the first call due; stored
		// 10:00 and now 10:45 give 45, which is due against 30.
		long diffminutes = (now.getTime()-calendarsFetched.getTime())/1000/60;
		int syncDue = 30;
		if (quickView) {
			// user options, default true
			if (!PropertyUtils.getBooleanProperty("syncquicksync", true)) {
				syncDue = 60;
			}
		}
		// A check that finds the sync due stores now at once, so calling this also claims the
		// sync, and a second call right after returns false. Quick views wait 60 minutes instead
		// of 30 only when syncquicksync is off.
		if (diffminutes>=syncDue) {
			PropertyUtils.setDateProperty(propertyKey, now);
			return true;
		}
		return false;
	}


	public static boolean usesTwelveHourClock() {
		return !usesTwentyFourHourClock();
	}

	/** True when the node is visible in a window that is showing. */
	public static boolean isDisplayed(Node node) {
		// isVisible reads only the node's own flag, so a node inside a hidden parent still counts
		// as displayed.
		return node != null && node.isVisible() && node.getScene() != null && node.getScene().getWindow() != null
				&& node.getScene().getWindow().isShowing();
	}

	public static long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Heap in use by this JVM in MiB, as opposed to getTotalMemoryMb, which reports physical
		// memory.
		return (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
	}

	public static Region fillWidth(Region region) {
		region.setMaxWidth(Double.MAX_VALUE);
		return growHorizontally(region);
	}

	public static void registerShortcuts(ReadOnlyObjectProperty<Scene> sceneProperty, Map<? extends KeyCombination, Runnable> shortcuts) {
		// Copying into a HashMap keeps later changes to shortcuts away from the scenes and widens
		// the key type to what bindAccelerators expects.
		bindAccelerators(sceneProperty, new java.util.HashMap<KeyCombination, Runnable>(shortcuts));
	}

	/** A found link, e-mail address or phone number in a text: its range and kind. */
	public static final class TextBlock implements Comparable<TextBlock> {
		public enum Type { WEB, EMAIL, PHONE }

		public final int start;
		public final int end;
		public final Type type;

		public TextBlock(int start, int end, Type type) {
			this.start = start;
			this.end = end;
			this.type = type;
		}

		@Override
		public int compareTo(TextBlock o) {
			// Orders by start only. Blocks with the same start compare equal, so the stable sort
			// in createLinkifiedText keeps them in insertion order.
			return Integer.compare(start, o.start);
		}
	}

	/**
	 * Returned by getInstallationType; getInstallDirectory picks how it derives the install folder
	 * from it.
	 */
	public enum InstallationType { APP, EXE, JAR, JAR14_LINUX }

	/** Units of a reminder offset, with the bundle key of their name. */
	public enum Timerange {
		MINUTES("minutes"), HOURS("hours"), DAYS("days"), WEEKS("weeks");

		private final String resourceBundleKey;

		Timerange(String resourceBundleKey) {
			this.resourceBundleKey = resourceBundleKey;
		}

		public String getResourceBundleKey() {
			return resourceBundleKey;
		}
	}

	/** The calendar filter of a view's settings, with a warning while calendars are hidden. */
	public static class CalendarFilterNode extends VBox {

		private final Redrawable filterRefresher;

		public CalendarFilterNode(ResourceBundle language, ViewContext viewContext, final String property) {
			super(5);
			// With writeImmediately true the property holds the pks of unchecked calendars, which
			// is what the warning below counts.
			this.getChildren().add(Utils
					.createCalendarFilterRow(language.getString("calendars"), viewContext.settingsController.getCalendars(), property, true));

			final Label warnfilteredCalendarsAlt;
			this.getChildren().add(warnfilteredCalendarsAlt = new Label());
			warnfilteredCalendarsAlt.getStyleClass().add("warnfilteredcalendars");

			// Warnung anzeigen, wenn Kalender ausgeblendet sind
			filterRefresher = () -> {
				final Set<Integer> hiddenCalendars = PropertyUtils.getIntegerSetProperty(property, "");
				if (hiddenCalendars.size()>0) {
					// Three unchecked calendars pass 3 into the calendarshidden text; with none
					// unchecked the label is cleared.
					warnfilteredCalendarsAlt.setText(StringFormatter.format(language.getString("calendarshidden"), hiddenCalendars.size()));
				} else {
					warnfilteredCalendarsAlt.setText("");
				}
			};
			PropertyUtils.registerRedrawListener(filterRefresher, property);
			// Run once so the label is correct before the first change.
			filterRefresher.redraw();
		}
	}
}
