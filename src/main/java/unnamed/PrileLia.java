/*
 * Boots the desktop application: it sets up file logging when the class loads, reads the launch
 * arguments, and uses a startup lock file to detect a second running copy. It then shows a splash
 * while a background thread opens the embedded Derby database. Opening either builds a fresh
 * schema or upgrades an existing one, then hands control to the FX thread to build the main window
 * from main.fxml and restore its saved geometry. When opening fails, the code first asks an
 * already running instance over a local HTTP endpoint to take over. Otherwise it shows dialogs,
 * chosen by SQLState, that can copy, back up or reset the database and reopen it. Closing the
 * window saves its geometry and, unless a tray icon keeps the program alive, stops timers, closes
 * the database, releases the lock and forces exit.
 */
package unnamed;

import com.prilelia.common.http.HttpClientFactory;
import com.prilelia.common.http.HttpHelper;
import com.prilelia.desktop.controller.ApplicationSupport;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.BackgroundSync;
import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.controller.DbMigrator;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.controller.PeriodicSync;
import com.prilelia.desktop.controller.settings.SettingsSystem;
import com.prilelia.desktop.foundation.BuildInfo;
import com.prilelia.desktop.foundation.BundleControl;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ErrorLogHandler;
import com.prilelia.desktop.foundation.LoggingOutputStream;
import com.prilelia.desktop.foundation.TimerManager;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.WindowStateHelper;
import com.prilelia.desktop.model.DatabaseCleanup;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DatabaseFiles;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.TrayIcon;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.persistence.PersistenceException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.http.client.utils.URIBuilder;

/**
 * The application starting point.
 */
public class PrileLia extends Application {
	
	/**
	 * Set if the application was started with the single argument "runafterupdate"; opening the database is then retried for a while.
	 */
	private static boolean runAfterUpdate;
	
    /**
     * Splash content is built in init(). start() depends on init() having run first, because it
     * wraps this pane in a Scene and sets the label's text.
     */
    private Pane splashPane;
    private Label loadingLabel;

    /**
     * Created on the FX thread in the same runLater block that registers the close handler. That
     * handler reads it only when the user closes the window, by which time it is set.
     */
    private TrayIcon trayIcon;

    /**
     * When true, each start uses a new Derby in-memory database named with the current time and
     * skips the startup lock. existingFailover is then false, so the schema is always built from
     * step 0.
     */
    private boolean inMemoryDb;
    /**
     * Open channel on startup.lck. The OS lock lasts only while this channel is open, so it is
     * kept for the whole run and closed by releaseStartupLock.
     */
    private FileChannel lockChannel;
    private java.nio.channels.FileLock startupLock;
    /**
     * Re-applies the first day of the week whenever the "firstdayweek" property changes; it is
     * registered once the database is open.
     */
    private final Redrawable propertyChangeHandler = Utils::applyFirstDayOfWeek;
    
    /**
     * Set together with inMemoryDb when "runTests" is among the unnamed launch arguments.
     */
    public static boolean runTests;

    /**
     * Set when the program is to end as soon as the first-run setup has started.
     */
    public static volatile boolean haltRequested;
    
    static       {
    	// Runs when the class loads, before main() launches JavaFX, so the log handlers and
    	// Derby's error-log location are ready for everything that follows. The file handler
    	// rotates over 7 files of up to 1,000,000 bytes each in the logs directory, with %g as the
    	// generation index.
    	try {
			File logsDirectory=Utils.getLogsDirectory();
			logsDirectory.mkdirs();
			// Derby reads these system properties when it boots, so they must be set before the
			// first EmbeddedDataSource connects. "false" makes each start overwrite derby.log
			// instead of appending to it.
			System.setProperty("derby.stream.error.file", new File(logsDirectory, "derby.log").getAbsolutePath());
			System.setProperty("derby.infolog.append", "false");
	    	FileHandler handler = new FileHandler(logsDirectory.getAbsolutePath()+"/prilelia%g.log", 1000000, 7);
	    	handler.setFormatter(new SimpleFormatter());
	    	Logger.getLogger("").addHandler(handler);
	    	
	    	{
		    	Logger logger = Logger.getLogger("Exception");
		    	LoggingOutputStream los = new LoggingOutputStream(logger, Level.SEVERE);
		    	PrintStream logout = new PrintStream(los, true);
		    	// From here on, every printStackTrace and any other System.err output goes to the
		    	// "Exception" logger at SEVERE, and therefore into the rotating log files.
		    	System.setErr(logout);
	    	}
		
		} catch (IOException e) {
			e.printStackTrace();
			
			// If the logs directory or log file cannot be used, a fallback handler is added to the
			// root logger and kept as the shared ErrorLogHandler instance, so log output is still
			// captured.
			ErrorLogHandler handler = new ErrorLogHandler();
			handler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(handler);
			ErrorLogHandler.setInstance(handler);
			
		}
    }

