/*
 * Builds the general and expert sections of a settings form, adding rows one after another to the
 * inherited form, each row bound to a named preference key, and also offers static keyword export
 * and import through JSON files. Several rows share a callback that refreshes the calendar data
 * and then updates the actions manager. Export saves every keyword and keyword action, with
 * calendar ids replaced by calendar display titles. Import reverses that mapping, replaces all
 * stored keywords and actions inside one transaction and reloads the keyword registry, so the two
 * static methods form a round trip.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.foundation.ChangeCallback;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Keyword;
import com.prilelia.desktop.model.db.KeywordAction;
import com.prilelia.desktop.model.db.KeywordRegistry;
import com.prilelia.desktop.model.json.JsonKeywordsExport;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.WeekdaysSettings;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.custom.RadioOption;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import lombok.SneakyThrows;

import mslinks.ShellLink;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**Contains the generic controls of the settings view.
 */
public class SettingsListViewDisplayAndUseGeneral extends BasePaneSettingsVBox {

    /**
     * Redraw listener for the birthday-related preference keys registered further down; it is
     * handed this pane as its owner.
     */
    private final Redrawable listener = new BirthdaysContactsRedrawListener(this);
    /**
     * Calendar data from the view context; the calendar filter rows and both keyword file buttons
     * read from it.
     */
    final CalendarData calendarRepository;
	