    /**
     * Runs on the FX thread after init(). It records the launch arguments, checks the Java version
     * and the startup lock, starts the database thread and shows the splash.
     */
    @Override
    public void start(Stage primaryStage) {
    	if (getParameters()!=null && getParameters().getRaw().size()>0 && getParameters().getRaw().get(0).startsWith("mailto:")	) {
    		Controller.openURL = getParameters().getRaw().get(0);
    		Logger.getGlobal().info("openURL "+Controller.openURL);
    	}
    	
    	if (getParameters()!=null && getParameters().getRaw().size()>0 && getParameters().getRaw().get(0).startsWith("prilelia://")	) {
    		Controller.openURL = getParameters().getRaw().get(0);
    		Logger.getGlobal().info("openURL "+Controller.openURL);
    	}
    	
    	if (getParameters()!=null && getParameters().getRaw().size()>0 && getParameters().getRaw().get(0).endsWith(".ics")	) {
    		Controller.openFile = getParameters().getRaw().get(0);
    		Logger.getGlobal().info("openFile "+Controller.openFile);
    	}
    	
    	if (getParameters()!=null && getParameters().getRaw().size()>0 && getParameters().getRaw().get(0).endsWith(".eml")	) {
    		Controller.openFile = getParameters().getRaw().get(0);
    		Logger.getGlobal().info("openFile "+Controller.openFile);
    	}
    	
    	// Both flags switch to an in-memory database; runTests also marks the run as a test run.
    	if (getParameters()!=null && getParameters().getUnnamed().contains("runTests"))	{
    		inMemoryDb = true;
    		runTests = true;
    		Logger.getGlobal().info("runTests");
    	}
    	
    	if (getParameters()!=null && getParameters().getUnnamed().contains("inMemoryDB"))	{
    		inMemoryDb = true;
    		Logger.getGlobal().info("inMemoryDB");
    	}

    	Logger.getGlobal().info("Java version: "+System.getProperty("java.version")+" PrileLia version: "+BuildInfo.getBuildNumber()+" OS: "+SystemUtils.OS_NAME+" "+SystemUtils.OS_VERSION+" "+SystemUtils.OS_ARCH);

    	// On a Java version below 1.8 the method ends after the dialog and no stage is ever shown.
    	if (!SystemUtils.isJavaVersionAtLeast(1.8f)) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setContentText("Your Java version is too old, you need at least 1.8.");
			
			ButtonType buttonTypeCancel = new ButtonType("Cancel");
			
			alert.getButtonTypes().setAll(buttonTypeCancel);
			alert.showAndWait();

    	} else {
    		// In-memory and post-update starts skip the lock. If another process holds
    		// startup.lck, a separate thread asks the running copy to come forward for up to 15
    		// seconds and then exits either way. Returning here leaves the splash stage without a
    		// scene.
    		if (!inMemoryDb && !runAfterUpdate && !acquireStartupLock()) {
    			new Thread(() -> {
    				activateExistingInstance(15_000);
    				MailUtils.exitApplication();
    			}, "PrileLiaActivateExisting").start();
    			return;
    		}

    		final ResourceBundle rb;
    		
    		rb = ResourceBundle.getBundle("bundles.lang", new BundleControl());

    		// The database is opened on its own thread so the FX thread can show the splash in the
    		// meantime. That thread posts all further UI work back with Platform.runLater.
    		new Thread(()-> showSplashAndOpen(primaryStage, rb)).start();

    		Stage mainStage = primaryStage;
            Scene scene = new Scene(splashPane, Color.TRANSPARENT);

            //find the edges of the screen
            Rectangle2D primaryScreenBonds = Screen.getPrimary().getBounds(); 

            //position the scene in the middle of the screen
            mainStage.setScene(scene);
            // The offsets place the splash's top-left corner so the roughly 500x300 splash sits at
            // the screen centre. On a 1920x1080 primary screen at the origin, x = 960 - 251 = 709
            // and y = 540 - 151 = 389.
            mainStage.setX( primaryScreenBonds.getMinX() + primaryScreenBonds.getWidth()  / 2 - 251);
            mainStage.setY( primaryScreenBonds.getMinY() + primaryScreenBonds.getHeight() / 2 - 151);

            //make it transparent and always on top
            mainStage.initStyle(StageStyle.TRANSPARENT);       
            mainStage.setAlwaysOnTop(true);
            
            // A file named "nosplash" in the data directory suppresses the splash. Otherwise the
            // splash is shown on top once and then released, so later windows can cover it.
            if (!new File(Utils.getDataDirectory(), "nosplash").exists()) {
            	mainStage.show();
            	mainStage.setAlwaysOnTop(false);
            }
            
            // Replaces the "Loading..." text set in init() with the localized wait message from
            // the startup bundle.
            loadingLabel.setText(rb.getString("pleasewait"));
		}
	}

	/**
	 * Opens the database in the data directory and shows the main screen.
	 */
	private void showSplashAndOpen(Stage stage, ResourceBundle rb) {
		Map<String, String> databaseProperties = new HashMap<>();

		// Always starts from the configured data directory and allows one XSDB6 retry.
		openDatabaseAndShowMainScreen(stage, rb, Utils.getDataDirectory(), true);
	}

	/**
	 * Opens or creates the database under directory and, on success, builds the main window on the
	 * FX thread. canTryAgain limits recursion: the XSDB6 path calls back with false, so a second
	 * XSDB6 ends at the dialog. The copy and repair paths call back with true because they open a
	 * different or cleaned directory.
	 */
	private void openDatabaseAndShowMainScreen(Stage stage, ResourceBundle rb, File directory, boolean canTryAgain) {
		final File databaseDirectory = directory;
		File db = new File(databaseDirectory, DatabaseFiles.DATABASE_NAME);
		long startedAt = System.currentTimeMillis();
		Logger.getGlobal().log(Level.INFO, "openDatabaseAndShowMainScreen start pid=" + getProcessId()
				+ " thread=" + Thread.currentThread().getName()
				+ " canTryAgain=" + canTryAgain
				+ " runafterupdate=" + runAfterUpdate
				+ " db=" + db.getAbsolutePath());
		// Lock-file state is logged before and after opening, so a later failure can be compared
		// against it.
		logLockFiles("before-open", db);
		
		// Must be checked before connecting, because the "create" attribute makes Derby create the
		// database directory, after which db.exists() would be true.
		boolean existingFailover = db.exists() && !inMemoryDb;
	    EmbeddedDataSource source = new EmbeddedDataSource();
	    if (inMemoryDb) {
	    	source.setDatabaseName("memory:prilelia"+System.currentTimeMillis());
	    } else {
	    	source.setDatabaseName(db.getAbsolutePath());
	    }
	    
	    source.setUser("sa");
	    source.setPassword("DB_PASSWORD_PLACEHOLDER");
	    
	    // "create" lets the same call either open an existing database or build an empty one.
	    // territory=en fixes the territory Derby gives a newly created database, regardless of the
	    // user's locale.
	    source.setCreateDatabase("create");
	    source.setConnectionAttributes("territory=en");
	    
	    try {
	    	// After an update the previous process may still hold the database files, so opening
	    	// is retried every 500 ms for up to 60 seconds. If every attempt fails, one last open
	    	// after the loop lets its exception reach the outer catch and the normal failure
	    	// handling.
	    	if (runAfterUpdate) {
	    		boolean opened = false;
	    		long startedRetries = System.currentTimeMillis();
	    		int attempt = 0;
	    		while (System.currentTimeMillis() - startedRetries < 60_000) {
	    			try {
	    				attempt++;
	    				Logger.getGlobal().info("Trying to open Derby database after update attempt=" + attempt
	    						+ " elapsedMs=" + (System.currentTimeMillis() - startedRetries));
	    				// Setting the data source is what opens the database; a failure shows up
	    				// here as PersistenceException or SQLException.
	    				DatabaseAccess.getInstance().setDataSource(source);
	    				opened = true;
	    				Logger.getGlobal().info("Opened Derby database after update attempt=" + attempt);
	    				break;
	    			} catch (PersistenceException | SQLException ex) {
	    				logDatabaseFailure("runafterupdate-attempt-" + attempt, db, ex);
	    				ex.printStackTrace();
	    				try {
	    					Thread.sleep(500);
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
	    			}
	    		}
	    		
	    		if (!opened) {
	    			Logger.getGlobal().warning("Could not open Derby database during retry window, using normal error handling");
	    			DatabaseAccess.getInstance().setDataSource(source);
	    		}
			} else {
				Logger.getGlobal().info("Opening Derby database without runafterupdate retry path");
				DatabaseAccess.getInstance().setDataSource(source);
			}
	    	// The elapsed time includes all retries, since startedAt is taken before them.
	    	Logger.getGlobal().info("Derby database open succeeded after " + (System.currentTimeMillis() - startedAt) + " ms");
	    	logLockFiles("after-open", db);
	    	
	    	// The version is kept in the DbProperty table. A missing DBVERSION row reads as "0",
	    	// is treated as version 39, and is written back so later starts read it directly.
	    	int oldVersionNumber = 0;
	    	if (existingFailover) {
	    		oldVersionNumber = Integer.parseInt(StringUtils.defaultString(DatabaseAccess.getInstance().queryString("SELECT value FROM DbProperty WHERE name='DBVERSION'"), "0"));
	    		Logger.getGlobal().log(Level.INFO, "Database version: "+oldVersionNumber);
	    		if (oldVersionNumber == 0) {
	    			oldVersionNumber = 39;
	    			DatabaseAccess.getInstance().executeUpdate("INSERT INTO DbProperty(name,value) VALUES('DBVERSION', '"+oldVersionNumber+"')", Collections.emptyList());
	    		}

	    		// Migration starts at the step after the stored version. With 39 stored, migrate
	    		// runs from step 40 up to latestVersion(), and then the stored value is set to
	    		// latestVersion().
	    		if (oldVersionNumber < DbMigrator.latestVersion()) {
	    			DbMigrator.INSTANCE.migrate(source, oldVersionNumber + 1);
	    			DatabaseAccess.getInstance().executeUpdate("UPDATE DbProperty SET value='"+DbMigrator.latestVersion()+"' WHERE name='DBVERSION'", null);
	    		}

    			// Applies when the stored version was below 55 before this start. It copies the
    			// "maccontacts" preference into the first MAC_CALENDAR account, matched by the
    			// enum's ordinal; with no such account nothing changes.
    			if (oldVersionNumber < 55) {
    				Account mactaccount = DatabaseAccess.getInstance().findFirst(Account.class, "accountType=?", Collections.singletonList(Account.AccountType.MAC_CALENDAR.ordinal()));
    				if (mactaccount != null) {
    					mactaccount.setSyncContacts(PropertyUtils.getBooleanProperty("maccontacts", false));
    					DatabaseAccess.getInstance().save(mactaccount);
    				}
    			}

	    	} else {
	    		// A new database gets every migration from step 0, the latest version number, and
	    		// the default system icons.
	    		DbMigrator.INSTANCE.migrate(source, 0);
	    		DatabaseAccess.getInstance().executeUpdate("INSERT INTO DbProperty(name,value) VALUES('DBVERSION', '"+DbMigrator.latestVersion()+"')", Collections.emptyList());
	    		DatabaseAccess.getInstance().resetSystemIcons();
	    	}
		    
			// On first run the time zone is set to the system default and stored, so later starts
			// keep it even if the system zone changes. The shared calendar in DatabaseAccess is
			// built with it.
			String timezone = PropertyUtils.getProperty(PropertyUtils.TIMEZONE);
			if (timezone == null) {
				timezone = TimeZone.getDefault().getID();
				PropertyUtils.setProperty(PropertyUtils.TIMEZONE, timezone);
			}
			DatabaseAccess.getInstance().calendar = new GregorianCalendar(TimeZone.getTimeZone(timezone));

			// Everything from here touches JavaFX and so runs on the FX thread. The splash stage
			// passed in is hidden first.
			Platform.runLater(()-> {
				stage.hide();

				ResourceBundle rb2=rb;
				Locale locale=null;
				// The stored "languagedesktop" index (default 0) selects a GeneralLanguage
				// constant. A constant without a case leaves locale null and keeps the bundle
				// loaded in start().
				switch  (PropertyUtils.GeneralLanguage.values()[PropertyUtils.getIntegerProperty("languagedesktop", 0)]) {
				case ENGLISH: locale = Locale.ENGLISH; break;
				case GERMAN: locale = Locale.GERMAN; break;
				case FRENCH: locale =Locale.FRENCH; break;
				case ITALIAN: locale =Locale.ITALIAN; break;
				case POLISH: locale =Locale.forLanguageTag("pl"); break;
				case PORTUGUESE_BRAZIL: locale =Locale.forLanguageTag("pt-BR"); break;
				case SPANISH: locale = Locale.forLanguageTag("es"); break;
				case JAPANESE: locale = Locale.forLanguageTag("ja"); break;
				case CHINESE_SIMPLIFIED: locale = Locale.forLanguageTag("zh-CN"); break;
				default:
					break;
				}

				if (locale!=null) {
					// Changing the default locale also affects date formats produced later, such
					// as the one in the window title.
					Locale.setDefault(locale);
					rb2 = ResourceBundle.getBundle("bundles.lang", locale, new BundleControl());
				}
				
				Utils.applyFirstDayOfWeek();
				PropertyUtils.registerRedrawListener(propertyChangeHandler, new String[] {"firstdayweek"});
				
				TimerManager.scheduleRepeating(new MainScreenTask(this), 10000, 10000);

				Logger.getGlobal().info("Calling showMainScene after successful database startup");
				
				ResourceBundle rb3 = rb2;
				try {
					Font.loadFont(getClass().getResourceAsStream("/com/prilelia/desktop/controller/fonts/OpenSansEmoji.ttf"), 13);
					
					// When the combined "dskwinpossize" array (x;y;width;height;maximized) is
					// absent, it is filled from the separate properties. With none of those set,
					// the result is -1;-1;1450;900;1.
					if (!PropertyUtils.hasProperty("dskwinpossize")) {
						int[] lastPosition = PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5);
				    	lastPosition[0] = PropertyUtils.getIntegerProperty("dskwinx", -1);
				    	lastPosition[1] = PropertyUtils.getIntegerProperty("dskwiny", -1);
				    	lastPosition[2] = PropertyUtils.getIntegerProperty("dskwinwidth", 1450);
				    	lastPosition[3] = PropertyUtils.getIntegerProperty("dskwinheight", 900);
				    	lastPosition[4] = PropertyUtils.getBooleanProperty("dskwinmax", true)?1:0;
				    	PropertyUtils.setIntArrayProperty("dskwinpossize", lastPosition);
					}					
					
					// The controller created from main.fxml is published through static fields of
					// Controller, which other code reads to reach the main window.
					FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/prilelia/desktop/controller/main.fxml"), rb3);
					Region root = loader.load();
					
					Controller controller = loader.getController();
					
					Controller.controllerWindow = controller;

					// A new decorated stage becomes the main window; the transparent splash stage
					// is only hidden.
					Controller.primaryStage = new Stage(StageStyle.DECORATED);

					String title = 
						DialogUtils.formatTitle("expires on " + DateFormat.getDateInstance().format(new Date(1798804800000L)));
					controller.mainWindowTitle = title;
					Controller.primaryStage.setTitle(title);

					// With "chkwndstart" on (the default), keepBoundsOnScreen adjusts the saved
					// bounds before they are used. The scene then gets the saved width and height.
					int[] pos = PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5);
					if (PropertyUtils.getBooleanProperty("chkwndstart", true)) {
						PropertyUtils.keepBoundsOnScreen(pos);
					} 
					
					final Scene scene = new Scene(root, pos[2], pos[3]);
					DialogUtils.styleScene(scene);
						
							
						// Windows gets an extra stylesheet layered over the shared styling from
						// styleScene.
						if (SystemUtils.IS_OS_WINDOWS) {
					    	scene.getStylesheets().add(getClass().getResource("/com/prilelia/desktop/controller/main_windows.css").toExternalForm());
						}
			    	
			    	controller.setupScene(scene);
			    	
			    	Controller.primaryStage.setScene(scene);
					Controller.primaryStage.setX(pos[0]);
					Controller.primaryStage.setY(pos[1]);
					
					if (SystemUtils.IS_OS_WINDOWS) {
						Controller.primaryStage.setWidth(pos[2]);
						Controller.primaryStage.setHeight(pos[3]);
					}

					// The handler writes the current geometry back into the same pos array and
					// into the separate width, height and maximized properties, then hides the
					// window. The event is always consumed so JavaFX never closes the stage
					// itself. Full shutdown happens only through saveWindowState, which is skipped
					// when a tray icon image exists and "trayicon" is on, leaving the program
					// running in the tray.
					Controller.primaryStage.setOnCloseRequest(event -> {
						pos[0] = (int) Controller.primaryStage.getX();
						pos[1] = (int) Controller.primaryStage.getY();
						pos[2] = (int) Controller.primaryStage.getWidth();
						pos[3] = (int) Controller.primaryStage.getHeight();
						
						pos[4] = WindowStateHelper.isMaximized(Controller.primaryStage)?1:0;
						PropertyUtils.setIntArrayProperty("dskwinpossize", pos);
						
						PropertyUtils.setIntProperty("dskwinwidth", (int)Controller.primaryStage.getWidth());
						PropertyUtils.setIntProperty("dskwinheight", (int)Controller.primaryStage.getHeight());
						
						PropertyUtils.setBooleanValue("dskwinmax", ((Stage) scene.getWindow()).isMaximized());
						
						Controller.primaryStage.hide();

						{
							// with an active tray icon the application keeps running after the window is closed
							boolean withTrayIcon = trayIcon.image != null && PropertyUtils.getBooleanProperty("trayicon", false);
							if (!withTrayIcon) {
									saveWindowState(scene);
							}
						}

						if (event!=null) {
							event.consume();
						}
					});

					// StageWindow wraps this instance and the main stage for the tray icon;
					// Controller keeps the tray icon for other code.
					trayIcon = new TrayIcon(new StageWindow(PrileLia.this, Controller.primaryStage), scene); 
					Controller.myTrayIcon = trayIcon;

					// With implicit exit off, hiding the last window does not end the FX runtime,
					// so the application ends only through an explicit exit.
					Platform.setImplicitExit(false);

					Controller.primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/com/prilelia/desktop/controller/appicon.png")));
					// The maximized flag comes from the fifth array slot. On Windows the stage is
					// maximized natively. With "chkwndstart" also on, the stage is additionally
					// sized to the primary screen's visual bounds, which leave out areas such as a
					// taskbar.
					boolean maximize = (pos[4]!=0); 
					if (maximize) {
						if (SystemUtils.IS_OS_WINDOWS) {
							Controller.primaryStage.setMaximized(true);
						}
						
						if (PropertyUtils.getBooleanProperty("chkwndstart", true)) {
							Controller.primaryStage.setX(Screen.getPrimary().getVisualBounds().getMinX());
							Controller.primaryStage.setY(Screen.getPrimary().getVisualBounds().getMinY());
					        Controller.primaryStage.setWidth(Screen.getPrimary().getVisualBounds().getMaxX() - Screen.getPrimary().getVisualBounds().getMinX());
					        Controller.primaryStage.setHeight(Screen.getPrimary().getVisualBounds().getMaxY() - Screen.getPrimary().getVisualBounds().getMinY());
						}
					}
					
					// The window is shown unless either the month float window is on and set to
					// appear only on start, or, on Windows, tray icon, autostart and hide-to-tray
					// are all on. For example, with monthfloatwindow true and
					// monthfloatwindowonlyonstart false, the first group is true and the window
					// shows.
					if ((!PropertyUtils.getBooleanProperty("monthfloatwindow", false) || !PropertyUtils.getBooleanProperty("monthfloatwindowonlyonstart", false)) 
							&& !(SystemUtils.IS_OS_WINDOWS && PropertyUtils.getBooleanProperty("trayicon", false) && PropertyUtils.getBooleanProperty("autostart", false) && PropertyUtils.getBooleanProperty("trayhidewindow", false))) {
						Controller.primaryStage.show();
					}

				} catch (IOException e1) {
					e1.printStackTrace();
				}	
			});
		} catch (PersistenceException|SQLException e) {
			// Before showing any error, the code asks a running instance over the local HTTP
			// endpoint to open, passing along any openurl and openfile values. A response of
			// exactly "OK" means that instance took over, and this process exits.
			logDatabaseFailure("final-open", db, e);
			e.printStackTrace();
			
			// start an existing PrileLia
			boolean success=false;
			try {
				Logger.getGlobal().info("Starting existing PrileLia");
				
				String url="http://localhost:53921/?command=open";
				HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
				if (Controller.openURL != null) {
					builder.addQueryParameter("openurl", Controller.openURL);
				}
				if (Controller.openFile != null) {
					builder.addQueryParameter("openfile", Controller.openFile);
				}
				
				String response=HttpHelper.fetch(builder.build().toString());
				success = StringUtils.equals("OK", response);
				Logger.getGlobal().info("Starting existing PrileLia success="+success);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (success) {
				Platform.runLater(()-> MailUtils.exitApplication());
				
			} else {
				Platform.runLater(()-> {
					stage.hide();
					// The SQLState and message come from the chained next exception when there is
					// one, otherwise from the exception itself. A PersistenceException leaves both
					// empty and so falls through to the generic dialog.
					String sqlState = "";
					String errorMessage = "";
					
					if (e instanceof SQLException) {
				    	SQLException nextException = ((SQLException) e).getNextException();
				    	if (nextException != null) {
					    	sqlState = nextException.getSQLState();
				    		errorMessage = "\n\n" + nextException.getLocalizedMessage() + "\n\n";

				    	} else {
					    	sqlState = ((SQLException) e).getSQLState();
				    		errorMessage = "\n\n" + e.getLocalizedMessage() + "\n\n";
				    	}
				    	
				    	Logger.getGlobal().severe("Database startup failed sqlState=" + sqlState
				    			+ " exception=" + e.getClass().getName()
				    			+ " message=" + e.getLocalizedMessage());
				    }

					// "XSDB6" is handled as a database in use (the "dbinuse" text) and "XSLAO" as
					// a damaged database ("dbdamaged"). Any other state gets the generic failure
					// dialog.
					if (StringUtils.equals("XSDB6", sqlState)) {
						Logger.getGlobal().severe("Encountered XSDB6. canTryAgain=" + canTryAgain + " isMac=false");
						logLockFiles("xsdb6", db);
						boolean tryAgain = false;
						// The ten-second wait runs inside this runLater block on the FX thread.
						// The retry passes canTryAgain false, so a second XSDB6 reaches the dialog
						// below.
						if (canTryAgain) {
							tryAgain = true;
							Logger.getGlobal().warning("Retrying database open once after XSDB6 on Windows/Linux after 10 seconds");
							Utils.sleepMillis(10000);
						}
						
						if (tryAgain && canTryAgain) {
							openDatabaseAndShowMainScreen(stage, rb, databaseDirectory, false);
						} else {
							
					    	// Probes Derby's dbex.lck inside the database directory with tryLock;
					    	// the outcome is only written to the log.
					    	File lock = new File(db, "dbex.lck");
							boolean lockExists = false;
					    	lockExists = lock.exists();
					    	boolean canLock = false;
					    	try {
					    		RandomAccessFile raf = new RandomAccessFile(lock, "rw");
					    		java.nio.channels.FileLock fileLock = raf.getChannel().tryLock();
					    		if (fileLock != null) {
					    			fileLock.release();
					    		} else {
					    			canLock = true;
					    		}
					    	} catch (IOException e1) {
					    		e1.printStackTrace();
					    	}
					    	Logger.getGlobal().severe("dbex.lck: exists: "+lockExists+" locked: " + canLock);
					    	// Offers to copy the database, show further details, write to support,
					    	// or cancel.
					    	Alert alert = new Alert(AlertType.ERROR);
					    	alert.setContentText(rb.getString("dbinuse"));
				    		alert.getButtonTypes().clear();
				    		
				    		ButtonType buttonTypeCopyDb = new ButtonType(rb.getString("copydb"));
						    alert.getButtonTypes().add(buttonTypeCopyDb);
				    		
						    ButtonType buttonTypeFurtherInformation = new ButtonType(rb.getString("furtherinformation"));
						    alert.getButtonTypes().add(buttonTypeFurtherInformation);

						    ButtonType buttonTypeSupport = new ButtonType(rb.getString("support"));
						    alert.getButtonTypes().add(buttonTypeSupport);
						    
						    alert.getButtonTypes().add(ButtonType.CANCEL);
						    
						    Optional<ButtonType> showAndWait = alert.showAndWait();
						    if (showAndWait.isPresent()) {
						    	if (showAndWait.get() == buttonTypeCopyDb) {
									Label alertLabel = new Label(rb.getString("pleasewaitcopydb"));
									alertLabel.setPadding(new Insets(50));

									// The wait dialog stays up while a worker thread copies, and
									// is hidden on the FX thread once the copy has finished.
									Stage alertWait = DialogUtils.showWaitDialog(rb.getString("pleasewait"), alertLabel, false, null);

						    		new Thread(()-> {
						    			// The copy goes to a new sibling directory
						    			// PrileLia<millis>/PrileLia, without "logs". "databasedir"
						    			// is pointed at it and it is opened with a retry allowed;
						    			// if the copy fails, the application exits.
						    			File newDirectory = new File(databaseDirectory.getParentFile(), "PrileLia"+System.currentTimeMillis());
						    			File newDatabaseDirectory = new File(newDirectory, "PrileLia");
						    			try {
						    				MailUtils.copyDirectoryExcluding(databaseDirectory, newDatabaseDirectory, "logs");

						    				Utils.updatePropertiesFile(property -> {
						    				    property.put("databasedir", newDirectory.getAbsolutePath());
						    				});
						    				
						    				Platform.runLater(()-> {
						    					alertWait.hide();
						    					openDatabaseAndShowMainScreen(stage, rb, newDatabaseDirectory, true);
						    				});
						    				
						    			} catch (Exception e1) {
						    				Platform.runLater(()-> {
						    					Alert alert2 = new Alert(AlertType.INFORMATION);
						    					
						    					alert2.setContentText("Could not copy files" + ": " + e1.getLocalizedMessage() + ". Please check which process blocks the access to directory " + databaseDirectory.getAbsolutePath() + " and its files and subdirectories.");
											    alert2.showAndWait();
										    	
						    					e1.printStackTrace();
						    					
												MailUtils.exitApplication();
						    				});
										}
						    		}).start();
						    	
						    	} else if (showAndWait.get() == buttonTypeFurtherInformation) {
						    		showOpenFailureDialog(stage, rb, db, e, errorMessage);
						    	
						    	} else if (showAndWait.get() == buttonTypeSupport) {
									// Opens the system mail program with a mailto: URI whose
									// subject query is built and encoded by URIBuilder.
									String url = "desktop@support.example";
									String params = "PrileLia Desktop";
									try {
										Browser.openURLWithSystemBrowser(URI.create("mailto:" + url + new URIBuilder().addParameter("subject", StringUtils.defaultString(params)).build()));
									} catch (URISyntaxException e1) {
										e1.printStackTrace();
									}
						    	}
						    }
						}
						
					} else if (StringUtils.equals("XSLAO", sqlState)) {
						Alert alert = new Alert(AlertType.ERROR);
				    	alert.setContentText(rb.getString("dbdamaged"));
			    		alert.getButtonTypes().clear();
			    		
			    		ButtonType buttonTypeRepair = new ButtonType(rb.getString("repair"));
					    alert.getButtonTypes().add(buttonTypeRepair);
			    		
					    ButtonType buttonTypeFurtherInformation = new ButtonType(rb.getString("furtherinformation"));
					    alert.getButtonTypes().add(buttonTypeFurtherInformation);

					    ButtonType buttonTypeSupport = new ButtonType(rb.getString("support"));
					    alert.getButtonTypes().add(buttonTypeSupport);
					    
					    alert.getButtonTypes().add(ButtonType.CANCEL);
					    
					    String errorMessage2 = errorMessage;
					    Optional<ButtonType> showAndWait = alert.showAndWait();
					    if (showAndWait.isPresent()) {
					    	// Repair first zips the whole database directory into a sibling file
					    	// named after the directory path plus the current millis and ".zip",
					    	// for example /data/PrileLia<millis>.zip. It then empties the "log"
					    	// subdirectory inside the database and reopens the same directory with
					    	// a retry allowed.
					    	if (showAndWait.get() == buttonTypeRepair) {
								Alert alert2 = new Alert(AlertType.INFORMATION);
								alert2.setContentText(rb.getString("pleasewaitbackup"));
					    		alert2.getButtonTypes().clear();
							    // show() rather than showAndWait() keeps the FX thread free while
							    // the worker thread runs. This info dialog has no buttons and is
							    // closed from the worker's runLater block.
							    alert2.show();
							    new Thread(()-> {
							    	MailUtils.zipDirectory(databaseDirectory.getAbsolutePath(), databaseDirectory.getAbsolutePath()+System.currentTimeMillis()+".zip");
							    	
							    	MailUtils.deleteDirectoryContents(new File(db, "log"));
							    	
					    			Platform.runLater(()-> {
					    				alert2.close();
										openDatabaseAndShowMainScreen(stage, rb, databaseDirectory, true);
					    			});

							    }).start();
							    
					    	} else if (showAndWait.get() == buttonTypeFurtherInformation) {
					    		showOpenFailureDialog(stage, rb, db, e, errorMessage2);
					    	} else if (showAndWait.get() == buttonTypeSupport) {
								String url = "desktop@support.example";
								String params = "PrileLia Desktop";
								try {
									Browser.openURLWithSystemBrowser(URI.create("mailto:" + url + new URIBuilder().addParameter("subject", StringUtils.defaultString(params)).build()));
								} catch (URISyntaxException e1) {
									e1.printStackTrace();
								}
					    	}
					    }
		
						
					} else {
						showOpenFailureDialog(stage, rb, db, e, errorMessage);
					}
				});
			}
		}

	}

	/**
	 * Generic failure dialog showing the database path and error text. Its buttons open the logs
	 * directory, open the data directory, or reset; the reset callback calls showSplashAndOpen,
	 * which restarts the open from the configured data directory. Since buttons are only added,
	 * the alert's default button remains as well.
	 */
	private void showOpenFailureDialog(Stage stage, ResourceBundle rb, File db, Exception e, String errorMessage) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setContentText("The database " + db.getAbsolutePath() + " could not be opened! Is PrileLia maybe already running? (" + e.getLocalizedMessage() + errorMessage+")");
		ButtonType buttonTypeLogs = new ButtonType("Show Logs");
	    alert.getButtonTypes().add(buttonTypeLogs);
	    
	    ButtonType buttonTypeData = new ButtonType("Show PrileLia data");
	    alert.getButtonTypes().add(buttonTypeData);
	    
	    ButtonType buttonTypeReset = new ButtonType("Reset");
	    alert.getButtonTypes().add(buttonTypeReset);
	    
	    Optional<ButtonType> showAndWait = alert.showAndWait();
	    if (showAndWait.isPresent() && showAndWait.get() == buttonTypeLogs) {
	    	SettingsSystem.showLogsDirectory();
	    }
	    if (showAndWait.isPresent() && showAndWait.get() == buttonTypeData) {
	    	SettingsSystem.showPrileLiaDirectory();
	    }
	    if (showAndWait.isPresent() && showAndWait.get() == buttonTypeReset) {
	    	SettingsSystem.resetDatabase(()-> {
	    		showSplashAndOpen(stage, rb);
	    	});
	    }
	}

	/**
	 * Full shutdown path. It saves the geometry to both the array property and the separate width,
	 * height and maximized properties, stops executors and all timers, closes the database and
	 * releases the startup lock. A daemon thread then exits the application after one second; as a
	 * daemon it does not itself keep the JVM alive.
	 */
	private void saveWindowState(Scene scene) {
		int[] pos = new int[5];
		pos[0] = (int) scene.getWindow().getX();
		pos[1] = (int) scene.getWindow().getY();
		pos[2] = (int) scene.getWindow().getWidth();
		pos[3] = (int) scene.getWindow().getHeight();
		
		pos[4] = WindowStateHelper.isMaximized((Stage) scene.getWindow())?1:0;
		PropertyUtils.setIntArrayProperty("dskwinpossize", pos);
		
		PropertyUtils.setIntProperty("dskwinwidth", (int)scene.getWindow().getWidth());
		PropertyUtils.setIntProperty("dskwinheight", (int)scene.getWindow().getHeight());
		
		PropertyUtils.setBooleanValue("dskwinmax", ((Stage) scene.getWindow()).isMaximized());

		// Executors and timers are stopped before close2(), so scheduled work does not start
		// against a database that is being closed.
		ApplicationSupport.stopExecutors();
		
		if (BackgroundSync.timer != null) {
			BackgroundSync.timer.cancel();
		}
		
		if (PeriodicSync.timer != null) {
			PeriodicSync.timer.cancel();
		}
		
		TimerManager.cancelAll();
		
		DatabaseAccess.getInstance().close2();
		releaseStartupLock();
		
		// exits the application if it is still running one second after closing
		Thread forcedExitThread = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// ignore
			}
			MailUtils.exitApplication();
		}, "ForcedExitAfterClose");
		forcedExitThread.setDaemon(true);
		forcedExitThread.start();
	}

	/* (non-Javadoc)
	 * @see javafx.application.Application#init()
	 */
	@Override
	public void init() {
        // Builds the splash as a 500x300 image with a label in its bottom-left corner. init() runs
        // before start(), and start() needs splashPane and loadingLabel to be set.
        ImageView splash = new ImageView(new Image(getClass().getResourceAsStream("/com/prilelia/desktop/controller/icons/splashscreen2.png")));
        splash.setFitWidth(500);
        splash.setFitHeight(300);
        loadingLabel = new Label("Loading...");
        loadingLabel.setPadding(new Insets(3));

        splashPane = new StackPane();
        splashPane.getChildren().addAll(splash, loadingLabel);
        StackPane.setAlignment(loadingLabel, Pos.BOTTOM_LEFT);
        loadingLabel.setAlignment(Pos.CENTER);
        splashPane.setStyle("-fx-border-width:1;-fx-border-color:black;");

        splashPane.setEffect(new DropShadow());
	}
	
	@Override
	public void stop() throws Exception {
		// Releases startup.lck when JavaFX stops. A second release after saveWindowState does
		// nothing, because both fields were set to null.
		releaseStartupLock();
		super.stop();
	}
	
	/**
	 * Returns true when this process now holds startup.lck. It returns false when another process
	 * holds it (tryLock gives null) or this JVM already does (OverlappingFileLockException). An
	 * I/O error also returns true, so a lock file that cannot be opened does not block startup.
	 */
	private boolean acquireStartupLock() {
		try {
			File lockFile = new File(Utils.getDataDirectory(), "startup.lck");
			lockChannel = FileChannel.open(
					lockFile.toPath(),
					StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			startupLock = lockChannel.tryLock();
			Logger.getGlobal().info("Startup lock result pid=" + getProcessId()
					+ " file=" + lockFile.getAbsolutePath()
					+ " acquired=" + (startupLock != null));
			return startupLock != null;
		} catch (OverlappingFileLockException e) {
			Logger.getGlobal().info("Startup lock already held in this JVM");
			return false;
		} catch (IOException e) {
			Logger.getGlobal().log(Level.WARNING, "Could not acquire startup lock, continuing without it", e);
			closeLockChannel();
			return true;
		}
	}
	
	/**
	 * Can be called more than once: each field is set to null in finally, so later calls skip it
	 * even if release or close failed.
	 */
	private void releaseStartupLock() {
		if (startupLock != null) {
			try {
				startupLock.release();
			} catch (IOException e) {
				Logger.getGlobal().log(Level.WARNING, "Could not release startup lock", e);
			} finally {
				startupLock = null;
			}
		}
		closeLockChannel();
	}
	
	private void closeLockChannel() {
		if (lockChannel != null) {
			try {
				lockChannel.close();
			} catch (IOException e) {
				Logger.getGlobal().log(Level.WARNING, "Could not close startup lock channel", e);
			} finally {
				lockChannel = null;
			}
		}
	}
	
	/**
	 * Polls the running instance's local endpoint every 500 ms until it answers exactly "OK" or
	 * timeoutMillis has passed. Connection errors while that instance is still starting are logged
	 * at INFO and retried. With 15,000 ms this means at most about 30 attempts, fewer when
	 * requests are slow. Returns false on timeout.
	 */
	private static boolean activateExistingInstance(long timeoutMillis) {
		long startedAt = System.currentTimeMillis();
		int attempt = 0;
		boolean result = false;
		
		while (System.currentTimeMillis() - startedAt < timeoutMillis) {
			try {
				attempt++;
				Logger.getGlobal().info("Trying to activate existing PrileLia instance");
				HttpUrl.Builder builder = HttpUrl.parse("http://localhost:53921/?command=open").newBuilder();
				if (Controller.openURL != null) {
					builder.addQueryParameter("openurl", Controller.openURL);
				}
				if (Controller.openFile != null) {
					builder.addQueryParameter("openfile", Controller.openFile);
				}
				String response = HttpHelper.fetch(builder.build().toString());
				
				result = StringUtils.equals("OK", response);
				Logger.getGlobal().info("Activating existing PrileLia attempt=" + attempt
						+ " elapsedMs=" + (System.currentTimeMillis() - startedAt)
						+ " success=" + result);
				
				if (result) {
					return true;
				}
			} catch (Exception e) {
				Logger.getGlobal().log(Level.INFO, "Existing instance not ready yet attempt=" + attempt
						+ " elapsedMs=" + (System.currentTimeMillis() - startedAt), e);
			}
			
			Utils.sleepMillis(500);
		}
		
		return false;
	}
	
	/**
	 * Logs the SQLState and message of the exception and of its chained next exception, then
	 * probes Derby's lock files. For non-SQL exceptions the state fields stay empty.
	 */
	private void logDatabaseFailure(String phase, File db, Exception e) {
		SQLException sqlException = e instanceof SQLException ? (SQLException) e : null;
		String sqlState = sqlException != null ? sqlException.getSQLState() : "";
		String nextSqlState = "";
		String nextMessage = "";
		if (sqlException != null && sqlException.getNextException() != null) {
			nextSqlState = StringUtils.defaultString(sqlException.getNextException().getSQLState());
			nextMessage = StringUtils.defaultString(sqlException.getNextException().getLocalizedMessage());
		}
		
		Logger.getGlobal().log(Level.SEVERE,
				"Derby open failure phase=" + phase
						+ " pid=" + getProcessId()
						+ " thread=" + Thread.currentThread().getName()
						+ " sqlState=" + sqlState
						+ " nextSqlState=" + nextSqlState
						+ " message=" + e.getLocalizedMessage()
						+ " nextMessage=" + nextMessage,
				e);
		logLockFiles("failure-" + phase, db);
	}
	
	private void logLockFiles(String phase, File db) {
		if (db == null) {
			return;
		}
		// db.lck and dbex.lck are Derby's lock files inside the database directory.
		logLockProbe(phase, new File(db, "db.lck"));
		logLockProbe(phase, new File(db, "dbex.lck"));
	}
	
	private void logLockProbe(String phase, File lockFile) {
		boolean exists = lockFile.exists();
		// -1 marks the length and modification time as unknown when the file is missing.
		long length = exists ? lockFile.length() : -1;
		long lastModified = exists ? lockFile.lastModified() : -1;
		boolean canWrite = exists && lockFile.canWrite();
		String lockAvailability = "n/a";
		
		// The file is probed only if it exists, because opening it with "rw" would otherwise
		// create it. lockable is "true" if a lock could be taken and released, "false" if another
		// process holds it, and "error:<type>:<message>" on failure. For example,
		// "error:OverlappingFileLockException:" means this JVM already holds a lock on the file.
		if (exists) {
			try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
					FileChannel channel = raf.getChannel()) {
				java.nio.channels.FileLock fileLock = channel.tryLock();
				if (fileLock != null) {
					fileLock.release();
					lockAvailability = "true";
				} else {
					lockAvailability = "false";
				}
			} catch (Exception e) {
				lockAvailability = "error:" + e.getClass().getSimpleName() + ":" + StringUtils.defaultString(e.getMessage());
			}
		}

		Logger.getGlobal().info("DB lock probe phase=" + phase
				+ " pid=" + getProcessId()
				+ " file=" + lockFile.getAbsolutePath()
				+ " exists=" + exists
				+ " canWrite=" + canWrite
				+ " length=" + length
				+ " modified=" + lastModified
				+ " lockable=" + lockAvailability);
	}
	
	/**
	 * The JVM's runtime name, used only to tell processes apart in log lines.
	 */
	private static String getProcessId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public static void main(String[] args) {
		// These are set before launch() so they are in place when the toolkit and mail code first
		// read them. With "mail.mime.parameters.strict" false, JavaMail accepts MIME parameters
		// that do not strictly follow the syntax rules.
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "PrileLia");
		System.setProperty("mail.mime.parameters.strict", "false");
		// True only for exactly one argument equal to "runafterupdate". It enables the long
		// database retry and skips the startup lock.
		runAfterUpdate = args.length == 1 && args[0].equals("runafterupdate");
		
		launch(args);
	}
	
	/**
	 * Does nothing unless the "gdlock" preference is true. findDeadlockedThreads returns null when
	 * no thread is deadlocked, which is counted as 0. The report lists each deadlocked thread's
	 * ThreadInfo; it is logged and posted as a "deadlock" form field, and the user alert is posted
	 * to the FX thread.
	 */
	static void reportDeadlocks() {
		if (PropertyUtils.getBooleanProperty("gdlock", false)) {
			ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
			long[] ids = tmx.findDeadlockedThreads();
			
			int numDeadlocked = (ids == null) ? 0 : ids.length;
			if (numDeadlocked > 0) {
				StringBuilder sb=new StringBuilder();
				sb.append("Number of deadlocked threads: " + numDeadlocked + "\n");
				for (long id: ids) {
					ThreadInfo threadInfo = tmx.getThreadInfo(id);
					sb.append("Thread " + threadInfo.toString() + "\n");
					for (StackTraceElement element: threadInfo.getStackTrace()) {
						sb.append(element.toString() + "\n");
					}
				}
				Logger.getGlobal().severe(sb.toString());
				
				try {
					Request acraRequest = new Request.Builder()
							.url("https://www.crash-reports.example/android/acra/acra.php")
							.post((new FormBody.Builder()).add("deadlock", sb.toString()).build())
							.build();
					
					// The HTTP call is synchronous. An IOException is only printed, and the user
					// alert still follows.
					HttpClientFactory.getClient().newCall(acraRequest).execute();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Platform.runLater(()-> {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setContentText("A deadlock was detected. Please click on \"Quit\" and email the prilelia0.log file to desktop@support.example . You can find the prilelia0.log file in the directory that opens after clicking \"Quit\".");
					ButtonType quitType = new ButtonType("Quit");
					
					// Quit opens the logs directory and then exits; Cancel just closes the alert
					// and the application keeps running.
					alert.getButtonTypes().setAll(new ButtonType("Cancel"), quitType);
					
					Optional<ButtonType> showAndWait = alert.showAndWait();
					if (showAndWait.isPresent() && showAndWait.get()==quitType) {
						SettingsSystem.showLogsDirectory();
						MailUtils.exitApplication();
				    }
				});
			}
		}
	}
	
	/**
	 * Restores the main window with its saved size and brings it to the front.
	 */
	static void restoreMainWindow(PrileLia prileLia) {
		// Size and maximized state come from the separate properties, defaulting to 1450x900 and
		// maximized.
		Controller.primaryStage.setWidth(PropertyUtils.getIntegerProperty("dskwinwidth", 1450).intValue());
		Controller.primaryStage.setHeight(PropertyUtils.getIntegerProperty("dskwinheight", 900).intValue());
		Controller.primaryStage.setMaximized(PropertyUtils.getBooleanProperty("dskwinmax", true));
		int[] pos = PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5);
		PropertyUtils.keepBoundsOnScreen(pos);
		Controller.primaryStage.show();
		Controller.primaryStage.toFront();
		Controller.primaryStage.requestFocus();
		// setupScene runs again on the existing scene, and then the controller is told the window
		// was restored.
		Controller.controllerWindow.setupScene(Controller.primaryStage.getScene());
		Controller.controllerWindow.onWindowRestored();
	}
	
	/**
	 * Lets code outside this class run the private full shutdown in saveWindowState.
	 */
	static void saveWindowStateAndShutdown(PrileLia prileLia, Scene scene) {
		prileLia.saveWindowState(scene);
	}
	
}