	public SettingsListViewDisplayAndUseGeneral(ViewContext data) {
		super(data.bundle);

		final ResourceBundle r = data.bundle;
		calendarRepository = data.settings;
		
        // Refreshes the calendar data and the views after a display setting has changed.
        ChangeCallback changeCallback = new ChangeCallback() {
            @Override
            public void changed() {
                // The data is refreshed before the actions manager updates, so the update works
                // from the changed settings.
                data.settings.refresh();
                data.actionsManager.update();
            }
        };

        {
			// Rows appear in the order they are added, so the order of the following calls is the
			// order shown to the user.
			form.addSectionHeader(r.getString("general"));
			
			{
				List<String> l = new ArrayList<>();
				SimpleDateFormat sdf = new SimpleDateFormat();
				l.add(r.getString("defaultstring"));
				// getWeekdays returns eight entries whose index 0 is empty and whose indices 1 to
				// 7 run from Sunday to Saturday in the default locale, so subList(1, 8) adds the
				// seven names and the list becomes default, Sunday, …, Saturday.
				l.addAll(Arrays.asList(sdf.getDateFormatSymbols().getWeekdays()).subList(1, 8));
                form.addNodeAt(Utils.createChoiceRow(r.getString("firstdayweek"), l, "firstdayweek", 0), null, 0);
            }
            form.addNodeAt(Utils.createChoiceRow(r.getString("dateformat"), Utils.listOf(new String[]{r.getString("defaultstring"), "dd.MM.yy", "MM/dd/yy", "dd/MM/yy", "yyyy-MM-dd"}), "dateformat", 0), null, 0);
            // The time format choice is stored under "maintenanceforcetimeformat", not under a key
            // named after the label.
            form.addNodeAt(Utils.createChoiceRow(r.getString("timeformat"), Utils.listOf(new String[]{r.getString("defaultstring"), "03:00 PM", "15:00"}), "maintenanceforcetimeformat", 0), null, 0);
			
			// The option to jump back to today after restoring is offered only on Windows and
			// Linux.
			if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_LINUX) {
		        form.addNodeAt(Utils.createCheckBox(r.getString("todayafterrestore"), "todayonresume", false), null, 0);
			}

            form.addNodeAt(Utils.createCheckBox(r.getString("isoweek"), "isoweek", false), null, 0);

            form.addNodeAt(Utils.createCheckBox(r.getString("proprietarycolors"), "proprietarycolors", false), null, 0);
            form.addNodeAt(Utils.createCheckBox(r.getString("intensifyeventcolors"), "gencolint", true), null, 0);
            form.addNodeAt(Utils.createCheckBox(r.getString("invertcoloronbrightbackground"), "alldayfontcolorswitchbg", false), null, 0);
			
			form.addCheckBoxWithSubItems(r.getString("displaybirthdaysfromcontacts"), new BooleanPreference("displaycontactsbirthdays", false), new BirthdaySettingsBuilder(this, r), null);
			// One listener covers the contact birthday keys and the calendar birthday keys, so a
			// change in either birthday section triggers a redraw.
			PropertyUtils.registerRedrawListener(listener, "displaycontactsbirthdays", "displaycontactsbirthdaysage", "displaycontactsbirthdaysbirthyear", "gcalbirthdays", "gcalbirthdayscolor");
			form.addCheckBoxWithSubItems(r.getString("displaygooglebirthdays"), new BooleanPreference("gcalbirthdays", true), new BirthdayColorSubItemPreparer(this, r), null);
			
			
			// Scenes are restyled at once, while the data refresh is queued with runLater so that
			// it runs after the current event handling finishes.
			form.addNodeAt(Utils.createChoiceRowWithAction(r.getString("theme"), Utils.listOf(new String[]{r.getString("themeclassic"), r.getString("thememodern")}), "generaltheme", 0, () -> {
                SceneStyler.refreshScenes();

                Platform.runLater(changeCallback::changed);
            }), null, 0);

			form.addNodeAt(Utils.createColorRow(r.getString("backgroundtoday"), "colorbackgroundtoday", PropertyUtils.defaultTodayBackgroundColor()), null, 0);
			form.addNodeAt(Utils.createColorRow(r.getString("backgroundweekend"), "colorbackgroundweekend", PropertyUtils.getDefaultWeekendBackgroundColor()), null, 0);
			form.addNodeAt(Utils.createColorRow(r.getString("backgroundnormal"), "colorbackgroundnormal", PropertyUtils.getWhiteColor()), null, 0);
			form.addNodeAt(Utils.createFontRow(r.getString("entryfont"), "agendafonttitle", "14:0", r), null, 0);
			
			// Three nested levels: completable events, then all events completable, then all
			// calendars. The calendar filter row sits below the third level, and the
			// floating-events block below uses the same shape.
			form.addCheckBoxWithSubItems(r.getString("completeableevents"), new BooleanPreference("eventscompleteable", false), sub -> {
				sub.addCheckBoxWithSubItems(r.getString("alleventsarecompletable"), new BooleanPreference("eventsallcompleteable", false),
						allSub -> allSub.addCheckBoxWithSubItems(r.getString("allcalendars"), new BooleanPreference("eventsallcompleteableall", true), null,
								calendarsSub -> calendarsSub.addNodeAt(Utils.createCalendarFilterRow(r.getString("calendars"), calendarRepository.getVisibleCalendars(false), "eventsallcompleteableallcal", false), null, 0)),
						null);
				
				sub.addNodeAt(Utils.createCheckBox(r.getString("checkboxinagendaviewforfloatingevents"), "eventsfloatingagendacheckbox", false), null, 0);
			}, null);

			form.addCheckBoxWithSubItems(r.getString("floatingevents"), new BooleanPreference("eventsfloating", true), sub -> {
				sub.addCheckBoxWithSubItems(r.getString("floatingbydefault"), new BooleanPreference("eventsfloatingbydefault", false),
						defaultSub -> defaultSub.addCheckBoxWithSubItems(r.getString("allcalendars"), new BooleanPreference("eventsfloatingbydefaultallcalendars", true), null,
								calendarsSub -> calendarsSub.addNodeAt(Utils.createCalendarFilterRow(r.getString("calendars"), calendarRepository.getVisibleCalendars(false), "eventsfloatingbydefaultcalendars", false), null, 0)),
						null);
				
				sub.addNodeAt(Utils.createCheckBox(r.getString("countnumberofdaysmoved"), "eventsfloatingcount", false), null, 0);
				sub.addNodeAt(Utils.createCheckBox(r.getString("thisdevicesmovesfloatingevents"), "eventsmovefloating", true), null, 0);
			}, null);
			
			form.addNodeAt(Utils.createChoiceRow(r.getString("displaycompletedevents"), Utils.listOf(new String[]{r.getString("displaycompletedevents0"), r.getString("displaycompletedevents1"), r.getString("displaycompletedevents2"), r.getString("displaycompletedevents3"), r.getString("displaycompletedevents4")}), "displaycompletedevents", 1), null, 0);

			form.addNodeAt(Utils.createCheckBoxWithListener(r.getString("countdownevents"), "gencountdownev", false, changeCallback), null, 0);
			form.addNodeAt(Utils.createCheckBox(r.getString("overnighteventsasbanners"), "overnightbar", false), null, 0);
			form.addNodeAt(Utils.createCheckBox(r.getString("overnight1st"), "overnight1stday", false), null, 0);
			
			form.addNodeAt(Utils.createCheckBoxWithListener(r.getString("eventcoverfulldayasallday"), "fulldayallday", false, changeCallback), null, 0);

            form.addNodeAt(Utils.createCheckBox(r.getString("trayicon"), "trayicon", false), null, 0);
            // The autostart row is added only when the per-user Windows startup folder exists; its
            // path is built from the user.name system property.
            if (new File("C:/Users/" + System.getProperty("user.name") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup").exists()) {
                final String startupPath = "C:/Users/" + System.getProperty("user.name") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup";
                // The selection listener keeps a shortcut in the startup folder in step with the
                // checkbox.
                form.addCheckBoxWithSubItems("Autostart", new BooleanPreference("autostart", false),
                        sub -> sub.addNodeAt(Utils.createCheckBox(r.getString("floatingmonthwindowmain"), "trayhidewindow", false), null, 0),
                        sub -> {
                        }).selectedProperty().addListener((observable, oldValue, newValue) -> {
                    // Creates or removes the shortcut in the Windows startup folder.
                    String cwd = System.getProperty("user.dir");
                    // The executable is expected in the parent of the working directory.
                    File exepath = new File(new File(cwd).getParentFile(), "PrileLia.exe");
                    File pfolder = new File(startupPath);
                    System.out.println(pfolder);
                    File lnk = new File(pfolder, "PrileLia.lnk");
                    // Unchecking removes an existing shortcut and checking creates a missing one;
                    // the other combinations change nothing. If creation throws, the stack trace
                    // is printed and the checkbox stays selected.
                    if (lnk.exists() && !newValue) {
                        lnk.delete();
                    } else if (!lnk.exists() && newValue) {
                        try {
                            ShellLink.createLink(exepath.getAbsolutePath(), lnk.getAbsolutePath());
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            form.addNodeAt(Utils.createCheckBox(r.getString("usecalendarsforbackground"), "colorbackgroundusecalendars", false), null, 0);
            // Unlike the filter rows above, this one offers every calendar from getCalendars(),
            // not only the visible ones.
            form.addNodeAt(Utils.createCalendarFilterRow(r.getString("calendars"), calendarRepository.getCalendars(), "colorbackgroundcalendars", false), null, 0);

            // The platform's default time zone id is given as the initial value, and edits go to
            // an AccountChangeHandler built with the view context.
            form.addNodeAt(Utils.createEditableTextRow(r.getString("timezone"), "generaltimezone", TimeZone.getDefault().getID(), new AccountChangeHandler(this, data)), null, 0);

            form.addNodeAt(Utils.createChoiceRowWithAction(r.getString("languagestring"), DialogUtils.toList(
                    r.getString("defaultstring"),
                    "English",
                    "Deutsch",
                    "Français",
                    "Italiano",
                    "Polak",
                    "русский",
                    "Portuguese (Brazil)",
                    "español",
                    "Japanese",
                    "简体中文"), "languagedesktop", 0, () -> {
                // A changed language takes effect only after a restart. The dialog offers Later
                // and Exit now, and only Exit now closes the app.
                final ButtonType exitButtonType = new ButtonType(r.getString("exitnow"));
                Alert alert = new Alert(Alert.AlertType.INFORMATION, r.getString("exitandrestartnecessary"), new ButtonType(r.getString("later")), exitButtonType);
                Optional<ButtonType> result = alert.showAndWait();
                // An identity comparison works because exitButtonType is the same instance that
                // was passed to the Alert.
                if (result.isPresent() && result.get() == exitButtonType) {
                    Controller.closeApp();
                }
            }), null, 0);

			form.addCheckBoxWithSubItems(r.getString("dragdrop"), new BooleanPreference("dragdrop", true),
					sub -> sub.addNodeAt(Utils.createCheckBox(r.getString("dragdropmovesalways"), "dragdropalwaysmove", false), null, 0),
					sub -> {
					});
            form.addNodeAt(Utils.createCheckBox(r.getString("displayage"), "displayage", false), null, 0);
			
			form.addNodeAt(Utils.createCheckBox(r.getString("overalldayalphabetically"), "orderallday", false), null, 0);

			form.addNodeAt(Utils.createCheckBox(r.getString("usenewgooglecalendarcolors"), "newgcalcols", true), null, 0);

			form.addNodeAt(Utils.createChoiceRow(r.getString("openlinksin"), Utils.listOf(new String[]{r.getString("calengoobrowser"), r.getString("systembrowser")}), "genopenlinks", 0), null, 0);
			form.addNodeAt(Utils.createChoiceRow(r.getString("openlocationwith"), Arrays.asList("Google Maps", "OpenStreetMap", "Bing Maps"), "detailopenlocation", 0), null, 0);
			
			form.addSectionHeader(r.getString("expert"));
			// Toggling the splash screen option is handled by a listener that receives this pane.
			form.addNodeAt(Utils.createCheckBoxWithListener(r.getString("showsplash"), "splashscreen", true, new SplashScreenToggleListener(this)), null, 0);

			// Three buttons with 8 pixels of spacing: open the keywords dialog, import keywords
			// from JSON and export keywords to JSON.
			form.addNodeAt(new HBox(8, FormBuilder.createButton(r.getString("keywords"), event -> DialogUtils.openDialog(data.bundle.getString("keywords"), "/com/prilelia/desktop/controller/keywords.fxml", data, false)),
                    FormBuilder.createButton(r.getString("importkeywords"), new EventHandler<ActionEvent>() {
						@Override
						public void handle(final ActionEvent event2) {
							ViewContext d = data;
							SettingsListViewDisplayAndUseGeneral owner = SettingsListViewDisplayAndUseGeneral.this;
							
			                FileChooser chooser = new FileChooser();
			                String title = d.bundle.getString("jsonfile");
							chooser.setTitle(title);
			                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title + " (*.json)", "*.json"));
			                // showOpenDialog returns null when the user cancels, and then nothing
			                // happens.
			                File f = chooser.showOpenDialog(owner.getScene().getWindow());
			                if (f != null) {
								try {
									// importKeywords handles its own read and parse errors, so
									// this catch covers opening the file, for example a
									// FileNotFoundException. The actions manager is updated after
									// the import.
									importKeywords(owner.calendarRepository, new FileReader(f));
									
									d.actionsManager.update();
								} catch (IOException e) {
									e.printStackTrace();
									DialogUtils.showError(d.bundle.getString("error") + ": " + e.getLocalizedMessage());
								}
			                }
							
						}
					}), 
                    FormBuilder.createButton(r.getString("exportkeywords"), new EventHandler<ActionEvent>() {
						@Override
						public void handle(final ActionEvent event2) {
							ViewContext d = data;
							SettingsListViewDisplayAndUseGeneral owner = SettingsListViewDisplayAndUseGeneral.this;
			                FileChooser chooser = new FileChooser();
			                String title = d.bundle.getString("jsonfile");
							chooser.setTitle(title);
			                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title + " (*.json)", "*.json"));
			                // Same chooser set-up as the import button, but with a save dialog.
			                File f = chooser.showSaveDialog(owner.getScene().getWindow());
			                if (f != null) {
								try {
									// writeKeywordsIntoFile rethrows IOException without declaring
									// it, and this catch still receives it at runtime, along with
									// failures to create the FileWriter.
									writeKeywordsIntoFile(owner.calendarRepository, new FileWriter(f));
								} catch (IOException e) {
									e.printStackTrace();
									DialogUtils.showError(d.bundle.getString("error") + ": " + e.getLocalizedMessage());
								}
			                }
							
						}
					})), null, 0);
			
			// The special colour row appears only below the unanswered-events checkbox.
			form.addCheckBoxWithSubItems(r.getString("displayunansweredeventswithspecialcolor"), new BooleanPreference("genspecolun", false),
					sub -> sub.addNodeAt(Utils.createColorRow(r.getString("color"), "genspecoluncol", -65536), null, 0), null);
			
			form.addCheckBoxWithSubItems(r.getString("countmultidayevents"), new BooleanPreference("agendanumberofday", false),
					sub -> sub.addNodeAt(Utils.createCheckBox(r.getString("countmultidayeventstimed"), "agendanumberofdaytimed", false), null, 0), null);

			// Three display modes for free events: the first adds no sub-rows, the second adds a
			// transparency slider and the third adds a colour row.
			form.addComboBox(r.getString("displayfreeevents"), "freeeventdisplay", 0, DialogUtils.toList(
                    new RadioOption(r.getString("freeeventdisplay0"), sub -> {
					}), new RadioOption(r.getString("freeeventdisplay1"),
							sub -> sub.addNodeAt(Utils.createSliderRow(r.getString("transparency"), "freebusytransparency", 6, 0, 10, 1, ""), null, 0)),
					new RadioOption(r.getString("freeeventdisplay2"),
							sub -> sub.addNodeAt(Utils.createColorRow(r.getString("color"), "freeeventscolor", -12303292), null, 0))));

			form.addCheckBoxWithSubItems(r.getString("displaytentativeeventswithspecialcolor"), new BooleanPreference("scoltenev", false),
					sub -> sub.addNodeAt(Utils.createColorRow(r.getString("displaytentativecolor"), "tentativeeventscolor", -12303292), null, 0), null);

		}

		{
			form.addSectionHeader(r.getString("weekenddays"));
			// Weekend days are stored under "generalweekenddays" with "0000011" as the default
			// value.
			form.addNodeAt(new WeekdaysSettings("generalweekenddays", "0000011"), null, 0);
			
			form.addNodeAt(Utils.createFontRow(r.getString("uifont"), "generalfont", "14:0", r), null, 0);
		}

	}


	@SneakyThrows(IOException.class)
	public static void writeKeywordsIntoFile(CalendarData c, Writer f) {
        JsonKeywordsExport u = new JsonKeywordsExport();

		// The "1=1" condition matches every row, so all keywords and all keyword actions are
		// exported.
		u.keywords = DatabaseAccess.getInstance().findWhere(Keyword.class, "1=1", null);
		u.actions = DatabaseAccess.getInstance().findWhere(KeywordAction.class, "1=1", null);
		
		ObjectMapper o = new ObjectMapper();
		
		// Store the calendar names so that the keywords can be matched to calendars on import.
		for (Keyword k : u.keywords) {
			List<String> names = new ArrayList<>();
			// Each calendar id is turned into a display title. An id with no matching calendar
			// falls back to the default calendar's title, so the list always has one name per id.
			for (Integer calid : k.getFilteredFkCalendars()) {
				Calendar cal = c.getCalendar(calid);
				if (cal == null) {
					cal = c.getDefaultCalendar();
				}
				names.add(cal.getDisplayTitle());
			}
			// The names are stored as a JSON array string on the keyword, for example
			// ["Work","Home"], and importKeywords turns them back into ids.
			k.set_fkCalendarNames(o.writeValueAsString(names));
		}

		o.writeValue(f, u);
	}

	public static void importKeywords(CalendarData c, Reader f) {
        // The mapper comes from MailUtils and is set to ignore unknown properties, so files with
        // extra fields still load.
        ObjectMapper o = MailUtils.createObjectMapper();
		o.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		
		try {
            // The whole text is parsed before the transaction starts, so a malformed file reaches
            // the catch below and nothing is deleted.
            JsonKeywordsExport u = o.readValue(MailUtils.readAllText(f), JsonKeywordsExport.class);

			// Inside the transaction, deleting all rows and then inserting makes the import
			// replace the existing keywords and actions instead of merging with them.
			DatabaseAccess.getInstance().runInTransaction(() -> {
                DatabaseAccess.getInstance().deleteWhere("1=1", Keyword.class, null);
                DatabaseAccess.getInstance().deleteWhere("1=1", KeywordAction.class, null);

                for (Keyword k : u.keywords) {
                    try {
                        // If the stored names cannot be parsed, the stack trace is printed and the
                        // keyword is still inserted with the calendar ids it had in the file.
                        JsonNode t = o.readTree(k.get_fkCalendarNames());
                        StringBuilder ids = new StringBuilder();
                        for (Iterator<JsonNode> it = t.getElements(); it.hasNext(); ) {
                            JsonNode value = it.next();
                            String calendarName = value.getTextValue();
                            // Names are resolved to ids with -1 as the fallback, and only positive
                            // ids are kept, joined by ";". For example, ["Work","Gone","Home"]
                            // with Work as 3, Home as 7 and no calendar named Gone gives "3;7".
                            int calid = c.getCalendarIdByName(calendarName, -1);
                            if (calid > 0) {
                                if (ids.length() > 0) {
                                    ids.append(";");
                                }
                                ids.append(calid);
                            }
                        }
                        // If no name resolves, the calendar list is set to an empty string.
                        k.setFkCalendars(ids.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Every keyword is inserted, whether or not its calendar names resolved.
                    DatabaseAccess.getInstance().insert(k);
                }

                for (KeywordAction a : u.actions) {
                    DatabaseAccess.getInstance().insert(a);
                }

                // The registry is reloaded inside the transaction, after all inserts, so it reads
                // the imported rows.
                KeywordRegistry.INSTANCE.loadFromDatabase();
            });
		} catch (IOException e) {
			e.printStackTrace();
			// Read or parse failures are shown in an error dialog with a fixed English prefix,
			// unlike the localized prefix the buttons use.
			DialogUtils.showError("Error: " + e.getLocalizedMessage());
        }

    }
}
