/*
 * Gathers the program's JavaFX helpers in one singleton: moving work onto and off the FX thread,
 * alerts and choice dialogs, FXML dialogs in styled stages, window placement, inline CSS and style
 * classes, context menus, colour conversion, day-cell styling, and HTML and emoji handling for web
 * views. Almost every window built here goes through styleScene, so theme changes reach dialogs
 * just as they reach the main window. Dialog helpers switch to the FX thread, block there in
 * showAndWait and hand the answer to a callback. runAndWait works the other way round: a
 * background thread waits until the FX thread has computed a value. Shared state is limited to two
 * counters, a thread pool, the autocomplete histories and the emoji source map.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.SwitchableTextInput
import com.prilelia.desktop.view.day.SelectableEvent
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.css.PseudoClass
import javafx.fxml.FXMLLoader
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.geometry.Rectangle2D
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Control
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.text.Font
import javafx.scene.text.FontPosture
import javafx.scene.text.FontWeight
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import javafx.scene.web.WebView
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.Window
import org.controlsfx.control.PopOver
import org.controlsfx.control.textfield.TextFields
import java.awt.Desktop
import java.io.InputStream
import java.net.URI
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.ResourceBundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The shared UI helpers: threading, dialogs and choices, FXML dialog loading, colour conversions,
 * node visibility and style helpers, popovers and the clipboard.
 */
object DialogUtils {

    /**
     * The folder prefixed to icon names that do not start with a slash; see icon().
     */
    private const val ICONS = "/com/prilelia/desktop/controller/icons/"
    /**
     * Used as the fallback title of dialogs and as the name formatTitle wraps.
     */
    private const val PROGRAM_NAME = "PrileLia"

    /** Number of web pages that are still loading (see WebLoadStateListener). */
    @JvmField
    var pendingWorkers = 0

    /** Number of running background tasks shown by the mail view. */
    @JvmField
    var taskCount = 0

    /**
     * A ColorAdjust with every value zero, which leaves colours unchanged; assigning it undoes one
     * of the adjusts below.
     */
    @JvmField
    val defaultColorAdjust = ColorAdjust()

    /** Icons drawn on a light background: dark grey. */
    @JvmField
    val iconAdjust = ColorAdjust(0.0, -1.0, -0.5, 0.0)

    /**
     * The same object as iconAdjust, not a copy, so changing a value of one changes the other.
     */
    @JvmField
    val primaryIconAdjust = iconAdjust

    /** Icons of secondary rows: grey. */
    @JvmField
    val secondaryIconAdjust = ColorAdjust(0.0, -1.0, -0.2, 0.0)

    /** Icons drawn on a dark background: white. */
    @JvmField
    val invertColorAdjust = ColorAdjust(0.0, -1.0, 1.0, 0.0)

    /** Icons drawn on a light coloured fill: black. */
    @JvmField
    val iconTint = ColorAdjust(0.0, -1.0, -1.0, 0.0)

    /**
     * A cached pool: an idle thread is reused, otherwise a new one is started. The threads are
     * daemons, so queued background work never keeps the JVM running at exit.
     */
    private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "DialogUtils background").apply { isDaemon = true }
    }

    /**
     * One history list per historyId of addHistoryAutocomplete, newest entry first. Lookups
     * synchronise on the map; reads and writes of a list synchronise on that list.
     */
    private val locationHistory = HashMap<Int, MutableList<String>>()

    // ---------------------------------------------------------------- threading

    @JvmStatic
    fun runLater(runnable: Runnable) = Platform.runLater(runnable)

    /** Runs on the FX thread: at once when already on it, otherwise later. */
    @JvmStatic
    fun runOnFxThread(runnable: Runnable) {
        // Running at once on the FX thread keeps the order with the caller's following code.
        // Platform.runLater would only run it after the current event has been handled.
        if (Platform.isFxApplicationThread()) runnable.run() else Platform.runLater(runnable)
    }

    /**
     * A Kotlin-only lambda form, hidden from Java, which uses the Runnable overload.
     */
    @JvmSynthetic
    fun runOnFxThread(block: () -> Unit) = runOnFxThread(Runnable(block))

    /** Computes the value on the FX thread and waits for it. */
    @JvmStatic
    fun <T> runOnFxThread(callback: Callback2<T>): T = runAndWait(callback)

    /** Runs on the FX thread and waits until it has run. */
    @JvmStatic
    fun runOnFx(runnable: Runnable) {
        // Wraps the runnable as a Callback2 returning Unit so that runAndWait can block on it; an
        // exception from the runnable is rethrown here.
        runAndWait(Callback2 { runnable.run() })
    }

    @JvmStatic
    fun <T> runAndWait(callback: Callback2<T>): T {
        // On the FX thread the callback is called directly. Waiting on the latch there would never
        // end, because the queued task could not run until this call returned.
        if (Platform.isFxApplicationThread()) {
            return callback.call()
        }
        // The result and any failure come back through these holders. countDown sits in finally,
        // so the waiting thread is released even when the callback throws.
        val result = AtomicReference<T>()
        val error = AtomicReference<Throwable>()
        val latch = CountDownLatch(1)
        Platform.runLater {
            try {
                result.set(callback.call())
            } catch (t: Throwable) {
                error.set(t)
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        // A failure on the FX thread is rethrown on the calling thread as the same Throwable, so
        // its stack trace shows where it happened on the FX side.
        error.get()?.let { throw it }
        return result.get()
    }

    @JvmStatic
    fun runInBackground(runnable: Runnable) {
        backgroundExecutor.execute(runnable)
    }

    /**
     * Another name for runInBackground; both queue on the same pool.
     */
    @JvmStatic
    fun execute(runnable: Runnable) {
        backgroundExecutor.execute(runnable)
    }

    /**
     * Shows a wait window with the message while the work runs in the background; the window
     * closes when the work is done. The work gets the message label and the window.
     */
    @JvmStatic
    fun runWithProgress(context: ViewContext, title: String, message: String, owner: Window?, work: BiConsumer<Label, Stage>) {
        // The label is handed to the work so it can change the message. Once the window shows,
        // such a change has to go through runLater from the background thread.
        val label = Label(message).apply { padding = Insets(30.0) }
        // showWaitDialog builds a Stage directly, so runWithProgress must itself be called on the
        // FX thread. The window cannot be closed by the user.
        val stage = showWaitDialog(title, label, false, owner)
        runInBackground {
            try {
                work.accept(label, stage)
            } finally {
                // Closing in finally removes the wait window even when the work throws.
                runLater { stage.close() }
            }
        }
    }

    // ---------------------------------------------------------------- titles and texts

    @JvmStatic
    fun formatTitle(suffix: String?): String =
        if (suffix.isNullOrBlank()) PROGRAM_NAME else "$PROGRAM_NAME ($suffix)"

    /**
     * Looks the key up in the bundle and falls back to the key itself, so a missing translation
     * shows the raw key instead of throwing. A null key gives null.
     */
    private fun text(bundle: ResourceBundle?, key: String?): String? =
        if (key != null && bundle != null && bundle.containsKey(key)) bundle.getString(key) else key

    // ---------------------------------------------------------------- messages and errors

    private fun showAlert(type: Alert.AlertType, title: String?, message: String?, owner: Window?, onClose: Runnable? = null) {
        // Switches to the FX thread. If the caller is already on it, showAndWait blocks this call
        // until the alert closes; otherwise the caller returns at once and onClose runs later.
        runOnFxThread {
            val alert = Alert(type)
            alert.title = title ?: PROGRAM_NAME
            alert.headerText = null
            alert.contentText = message
            // Using the preferred height as the minimum keeps a long message from being cut off.
            alert.dialogPane.minHeight = Region.USE_PREF_SIZE
            if (owner != null) alert.initOwner(owner)
            styleScene(alert.dialogPane.scene)
            alert.showAndWait()
            onClose?.run()
        }
    }

    /**
     * Uses the message, or the class name when there is none; null gives an empty text so that an
     * alert is still shown.
     */
    private fun describe(t: Throwable?): String =
        if (t == null) "" else (t.localizedMessage ?: t.javaClass.simpleName)

    @JvmStatic
    fun showError(message: String?) = showAlert(Alert.AlertType.ERROR, null, message, null)

    @JvmStatic
    fun showError(t: Throwable?) = showException(null, t)

    @JvmStatic
    fun showError(title: String?, t: Throwable?) = showException(title, t)

    @JvmStatic
    fun showError(message: String?, bundle: ResourceBundle?, owner: Window?) =
        showAlert(Alert.AlertType.ERROR, text(bundle, "error"), message, owner)

    @JvmStatic
    fun showException(t: Throwable?) = showException(null, t)

    /** Logs the throwable and shows its message; the title names the action that failed. */
    @JvmStatic
    fun showException(title: String?, t: Throwable?) {
        // Logs first, so the log entry exists even while the alert waits for the user.
        logError(title, t)
        showAlert(Alert.AlertType.ERROR, title, describe(t), null)
    }

    @JvmStatic
    fun showThrowable(t: Throwable?) = showException(null, t)

    @JvmStatic
    fun logError(title: String?, t: Throwable?) {
        // Logged at SEVERE on the global logger with the throwable attached; the title, or
        // "Error", is the log message.
        Logger.getGlobal().log(Level.SEVERE, title ?: "Error", t)
    }

    @JvmStatic
    fun showMessage(message: String?) = showAlert(Alert.AlertType.INFORMATION, null, message, null)

    @JvmStatic
    fun showMessage(message: String?, bundle: ResourceBundle?, owner: Window?) =
        showAlert(Alert.AlertType.INFORMATION, text(bundle, "information"), message, owner)

    @JvmStatic
    fun showWarning(message: String?, bundle: ResourceBundle?, owner: Window?) =
        showAlert(Alert.AlertType.WARNING, text(bundle, "warning"), message, owner)

    @JvmStatic
    fun showInfoDialog(message: String?, titleKey: String?, bundle: ResourceBundle?, owner: Window?, onClose: Runnable?) =
        showAlert(Alert.AlertType.INFORMATION, text(bundle, titleKey), message, owner, onClose)

    /** The content and extra buttons of a message dialog made by showDialog(message, bundle, configure). */
    class DialogController internal constructor(private val alert: Alert) {
        // Holds the message label and the rows the caller adds. showDialog makes it the pane's
        // content only after configure has run.
        internal val rows = VBox(8.0)
        // Maps each added button to its action. Buttons without an entry, such as the alert's own
        // OK, run nothing.
        internal val actions = HashMap<ButtonType, Runnable>()

        fun addRow(node: Node) {
            rows.children.add(node)
        }

        /** A button that runs the action and closes the dialog. */
        fun addButton(text: String, action: Runnable) {
            val type = ButtonType(text, ButtonBar.ButtonData.OTHER)
            // Each new button is inserted at the front of buttonTypes, ahead of the alert's own
            // buttons, so in that list the button added last comes first.
            alert.buttonTypes.add(0, type)
            actions[type] = action
        }
    }

    /** A warning, e.g. about a connection problem, to which the caller can add rows and buttons. */
    @JvmStatic
    fun showDialog(message: String?, bundle: ResourceBundle?, configure: ControllerCallback<DialogController>?) {
        runOnFxThread {
            val alert = Alert(Alert.AlertType.WARNING)
            alert.title = text(bundle, "warning")
            alert.headerText = null
            val controller = DialogController(alert)
            // Wraps at 480 pixels, so a long warning grows downward rather than sideways.
            controller.rows.children.add(Label(message).apply { isWrapText = true; maxWidth = 480.0 })
            // configure runs while the rows are still being collected, so the rows it adds appear
            // below the message.
            configure?.configureController(controller)
            alert.dialogPane.content = controller.rows
            styleScene(alert.dialogPane.scene)
            // Only a button added through addButton has an action. The alert's OK or closing the
            // window runs none.
            alert.showAndWait().ifPresent { controller.actions[it]?.run() }
        }
    }

    @JvmStatic
    fun showEventError(event: SimpleEvent?, message: String?, context: ViewContext?, owner: Window?) {
        // With a titled event the text is the title, a blank line, then the message. A null or
        // blank title leaves the message on its own.
        val title = event?.title
        showAlert(Alert.AlertType.ERROR, text(context?.bundle, "error"),
            if (title.isNullOrBlank()) message else "$title\n\n$message", owner)
    }

    /**
     * Asks for confirmation; onOk runs after OK, onCancel after any other answer. The alert can
     * be adjusted before it is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun showConfirmation(message: String?, titleKey: String?, bundle: ResourceBundle?, configure: ((Alert) -> Unit)?,
                         onOk: Runnable?, onCancel: Runnable? = null) {
        runOnFxThread {
            val alert = Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL)
            // The title key is looked up, or used as given; only a null key falls back to the
            // program name.
            alert.title = text(bundle, titleKey) ?: PROGRAM_NAME
            alert.headerText = null
            styleScene(alert.dialogPane.scene)
            // configure runs after styling and before showing, so it can change buttons, texts or
            // size.
            configure?.invoke(alert)
            val result = alert.showAndWait()
            // Cancel, closing the window and any button configure added all count as "not OK" and
            // run onCancel.
            if (result.isPresent && result.get() == ButtonType.OK) onOk?.run() else onCancel?.run()
        }
    }

    /** Asks about the items with the given buttons; the listener gets the button chosen. */
    @JvmStatic
    fun showConfirmation(items: List<*>, context: ViewContext?, listener: ChoiceListener, buttons: List<ButtonType>, owner: Window?,
                         title: String?, message: String?) {
        runOnFxThread {
            val alert = Alert(Alert.AlertType.CONFIRMATION, message)
            alert.title = title
            alert.headerText = null
            // setAll replaces the default OK and Cancel with exactly the caller's buttons.
            alert.buttonTypes.setAll(buttons)
            if (owner != null) alert.initOwner(owner)
            styleScene(alert.dialogPane.scene)
            // orElse(null) turns a dismissed dialog into a null answer for the listener.
            listener.buttonSelected(alert.showAndWait().orElse(null))
        }
    }

    @JvmStatic
    fun showConfirmDialog(context: ViewContext, listener: ChoiceListener, message: String?, owner: Window?) {
        runOnFxThread {
            // Without a message, the dialog asks the "reallydelete" text.
            val alert = Alert(Alert.AlertType.CONFIRMATION, message ?: text(context.bundle, "reallydelete"), ButtonType.OK, ButtonType.CANCEL)
            alert.title = text(context.bundle, "confirmation")
            alert.headerText = null
            if (owner != null) alert.initOwner(owner)
            styleScene(alert.dialogPane.scene)
            listener.buttonSelected(alert.showAndWait().orElse(null))
        }
    }

    /** Asks about adding the dropped files as attachments to the event. */
    @JvmStatic
    fun confirmAddAttachments(event: Event?, owner: Node?, context: ViewContext, listener: ChoiceListener) {
        runOnFxThread {
            val alert = Alert(Alert.AlertType.CONFIRMATION, text(context.bundle, "addattachments"), ButtonType.OK, ButtonType.CANCEL)
            alert.headerText = event?.title
            // The owner comes from the node's scene; a node that is not in a shown window leaves
            // the alert without an owner.
            owner?.scene?.window?.let { alert.initOwner(it) }
            styleScene(alert.dialogPane.scene)
            listener.buttonSelected(alert.showAndWait().orElse(null))
        }
    }

    /** Lists the events with the message and the given buttons; the listener gets the answer. */
    @JvmStatic
    fun showEventsDialog(events: List<SimpleEvent>, context: ViewContext, listener: ChoiceListener, buttons: List<ButtonType>,
                         owner: Window?, title: String?, message: String?) {
        runOnFxThread {
            val alert = Alert(Alert.AlertType.WARNING)
            alert.title = title
            alert.headerText = message
            alert.buttonTypes.setAll(buttons)
            // The body is one label per event title, 3 pixels apart.
            alert.dialogPane.content = VBox(3.0, *events.map { Label(it.title) }.toTypedArray())
            if (owner != null) alert.initOwner(owner)
            styleScene(alert.dialogPane.scene)
            listener.buttonSelected(alert.showAndWait().orElse(null))
        }
    }

    @JvmStatic
    fun showWaitDialog(title: String?, content: Node, closable: Boolean, owner: Window?): Stage {
        val stage = Stage()
        stage.title = title
        stage.scene = Scene(StackPane(content))
        styleScene(stage.scene)
        if (owner != null) stage.initOwner(owner)
        // With an owner, only that window is blocked; without one, the whole application is.
        stage.initModality(if (owner != null) Modality.WINDOW_MODAL else Modality.APPLICATION_MODAL)
        // Consuming the close request stops the user from closing the window, so code has to call
        // close(), as runWithProgress does.
        if (!closable) stage.setOnCloseRequest { it.consume() }
        // Uses show, not showAndWait, so the caller gets the stage back at once and can start the
        // work the window waits for.
        stage.show()
        return stage
    }

    // ---------------------------------------------------------------- choices

    /** Shows the options; the callback gets the index of the one picked. */
    @JvmStatic
    fun showChoiceDialog(callback: ChoiceCallback?, vararg options: String?) = choose(callback, null, options.toList())

    /**
     * Has its own JVM name because a vararg of String? compiles to the same String[] signature as
     * this overload.
     */
    @JvmStatic
    @JvmName("showChoiceDialogArray")
    fun showChoiceDialog(callback: ChoiceCallback?, options: Array<String>) = choose(callback, null, options.toList())

    @JvmStatic
    fun showChoiceDialog(owner: Window?, callback: ChoiceCallback?, vararg options: String?) = choose(callback, owner, options.toList())

    /**
     * Shows the options; the callback gets the index of the one picked. With an extra handler,
     * the dialog offers to create a new entry from the typed text.
     */
    @JvmStatic
    fun showChoiceDialog(callback: ChoiceCallback?, createHandler: Any?, owner: Window?, anchor: Window?, vararg options: String?) =
        choose(callback, owner, options.toList())

    /**
     * Every choice overload ends here. Null options become empty strings so the dialog can still
     * list them.
     */
    private fun choose(callback: ChoiceCallback?, owner: Window?, options: List<String?>) {
        runOnFxThread {
            val list = options.map { it ?: "" }
            // With no options nothing is shown and the callback is never called.
            if (list.isEmpty()) return@runOnFxThread
            // The first option starts out selected.
            val dialog = ChoiceDialog(list[0], list)
            dialog.title = PROGRAM_NAME
            dialog.headerText = null
            if (owner != null) dialog.initOwner(owner)
            styleScene(dialog.dialogPane.scene)
            // indexOf reports the first match: with options [a, b, a], picking the last a gives 0.
            // Cancelling calls nothing.
            dialog.showAndWait().ifPresent { callback?.optionSelected(list.indexOf(it)) }
        }
    }

    /** Shows the nodes in a list; the callback gets the one clicked. */
    @JvmStatic
    fun <T : Node> showSelectionPopup(nodes: List<T>, callback: NodeCallback<T>?, owner: Window?) {
        runOnFxThread {
            val stage = Stage()
            val list = ListView(FXCollections.observableArrayList(nodes))
            // Any click while a row is selected closes the popup and reports that node, even a
            // click on a row that was already selected.
            list.setOnMouseClicked {
                list.selectionModel.selectedItem?.let { node ->
                    stage.close()
                    callback?.nodeSelected(node)
                }
            }
            // The nodes themselves become the rows, and a JavaFX node can have only one parent, so
            // they must not be shown elsewhere at the same time.
            stage.scene = Scene(list, 300.0, 300.0)
            styleScene(stage.scene)
            // The popup is modal only when it has an owner; otherwise it is a free window.
            if (owner != null) {
                stage.initOwner(owner)
                stage.initModality(Modality.WINDOW_MODAL)
            }
            stage.show()
        }
    }

    /** Time display choices; the index is the time style of EventFormatter.formatTitleWithTime. */
    @JvmStatic
    fun getTimeFormatOptions(bundle: ResourceBundle?): List<String> = listOf(
        text(bundle, "defaultstring")!!, "1 PM", "1", "13", "1:30 PM", "1:30", "13:30", "1:30-3", "13:30-15", "1-3", "13-15",
        "-", "13:30-15:00", "13:30-15:00 (compact)", "1:30PM", "1:30PM (compact)", "13:30 (24h)")

    // ---------------------------------------------------------------- FXML dialogs and windows

    private fun <T> load(fxml: String, context: ViewContext?): Pair<Parent, T> {
        // The FXML path is resolved from the class-path root, and the bundle supplies the FXML's
        // %key texts.
        val loader = FXMLLoader(DialogUtils::class.java.getResource(fxml), context?.bundle)
        val root: Parent = loader.load()
        val controller: T = loader.getController()
        // Controllers that implement ProgramSettingsAware2 get the context right after loading,
        // before the caller's configure step.
        if (context != null) (controller as? ProgramSettingsAware2)?.setProgramSettings(context)
        return Pair(root, controller)
    }

    /**
     * Callers pass their blocking flag as modal: a blocking dialog is modal to its owner, or to
     * the whole application when it has none.
     */
    private fun stageFor(title: String?, root: Parent, modal: Boolean, owner: Window?): Stage {
        val stage = Stage()
        stage.title = title
        stage.scene = Scene(root)
        styleScene(stage.scene)
        if (owner != null) stage.initOwner(owner)
        if (modal) stage.initModality(if (owner != null) Modality.WINDOW_MODAL else Modality.APPLICATION_MODAL)
        return stage
    }

    /**
     * Loads the FXML dialog, hands the context to its controller, lets the caller configure the
     * controller and shows it; when shouldBlock is set it waits until the dialog is closed.
     */
    @JvmStatic
    @JvmOverloads
    fun <T> openDialog(title: String?, fxml: String, context: ViewContext, beforeShowHandler: ControllerCallback<T>?,
                       shouldBlock: Boolean, owner: Window? = null): Stage {
        val (root, controller) = load<T>(fxml, context)
        // Configuration runs before the root is placed in a scene, so the controller cannot reach
        // its window through the scene yet.
        beforeShowHandler?.configureController(controller)
        val stage = stageFor(title, root, shouldBlock, owner)
        // With shouldBlock, this returns only after the dialog has closed, so the returned stage
        // is already hidden.
        if (shouldBlock) stage.showAndWait() else stage.show()
        return stage
    }

    /**
     * A Kotlin-only lambda overload that wraps the lambda as a ControllerCallback.
     */
    @JvmSynthetic
    fun <T> openDialog(title: String?, fxml: String, context: ViewContext, beforeShowHandler: (T) -> Unit,
                       shouldBlock: Boolean, owner: Window? = null): Stage =
        openDialog(title, fxml, context, ControllerCallback<T> { beforeShowHandler(it) }, shouldBlock, owner)

    /**
     * The cast of null picks the ControllerCallback overload, so the dialog opens without any
     * controller setup.
     */
    @JvmStatic
    fun openDialog(title: String?, fxml: String, context: ViewContext, shouldBlock: Boolean): Stage =
        openDialog<Any>(title, fxml, context, null as ControllerCallback<Any>?, shouldBlock)

    /** Shows the dialog centred over the second window. */
    @JvmStatic
    fun showFxmlDialogAt(title: String?, fxml: String, context: ViewContext, beforeShowHandler: ControllerCallback<Any?>?, shouldBlock: Boolean,
                         owner: Window?, over: Window?): Stage {
        val (root, controller) = load<Any?>(fxml, context)
        beforeShowHandler?.configureController(controller)
        val stage = stageFor(title, root, shouldBlock, owner)
        // The stage is placed once it is shown and its size is known; until then its width and
        // height are not set.
        stage.setOnShown { if (over != null) positionOver(over, stage) }
        if (shouldBlock) stage.showAndWait() else stage.show()
        return stage
    }

    /** Shows a node in its own window of the given size. */
    @JvmStatic
    fun showInStage(title: String?, content: Parent, width: Double, height: Double, modal: Boolean, owner: Window?, over: Window?): Stage {
        val stage = Stage()
        stage.title = title
        stage.scene = Scene(content, width, height)
        styleScene(stage.scene)
        if (owner != null) stage.initOwner(owner)
        // Modality applies only when there is an owner to block.
        if (modal && owner != null) stage.initModality(Modality.WINDOW_MODAL)
        stage.setOnShown { if (over != null) positionOver(over, stage) }
        stage.show()
        return stage
    }

    @JvmStatic
    fun showInStage(title: String?, content: Parent, width: Int, height: Int, modal: Boolean, owner: Window?, over: Window?): Stage =
        showInStage(title, content, width.toDouble(), height.toDouble(), modal, owner, over)

    /**
     * Sizes the window to the content's preferred size, at least 300 by 200; -1 asks for the size
     * without a constraint.
     */
    @JvmStatic
    fun showDialog(title: String?, content: Parent, owner: Window?, over: Window?): Stage =
        showInStage(title, content, content.prefWidth(-1.0).coerceAtLeast(300.0), content.prefHeight(-1.0).coerceAtLeast(200.0), true, owner, over)

    /**
     * The flag only decides whether the window is centred over the owner. Modality comes from
     * showDialog, which asks for it whenever an owner is given.
     */
    @JvmStatic
    fun showNodeDialog(title: String?, content: Parent, modal: Boolean, owner: Window?): Stage = showDialog(title, content, owner, if (modal) owner else null)

    /** Shows the help text with the help video, when the video is there. */
    @JvmStatic
    fun showVideoHelp(video: String, helpText: String?, owner: Window?, context: ViewContext?) {
        val box = VBox(10.0, Label(helpText).apply { isWrapText = true; maxWidth = 640.0 })
        box.padding = Insets(10.0)
        // The video is resolved under the controller resources. Without it the window is a short,
        // text-only one.
        val url = DialogUtils::class.java.getResource("/com/prilelia/desktop/controller/$video")
        var player: MediaPlayer? = null
        if (url != null) {
            player = MediaPlayer(Media(url.toExternalForm()))
            box.children.add(MediaView(player).apply { fitWidth = 640.0 })
        }
        val stage = showInStage(text(context?.bundle, "help"), box, 660.0, if (url != null) 560.0 else 200.0, false, owner, owner)
        // Playback starts after the window is shown. The player is disposed when the window hides,
        // which releases its media.
        player?.play()
        stage.setOnHidden { player?.dispose() }
    }

    /** A short-lived window that announces a new mail; clicking it opens the mail. */
    @JvmStatic
    fun showMailPopup(mail: MailMessage, context: ViewContext) {
        runOnFxThread {
            val box = VBox(4.0, Label(mail.mailFrom).apply { style = "-fx-font-weight: bold" }, Label(mail.subject))
            box.padding = Insets(10.0)
            val stage = Stage()
            stage.title = text(context.bundle, "newemail")
            stage.isAlwaysOnTop = true
            stage.scene = Scene(box, 320.0, 80.0)
            styleScene(stage.scene)
            box.setOnMouseClicked {
                stage.close()
                // Opens a group that holds only this mail. Without an actions manager, the click
                // only closes the popup.
                context.actionsManager?.openMailMessages(com.prilelia.desktop.model.db.mails.MailMessageGroup(FXCollections.singletonObservableList(mail), mail))
            }
            // For its 320 by 80 size, the popup sits 10 pixels in from the right and 40 from the
            // bottom of the primary screen's usable area.
            val bounds = Screen.getPrimary().visualBounds
            stage.x = bounds.maxX - 330.0
            stage.y = bounds.maxY - 120.0
            stage.show()
            // A separate daemon thread sleeps 8 seconds, then closes the popup on the FX thread.
            // Closing a popup the user already closed by clicking changes nothing.
            Thread {
                Thread.sleep(8000)
                runLater { stage.close() }
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Closes the node's window only when that window is a Stage; a detached node or a popup window
     * is left alone.
     */
    @JvmStatic
    fun closeDialog(node: Node?) {
        (node?.scene?.window as? Stage)?.close()
    }

    @JvmStatic
    fun setDefaultButton(pane: DialogPane, buttonType: ButtonType) {
        // Exactly one button, the one of the given type, ends up as default, and all others are
        // cleared, so Enter fires only that button.
        for (type in pane.buttonTypes) {
            (pane.lookupButton(type) as? Button)?.isDefaultButton = type == buttonType
        }
    }

    @JvmStatic
    fun setDefaultButton(dialog: javafx.scene.control.Dialog<*>, buttonType: ButtonType) = setDefaultButton(dialog.dialogPane, buttonType)

    // ---------------------------------------------------------------- window placement

    /** Centres the stage over the window. */
    @JvmStatic
    fun positionOver(window: Window?, stage: Stage?) {
        if (window == null || stage == null) return
        val place = Runnable {
            // A 1000-wide window at x 100 and a 400-wide stage give x = 100 + (1000 - 400) / 2 =
            // 400.
            stage.x = window.x + (window.width - stage.width) / 2
            stage.y = window.y + (window.height - stage.height) / 2
            ensureOnScreen(stage)
        }
        // Before showing, the stage's size is unknown, so placement waits for onShown. This
        // replaces any onShown handler set earlier.
        if (stage.isShowing) place.run() else stage.setOnShown { place.run() }
    }

    /** Moves the window so that it lies on one of the screens. */
    @JvmStatic
    fun ensureOnScreen(window: Window?) {
        if (window == null) return
        // A width and height of at least 1 keep the screen lookup working for a window that has
        // not been laid out.
        val screens = Screen.getScreensForRectangle(window.x, window.y, window.width.coerceAtLeast(1.0), window.height.coerceAtLeast(1.0))
        // A window that lies on no screen falls back to the primary one.
        val bounds = (screens.firstOrNull() ?: Screen.getPrimary()).visualBounds
        // The upper bound is kept at least minX, so a window wider than the screen is pinned to
        // the left edge. With bounds 0 to 1920, width 400 and x 1800, x becomes 1520.
        window.x = window.x.coerceIn(bounds.minX, (bounds.maxX - window.width).coerceAtLeast(bounds.minX))
        window.y = window.y.coerceIn(bounds.minY, (bounds.maxY - window.height).coerceAtLeast(bounds.minY))
    }

    /** Shrinks the window to the screen it lies on, when it is larger than that screen. */
    @JvmStatic
    fun adjustWindowForScreen(screen: Screen, window: Window, bundle: ResourceBundle?) {
        val bounds: Rectangle2D = screen.visualBounds
        // A window that does not touch this screen is left as it is.
        if (!bounds.intersects(window.x, window.y, window.width, window.height)) return
        if (window.width > bounds.width) window.width = bounds.width
        if (window.height > bounds.height) window.height = bounds.height
    }

    @JvmStatic
    fun centerOnScreen(window: Window, screen: Screen) {
        val bounds = screen.visualBounds
        // Centres within the usable area, so taskbars and docks are left free.
        window.x = bounds.minX + (bounds.width - window.width) / 2
        window.y = bounds.minY + (bounds.height - window.height) / 2
    }

    /** Makes the stage a child of the window, placed at its top left corner. */
    @JvmStatic
    fun attachToWindow(window: Window?, stage: Stage) {
        if (window == null) return
        // initOwner is called only when the stage has no owner yet. A stage that already has an
        // owner keeps it and is only moved.
        if (stage.owner == null) stage.initOwner(window)
        // Placed 20 pixels right of and 40 pixels below the window's top left corner.
        stage.x = window.x + 20
        stage.y = window.y + 40
    }

    // ---------------------------------------------------------------- scenes and styles

    /** Gives the scene main.css and the stylesheet of the chosen theme, and keeps it in step with the theme. */
    @JvmStatic
    fun styleScene(scene: Scene?) {
        if (scene == null) return
        val css = DialogUtils::class.java.getResource("/com/prilelia/desktop/controller/main.css")?.toExternalForm()
        // Added at index 0, so later stylesheets such as a theme override main.css. The contains
        // check keeps repeated calls from adding it again.
        if (css != null && !scene.stylesheets.contains(css)) scene.stylesheets.add(0, css)
        // SceneStyler takes care of the theme stylesheet for this scene from here on.
        SceneStyler.registerScene(scene)
    }

    /** Loads the stylesheets' fonts once, before the first scene is styled. */
    @JvmStatic
    fun initializeStyles() {
        // Each Roboto face is loaded once; a missing file is skipped. Loading registers the whole
        // family, so size 12 affects only the returned Font.
        for (face in listOf("Regular", "Italic", "Medium", "MediumItalic", "Bold", "BoldItalic")) {
            DialogUtils::class.java.getResourceAsStream("/com/prilelia/desktop/controller/fonts/Roboto/Roboto-$face.ttf")?.use { Font.loadFont(it, 12.0) }
        }
    }

    /** Dialogs the FX thread may open later must not end the program when the main window is hidden. */
    @JvmStatic
    fun initializeDialogs() {
        // Without this, hiding the last window would end the FX toolkit, and later runLater calls
        // would never run.
        Platform.setImplicitExit(false)
    }

    /** Names the program for the platform's menus. */
    @JvmStatic
    fun initPlatformSettings() {
        System.setProperty("apple.awt.application.name", PROGRAM_NAME)
    }

    /** Starts the JavaFX toolkit when it is not running yet (for work outside the main window). */
    @JvmStatic
    fun initialize() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, which
            // is the usual case after launch, so that case is ignored.
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already running
        }
    }

    @JvmStatic
    fun setVisibleManaged(node: Node?, visible: Boolean) {
        if (node == null) return
        // managed follows visible, so a hidden node also gives up its space in the layout.
        node.isVisible = visible
        node.isManaged = visible
    }

    @JvmStatic
    fun setNodeHidden(node: Node?, hidden: Boolean) = setVisibleManaged(node, !hidden)

    @JvmStatic
    fun revealNode(node: Node?) = setVisibleManaged(node, true)

    @JvmStatic
    fun setEnabled(node: Node?, enabled: Boolean) {
        node?.isDisable = !enabled
    }

    /** Adds the style class to the nodes when on is set, and removes it otherwise. */
    @JvmStatic
    fun setStyleClass(on: Boolean, styleClass: String, vararg nodes: Node?) {
        for (node in nodes) {
            if (node == null) continue
            if (on) {
                // Style classes are a list that can hold repeats, hence the contains check;
                // removeAll removes every copy.
                if (!node.styleClass.contains(styleClass)) node.styleClass.add(styleClass)
            } else {
                node.styleClass.removeAll(styleClass)
            }
        }
    }

    /** Removes the style class from the fields, so that they can be marked anew. */
    @JvmStatic
    fun markErrors(styleClass: String, vararg nodes: Node?) = setStyleClass(false, styleClass, *nodes)

    @JvmStatic
    fun setPseudoClassState(on: Boolean, pseudoClass: String, node: Node?) {
        // A pseudo-class is a CSS state written :name, not a style class, so the node's style
        // class list stays untouched.
        node?.pseudoClassStateChanged(PseudoClass.getPseudoClass(pseudoClass), on)
    }

    private fun setStyleProperty(node: Node, property: String, value: String?) {
        // Splits the inline style at semicolons, drops earlier declarations of the property and
        // appends the new one. "a: 1; b: 2" with b set to 3 gives "a: 1; b: 3", and a null value
        // only removes b.
        val rest = node.style.split(";").map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("$property:") }
        node.style = (rest + (if (value != null) listOf("$property: $value") else emptyList())).joinToString("; ")
    }

    /** Sets a looked-up colour of the node's CSS, e.g. "calendar-color". */
    @JvmStatic
    fun setCssVariable(node: Node, color: Color?, name: String) = setStyleProperty(node, name, color?.let { toCss(it) })

    /**
     * The property name is used as given, and a null colour removes it.
     */
    @JvmStatic
    fun applyTextColor(node: Node, cssColor: String?, property: String) = setStyleProperty(node, property, cssColor)

    /** Gives the node the background colour of the colour setting while on is set. */
    @JvmStatic
    fun setBackgroundStyle(on: Boolean, colorKey: String, node: Node) =
        setStyleProperty(node, "-fx-background-color", if (on) toCss(toColor(PropertyUtils.getIntColorProperty(colorKey, 0xffd3d3d3.toInt()))) else null)

    @JvmStatic
    fun applyTint(node: Node, fill: Color) {
        // Uses a black tint on a light fill and white on a dark one, with the threshold of
        // isLight.
        node.effect = if (isLight(fill)) iconTint else invertColorAdjust
    }

    @JvmStatic
    fun styleImageView(imageView: ImageView) {
        imageView.isPreserveRatio = true
        imageView.isSmooth = true
        // Without a fit width the view uses 48. The clip is a circle as wide as the fit width, so
        // an image taller than it is wide is cut off at the bottom.
        if (imageView.fitWidth <= 0) imageView.fitWidth = 48.0
        imageView.clip = Circle(imageView.fitWidth / 2, imageView.fitWidth / 2, imageView.fitWidth / 2)
    }

    @JvmStatic
    fun prepareScrollPane(scrollPane: ScrollPane) {
        scrollPane.isFitToWidth = true
        // Fits the content to the width and never shows a horizontal bar, so the content must wrap
        // or shrink.
        scrollPane.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
    }

    /** Scrolls the timed day view to the start of the working day. */
    @JvmStatic
    fun setupTimedScroll(scrollPane: ScrollPane) {
        scrollPane.isFitToWidth = true
        // The setting is read once, at setup, so a later change affects only panes set up
        // afterwards.
        val start = PropertyUtils.getTimeOfDayProperty("dayworkstart", "08:00")
        // Scrolls when new content arrives, on a later pulse after layout has sized it. A start of
        // 08:00 gives 8 / 24 = 0.33 of the way down.
        scrollPane.contentProperty().addListener { _, _, content ->
            if (content is Region) runLater { scrollPane.vvalue = (start.hour / 24.0).coerceIn(0.0, 1.0) }
        }
    }

    @JvmStatic
    fun setupRegion(region: Region) {
        // Zero minimums let the region shrink below its content.
        region.minWidth = 0.0
        region.minHeight = 0.0
    }

    @JvmStatic
    fun forceWidth(region: Region) {
        region.minWidth = 0.0
        // A zero preferred width with an unbounded maximum leaves the width entirely to the
        // parent.
        region.prefWidth = 0.0
        region.maxWidth = Double.MAX_VALUE
    }

    @JvmStatic
    fun requestLayout(parent: Parent?) = parent?.requestLayout()

    @JvmStatic
    fun removeFromParent(node: Node?) {
        (node?.parent as? Pane)?.children?.remove(node)
    }

    @JvmStatic
    fun focusNode(node: Node?) = node?.requestFocus()

    /** Replaces the box by one of the other orientation that holds the same children. */
    @JvmStatic
    fun changeOrientation(box: Pane, orientation: Orientation): Pane {
        val replacement: Pane = if (orientation == Orientation.VERTICAL) VBox() else HBox()
        // The children are copied first because adding a child to the new box removes it from the
        // old one, which would change the list while it is being read.
        replacement.children.setAll(ArrayList(box.children))
        replacement.styleClass.setAll(box.styleClass)
        replacement.id = box.id
        (box.parent as? Pane)?.children?.let { siblings ->
            val index = siblings.indexOf(box)
            // Placing the new box at the old box's index keeps the sibling order. A box without a
            // Pane parent is only returned.
            if (index >= 0) siblings[index] = replacement
        }
        return replacement
    }

    @JvmStatic
    fun wrapInHBox(node: Node?, other: Node): HBox {
        if (node == null) return HBox(5.0, other).apply { alignment = Pos.CENTER_LEFT }
        // Only the first node grows, so the other keeps its preferred width on the right.
        HBox.setHgrow(node, Priority.ALWAYS)
        return HBox(5.0, node, other).apply { alignment = Pos.CENTER_LEFT }
    }

    @JvmStatic
    fun wrapWithClickHandler(node: Node, handler: javafx.event.EventHandler<MouseEvent>): Node {
        // A reset mark beside the node in the node's own row; the node itself stays where it is.
        val mark = Label("\u00d7")
        mark.onMouseClicked = handler
        (node.parent as? Pane)?.children?.let { it.add(it.indexOf(node) + 1, mark) }
        return mark
    }

    @JvmStatic
    fun createVBox(spacing: Int, vararg nodes: Node): VBox = VBox(spacing.toDouble(), *nodes).apply { alignment = Pos.CENTER }

    /**
     * The handler reacts to mouse clicks, not to the button's action, so activating the button
     * with the keyboard does not run it.
     */
    @JvmStatic
    fun createButton(text: String?, handler: javafx.event.EventHandler<MouseEvent>): Button =
        Button(text).apply { onMouseClicked = handler }

    @JvmStatic
    fun createSeparator(): Separator = Separator()

    @JvmStatic
    fun createPlaceholder(text: String?, width: Int): Label =
        Label(text).apply { isWrapText = true; maxWidth = width.toDouble(); alignment = Pos.CENTER; styleClass.add("placeholder") }

    private fun font(font: Font?, bold: Boolean, italic: Boolean): Font {
        val base = font ?: Font.getDefault()
        // Plain requests return the base font object itself.
        if (!bold && !italic) return base
        // Keeps the family and size and adds bold and/or italic; when the family lacks that face,
        // JavaFX picks the closest one.
        return Font.font(base.family, if (bold) FontWeight.BOLD else FontWeight.NORMAL,
            if (italic) FontPosture.ITALIC else FontPosture.REGULAR, base.size)
    }

    @JvmStatic
    @JvmOverloads
    fun createLabel(text: String?, font: Font?, color: Color?, bold: Boolean = false, italic: Boolean = false): Region =
        Label(text ?: "").apply {
            this.font = font(font, bold, italic)
            if (color != null) textFill = color
            // A zero minimum width lets the label shrink and shorten its text.
            minWidth = 0.0
        }

    /** A label that wraps its text when wrap is set and shortens it otherwise. */
    @JvmStatic
    fun createTextRegion(text: String?, font: Font?, color: Color?, bold: Boolean, wrap: Boolean): Region =
        Label(text ?: "").apply {
            this.font = font(font, bold, false)
            if (color != null) textFill = color
            isWrapText = wrap
            minWidth = 0.0
        }

    @JvmStatic
    fun fillTextFlow(flow: TextFlow?, text: String?, font: Font?, color: Color?) {
        // Afterwards the flow holds exactly this one Text.
        flow?.children?.setAll(Text(text ?: "").apply {
            if (font != null) this.font = font
            if (color != null) fill = color
        })
    }

    @JvmStatic
    fun configureFlow(flow: TextFlow?) {
        flow ?: return
        flow.minWidth = 0.0
        flow.maxWidth = Double.MAX_VALUE
    }

    /**
     * Measures a detached Text, which gives the unwrapped width of the text in the font.
     */
    @JvmStatic
    fun getTextWidth(font: Font?, text: String?): Double =
        Text(text ?: "").apply { if (font != null) this.font = font }.layoutBounds.width

    @JvmStatic
    fun createTextImage(text: String?, width: Int, height: Int): Image {
        val label = Label(text).apply { isWrapText = true; maxWidth = width.toDouble(); maxHeight = height.toDouble() }
        // Putting the label into a scene gives it CSS and a size for the snapshot; the snapshot
        // must run on the FX thread, so this call waits for it.
        Scene(StackPane(label))
        return runOnFxThread(Callback2 { label.snapshot(null, null) })
    }

    @JvmStatic
    fun setImageFromStream(imageView: ImageView?, stream: InputStream, maxWidth: Int, maxHeight: Int) {
        imageView?.image = Image(stream, maxWidth.toDouble(), maxHeight.toDouble(), true, true)
    }

    /**
     * Names starting with "/" are full resource paths; other names are looked up under ICONS. The
     * stream is closed after reading, and a missing icon gives null.
     */
    private fun icon(name: String): Image? =
        DialogUtils::class.java.getResourceAsStream(if (name.startsWith("/")) name else ICONS + name)?.use { Image(it) }

    @JvmStatic
    fun setButtonIcon(name: String, button: Labeled) {
        // Shown at 16 by 16. Without the icon the button keeps its current graphic.
        icon(name)?.let { button.graphic = ImageView(it).apply { fitWidth = 16.0; fitHeight = 16.0; isPreserveRatio = true } }
    }

    // ---------------------------------------------------------------- menus, popovers, clipboard

    @JvmStatic
    fun copyToClipboard(text: String?) {
        runOnFxThread {
            // A null text copies as an empty string.
            Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(text ?: "") })
        }
    }

    private fun bundle(context: ViewContext?): ResourceBundle? = context?.bundle

    /** A context menu that copies the given text. */
    @JvmStatic
    fun <T : Node> addCopyMenu(node: T, context: ViewContext?, text: String?): T {
        // The text is fixed when the menu is built; a later change of the node's text is not what
        // gets copied.
        val copy = MenuItem(text(bundle(context), "copy"))
        copy.setOnAction { copyToClipboard(text) }
        val menu = ContextMenu(copy)
        node.setOnContextMenuRequested { e -> menu.show(node, e.screenX, e.screenY) }
        return node
    }

    /** A context menu on an address label: copy the address or write to it. */
    @JvmStatic
    fun <T : Labeled> addAddressMenu(label: T, context: ViewContext?): T = addSenderMenu(label, label.text, context)

    /**
     * The address is captured now, so addAddressMenu copies the text the label had when the menu
     * was installed.
     */
    @JvmStatic
    fun <T : Labeled> addSenderMenu(label: T, email: String?, context: ViewContext?): T {
        val copy = MenuItem(text(bundle(context), "copy"))
        copy.setOnAction { copyToClipboard(email) }
        val write = MenuItem(text(bundle(context), "email"))
        // A null address opens an empty mailto: link.
        write.setOnAction { openLink("mailto:" + (email ?: ""), null, null, null) }
        val menu = ContextMenu(copy, write)
        label.setOnContextMenuRequested { e -> menu.show(label, e.screenX, e.screenY) }
        return label
    }

    @JvmStatic
    fun installContextMenu(node: Node, menu: ContextMenu) {
        node.setOnContextMenuRequested { e ->
            menu.show(node, e.screenX, e.screenY)
            // Consumed so that a parent's context menu does not open as well.
            e.consume()
        }
    }

    /** The context menu of an event: open, copy the title and details, delete. */
    @JvmStatic
    fun installContextMenu(node: Node, bundle: ResourceBundle?, actionsManager: CalendarActionsManager, calendarData: CalendarData, event: SimpleEvent) {
        val open = MenuItem(text(bundle, "open"))
        // Opens only editable events; for any other event the item does nothing.
        open.setOnAction { if (calendarData.isEditable(event)) actionsManager.openEvent(calendarData.getEvent(event)) }
        val copy = MenuItem(text(bundle, "copy"))
        // Copies title, location and comment, one per line, leaving out null and blank ones.
        copy.setOnAction { copyToClipboard(listOfNotNull(event.title, event.location, event.comment).filter { it.isNotBlank() }.joinToString("\n")) }
        val delete = MenuItem(text(bundle, "delete"))
        // The null callback means nothing extra runs after the deletion.
        delete.setOnAction { actionsManager.deleteEventWithConfirmation(calendarData.getEvent(event), node.scene?.window, null) }
        installContextMenu(node, ContextMenu(open, copy, delete))
    }

    /** Lets files and mail attachments be dropped on the event as attachments. */
    @JvmStatic
    fun installDropTarget(node: Node, bundle: ResourceBundle?, actionsManager: CalendarActionsManager, calendarData: CalendarData, event: SimpleEvent) {
        // The node must also be a SelectableEvent, or this cast throws ClassCastException.
        EventFormatter.setupDragDrop(node, node as SelectableEvent, ViewContext(bundle, calendarData, actionsManager))
    }

    /** The context menu of a day cell: copy the date. */
    @JvmStatic
    fun attachDayContextMenu(date: Date, calendarData: CalendarData, node: Node) {
        // Uses the program's language bundle rather than a caller's; without that bundle the item
        // reads "copy".
        val copy = MenuItem(text(langBundle(), "copy"))
        // The date is formatted with CalendarData's date format.
        copy.setOnAction { copyToClipboard(calendarData.dateFormat.format(date)) }
        installContextMenu(node, ContextMenu(copy))
    }

    private fun langBundle(): ResourceBundle? = try {
        // Loaded with BundleControl; a missing bundle gives null, so texts fall back to their
        // keys.
        ResourceBundle.getBundle("bundles.lang", BundleControl())
    } catch (e: java.util.MissingResourceException) {
        null
    }

    @JvmStatic
    fun installImageContextMenu(view: WebView, bundle: ResourceBundle?) {
        // Replaces the WebView's own menu with one that copies the current selection, read through
        // JavaScript.
        view.isContextMenuEnabled = false
        val copy = MenuItem(text(bundle, "copy"))
        // With nothing selected, the script returns an empty string, which is what gets copied.
        copy.setOnAction { copyToClipboard(view.engine.executeScript("window.getSelection().toString()")?.toString()) }
        val menu = ContextMenu(copy)
        view.setOnContextMenuRequested { e -> menu.show(view, e.screenX, e.screenY) }
    }

    @JvmStatic
    fun createPopOver(): PopOver = PopOver().apply {
        // A popover that cannot be detached stays attached and cannot be torn off into its own
        // window.
        isDetachable = false
        arrowLocation = PopOver.ArrowLocation.TOP_CENTER
    }

    @JvmStatic
    fun createPopOver(content: Node, owner: Node, window: Window?): PopOver = createPopOver().apply {
        contentNode = content
        // Shown at once, with its arrow at the top centre pointing to the owner.
        show(owner)
    }

    /** Opens the link in the browser or mail program; the alternatives are tried when it fails. */
    @JvmStatic
    fun openLink(text: String?, primary: String?, secondary: String?, fallback: String?) {
        // Candidates are tried in this order: primary, secondary, fallback, then the text itself.
        // Blank ones are skipped, and the first one that opens ends the loop.
        for (link in listOf(primary, secondary, fallback, text)) {
            if (link.isNullOrBlank()) continue
            try {
                val uri = URI(if (link.contains(":")) link else "https://$link")
                // When the desktop is not supported, every candidate is passed over without any
                // message.
                if (Desktop.isDesktopSupported()) {
                    val desktop = Desktop.getDesktop()
                    if (uri.scheme == "mailto") desktop.mail(uri) else desktop.browse(uri)
                    return
                }
            } catch (e: Exception) {
                // A failing candidate is only logged, and the next one is tried.
                Logger.getGlobal().log(Level.INFO, "Cannot open $link", e)
            }
        }
    }

    /** Offers earlier entries of the field once the given number of letters was typed. */
    @JvmStatic
    fun addHistoryAutocomplete(field: TextField, historyId: Int) {
        // All fields with the same historyId share one list.
        val history = synchronized(locationHistory) { locationHistory.getOrPut(historyId) { ArrayList() } }
        TextFields.bindAutoCompletion(field) { request ->
            val typed = request.userText ?: ""
            // Suggestions start at three typed characters. They match the start case-insensitively
            // and leave out the exact text already typed.
            if (typed.length < 3) emptyList() else synchronized(history) { history.filter { it.startsWith(typed, true) && it != typed } }
        }
        field.focusedProperty().addListener { _, _, focused ->
            val value = field.text?.trim()
            // When the field loses focus, its text moves to the front of the history, so the
            // newest entry is suggested first; a repeated entry is moved, not added twice.
            if (!focused && !value.isNullOrEmpty()) synchronized(history) {
                history.remove(value)
                history.add(0, value)
            }
        }
    }

    /** A double click on the label hands its text back for editing. */
    @JvmStatic
    fun setupEditHandler(label: Label, context: ViewContext?, onEdit: Consumer<String>) {
        // Reacts only to a primary-button double click, and hands over the label's text as it is
        // at that moment.
        label.addEventHandler(MouseEvent.MOUSE_CLICKED) { e ->
            if (e.button == MouseButton.PRIMARY && e.clickCount == 2) onEdit.accept(label.text)
        }
    }

    /** Shows the title input in the title font of the detail view. */
    @JvmStatic
    fun bindTitle(input: SwitchableTextInput?, context: ViewContext?) {
        input?.bindFont(PropertyUtils.createFontProperty("detailfonttitle", "20:0:Normal:Roboto"))
    }

    /** Enables the time choice only while a date is chosen. */
    @JvmStatic
    fun bindDateAndTime(datePicker: DateTimePicker, timePicker: ComboBox<String>?) {
        timePicker ?: return
        // Bound, so the time combo follows the date picker; setting its disable property directly
        // afterwards throws until the binding is removed.
        timePicker.disableProperty().bind(datePicker.valueProperty().isNull)
    }

    // ---------------------------------------------------------------- colours

    @JvmStatic
    fun toColor(argb: Int): Color = Color.rgb((argb shr 16) and 0xff, (argb shr 8) and 0xff, argb and 0xff, ((argb ushr 24) and 0xff) / 255.0)

    @JvmStatic
    fun toFxColor(argb: Int?): Color? = argb?.let { toColor(it) }

    @JvmStatic
    fun colorToInt(color: Color?): Int {
        // null becomes 0, fully transparent black.
        if (color == null) return 0
        // Each channel is rounded from 0..1 to 0..255 and packed as alpha, red, green and blue
        // from the top byte down. Opaque red gives 0xffff0000, which is a negative Int.
        return (Math.round(color.opacity * 255).toInt() shl 24) or (Math.round(color.red * 255).toInt() shl 16) or
            (Math.round(color.green * 255).toInt() shl 8) or Math.round(color.blue * 255).toInt()
    }

    @JvmStatic
    fun withAlpha(argb: Int, alpha: Int): Int = (argb and 0x00ffffff) or ((alpha and 0xff) shl 24)

    /** "rrggbb" of the colour, without "#". */
    @JvmStatic
    fun toHex(argb: Int): String = String.format("%06x", argb and 0xffffff)

    @JvmStatic
    fun toHexString(argb: Int): String = toHex(argb)

    @JvmStatic
    fun toHexString(color: Color): String = toHex(colorToInt(color))

    /** A CSS colour: "#rrggbb", or rgba(...) for a translucent colour. */
    @JvmStatic
    fun toCss(color: Color): String =
        if (color.opacity >= 1.0) "#" + toHexString(color)
        else "rgba(${Math.round(color.red * 255)},${Math.round(color.green * 255)},${Math.round(color.blue * 255)},${color.opacity})"

    @JvmStatic
    fun toCssColor(color: Color): String = toCss(color)

    /** The CSS colour of an ARGB value; null for none. */
    @JvmStatic
    fun toCssColor(argb: Int?): String? = argb?.let { toCss(toColor(it)) }

    /** Reads a colour setting written as "#rrggbb", a CSS colour name or a decimal ARGB number. */
    @JvmStatic
    fun parseColor(value: String?): Color? {
        // A null or blank value gives null.
        if (value.isNullOrBlank()) return null
        return try {
            Color.web(value.trim())
        } catch (e: IllegalArgumentException) {
            // Color.web rejects a plain decimal number, so the value is then read as a Long and
            // narrowed to Int. This accepts 4294901760 as well as its negative Int form; any other
            // text gives null.
            value.trim().toLongOrNull()?.let { toColor(it.toInt()) }
        }
    }

    /**
     * A weighted sum of the channels, from 0 for black to 1 for white.
     */
    private fun luminance(color: Color): Double = 0.299 * color.red + 0.587 * color.green + 0.114 * color.blue

    /**
     * Pure yellow gives 0.299 + 0.587 = 0.886 and counts as light; pure green gives 0.587 and
     * counts as dark.
     */
    @JvmStatic
    fun isLight(color: Color): Boolean = luminance(color) > 0.6

    @JvmStatic
    fun isDarkColor(color: Color): Boolean = !isLight(color)

    @JvmStatic
    fun invertColor(color: Color): Color = color.invert()

    /** Black text for a light text colour and white text for a dark one. */
    @JvmStatic
    fun switchTextColor(color: Color): Color = if (isLight(color)) Color.BLACK else Color.WHITE

    /** Icon colouring that stays readable on the given background. */
    @JvmStatic
    fun adjustFor(background: Color): ColorAdjust = if (isLight(background)) iconTint else invertColorAdjust

    /** Icon colouring that matches the text colour: light text gets light icons. */
    @JvmStatic
    fun toIconColor(textColor: Color): ColorAdjust = ColorAdjust(0.0, -1.0, luminance(textColor) * 2 - 1, 0.0)

    /**
     * The lower bound is always 0; a negative max makes coerceIn throw IllegalArgumentException.
     */
    @JvmStatic
    fun clamp(value: Int, max: Int): Int = value.coerceIn(0, max)

    /** The distance of two screen points, e.g. mouse positions. */
    @JvmStatic
    fun distance(a: java.awt.Point, b: java.awt.Point): Double = a.distance(b)

    // ---------------------------------------------------------------- lists and parameters

    @JvmStatic
    fun range(from: Int, to: Int): List<String> = (from..to).map { it.toString() }

    @SafeVarargs
    @JvmStatic
    fun <T> toList(vararg values: T): List<T> = values.toList()

    @JvmStatic
    fun toParameters(vararg values: Any?): List<Any?> = values.toList()

    // ---------------------------------------------------------------- input events

    /** Bit 1 shift, 2 ctrl (or the shortcut key), 4 alt, 8 meta. */
    @JvmStatic
    fun getModifierFlags(e: MouseEvent): Int =
        (if (e.isShiftDown) 1 else 0) or (if (e.isControlDown || e.isShortcutDown) 2 else 0) or
            (if (e.isAltDown) 4 else 0) or (if (e.isMetaDown) 8 else 0)

    @JvmStatic
    fun toClickPosition(e: MouseEvent): Point2D = Point2D(e.screenX, e.screenY)

    // ---------------------------------------------------------------- calendar views

    private fun dayColorInt(date: Date?, calendarData: CalendarData): Int = when {
        // Today takes precedence over weekend. Each case falls back to its own default when its
        // setting is missing.
        date != null && calendarData.isToday(date) -> PropertyUtils.getIntColorProperty("colorbackgroundtoday", PropertyUtils.paleYellowColor)
        date != null && calendarData.isWeekend(date) -> PropertyUtils.getIntColorProperty("colorbackgroundweekend", PropertyUtils.lightGrayColor)
        else -> PropertyUtils.getIntColorProperty("colorbackgroundnormal", -1)
    }

    /** The background colour of the day: today, weekend or a normal day. */
    @JvmStatic
    fun getDayColor(date: Date?, calendarData: CalendarData): Color = toColor(dayColorInt(date, calendarData))

    @JvmStatic
    fun refreshDayBackground(date: Date?, calendarData: CalendarData?, region: Region) {
        calendarData ?: return
        // The whole region gets one flat fill with no corner radii and no insets.
        region.background = Background(BackgroundFill(getDayColor(date, calendarData), null, null))
    }

    /** Redraws the timed background for the day's events. */
    @JvmStatic
    fun applyBackgroundEvents(calendarData: CalendarData?, date: Date?, events: List<CalendarItem>?, region: Region) {
        // Also asks the region to lay out again after the background is set.
        refreshDayBackground(date, calendarData, region)
        region.requestLayout()
    }

    /** Style classes of a day cell: today, weekend, past. */
    @JvmStatic
    fun applyDayStyle(date: Date?, calendarData: CalendarData, node: Node) {
        setStyleClass(date != null && calendarData.isToday(date), "today", node)
        setStyleClass(date != null && calendarData.isWeekend(date), "weekend", node)
        // "Past" means before now but not today, so earlier hours of today never count as past.
        setStyleClass(date != null && !calendarData.isToday(date) && date.before(Date()), "past", node)
    }

    /** Style class of a day cell that holds events. */
    @JvmStatic
    fun applyEventStyle(calendarData: CalendarData, date: Date?, events: List<CalendarItem>?, node: Node) {
        // The class is set whenever the list is non-empty and removed for null or empty.
        setStyleClass(!events.isNullOrEmpty(), "hasevents", node)
    }

    /** Marks the all-day area as empty or filled. */
    @JvmStatic
    fun updateAllDayEvents(calendarData: CalendarData, date: Any?, items: List<*>?, pane: AnchorPane) {
        setStyleClass(!items.isNullOrEmpty(), "hasevents", pane)
    }

    /** True when one of the changed items shows on the day. */
    @JvmStatic
    fun isAffected(day: Date, calendarData: CalendarData, showUndatedKey: String, items: Array<out CalendarItem2?>?): Boolean {
        // No items means an unspecified change, which counts as affecting every day.
        if (items.isNullOrEmpty()) return true
        val showUndated = PropertyUtils.getBooleanProperty(showUndatedKey, false)
        // A null item or one that needs a full reload affects the day; otherwise the item decides,
        // and it is told whether undated items are shown.
        return items.any { it == null || it.needsFullReload() || it.affectsDate(day, calendarData, showUndated) }
    }

    /** A change is passed on unless it names no item at all. */
    @JvmStatic
    fun isRelevantChange(updates: Array<out CalendarItem2?>?): Boolean = updates.isNullOrEmpty() || updates.any { it != null }

    /**
     * A dot of radius 5; an event without a calendar gets the default colour.
     */
    @JvmStatic
    fun createCalendarColorNode(event: SimpleEvent, calendarData: CalendarData): Node =
        Circle(5.0, toColor(calendarData.getCalendar(event)?.colorInt ?: 0xff808080.toInt())).apply { styleClass.add("calendarcolor") }

    /**
     * Alpha is forced to full, so a translucent event colour still shows as solid.
     */
    @JvmStatic
    fun createEventIcon(event: SimpleEvent, calendarData: CalendarData): Node =
        Circle(5.0, toColor(withAlpha(EventFormatter.getEventColor(event, true, calendarData.getCalendar(event), false, calendarData), 255)))

    /** Asks, then removes the completed tasks of the list (or of all lists). */
    @JvmStatic
    fun clearCompletedTasks(bundle: ResourceBundle?, calendarData: CalendarData, taskList: TaskList?) {
        // Nothing is cleared unless the user answers OK.
        showConfirmation(text(bundle, "reallyclearcompleted"), "confirmation", bundle, null, Runnable {
            val manager = calendarData.taskManager
            if (taskList != null) {
                // With a list, only that list's account clears it; an account that cannot be found
                // leaves everything unchanged.
                manager.findAccountByPk(taskList.fkAccount)?._tasksManager?.clearTasksList(taskList as GTasksList)
            } else {
                // Without a list, every visible account clears all of its lists.
                for (account in manager.accounts.items) if (account.isVisible()) account._tasksManager?.clearTasksList(null)
            }
            // Changes are applied once, after all the clearing.
            manager.applyTaskChanges()
        })
    }

    // ---------------------------------------------------------------- web views, HTML and emoji

    @JvmStatic
    fun initWebEngine() {
        // A CookieManager is installed only when no handler is set, so repeated calls keep the
        // first one.
        java.net.CookieHandler.getDefault() ?: java.net.CookieHandler.setDefault(java.net.CookieManager())
    }

    @JvmStatic
    @JvmOverloads
    fun setupWebView(view: WebView, bundle: ResourceBundle? = null) {
        // The copy menu is added only when a bundle is given for its text.
        configureWebView(view)
        if (bundle != null) installImageContextMenu(view, bundle)
    }

    @JvmStatic
    fun configureWebView(view: WebView) {
        view.isContextMenuEnabled = false
        view.fontSmoothingType = javafx.scene.text.FontSmoothingType.GRAY
        // JavaScript is switched on because the copy menu reads the selection through a script.
        view.engine.isJavaScriptEnabled = true
    }

    /** Wraps the HTML in a document with the platform font and the reading direction of the text. */
    @JvmStatic
    fun prepareHtml(html: String?, view: WebView?, bundle: ResourceBundle?): String {
        val body = html ?: ""
        // A text that is already a whole HTML document passes through unchanged.
        if (body.contains("<html", true)) return body
        // The reading direction comes from the text itself.
        val dir = if (StringFormatter.isRightToLeft(body)) "rtl" else "ltr"
        // The default font family is quoted into the style rule, with sans-serif as the fallback.
        return "<html dir=\"$dir\"><head><meta charset=\"utf-8\"><style>body{font-family:'${Font.getDefault().family}',sans-serif;}</style></head><body>$body</body></html>"
    }

    /** Replaces "cid:" references of the message with the data of its attachments. */
    @JvmStatic
    fun resolveInlineImages(html: String?, messagePk: Int): String {
        var result = html ?: return ""
        // Without a cid: reference, no database query is made.
        if (!result.contains("cid:")) return result
        val attachments = DatabaseAccess.getInstance().findWhere(MailAttachment::class.java, "fkMailMessage = ?", messagePk)
        for (a in attachments) {
            // Attachments without a content id or without data cannot fill a reference and are
            // skipped.
            if (a.cid.isNullOrBlank() || a.data == null) continue
            // Each "cid:" plus id becomes a data URI carrying the attachment's type, or a generic
            // binary type, and its Base64 data.
            result = result.replace("cid:" + a.cid, "data:" + (a.mimeType ?: "application/octet-stream") + ";base64," + Base64.getEncoder().encodeToString(a.data))
        }
        return result
    }

    /** Marks a message that was opened from a file or attachment as read and complete. */
    @JvmStatic
    fun prepareMailMessage(message: MailMessage) {
        message.seen = true
        // An HTML body is built from the plain one only when there is no HTML body yet.
        if (message.bodyHtml == null && message.bodyPlain != null) message.bodyHtml = StringFormatter.plainTextToHtml(message.bodyPlain)
    }

    /**
     * Maps image sources back to the codes they were made from. Only emojiImageSource fills it,
     * and it is never cleared.
     */
    private val emojiSources = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** The emoji for hex code points joined by "-", e.g. "1f600" or "1f469-200d-1f4bb". */
    @JvmStatic
    fun emojiFromCode(code: String?): String? {
        if (code.isNullOrBlank()) return null
        return try {
            // Each part separated by "-" is read as one hex code point, so a three-part code gives
            // three code points. A part that is not hex, or not a valid code point, makes the
            // whole result null.
            code.trim().split("-").joinToString("") { String(Character.toChars(it.toInt(16))) }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** The image (a data URI from the emoji sprite sheet) of the emoji with the hex code; "" when there is none. */
    @JvmStatic
    fun emojiImageSource(code: String?): String {
        val text = emojiFromCode(code) ?: return ""
        val html = EmojiRenderer.replaceEmojiInHtml(text) ?: return ""
        // Takes the first img src from the renderer's HTML; without one, there is no image.
        val src = org.jsoup.Jsoup.parse(html).selectFirst("img[src]")?.attr("src") ?: return ""
        // Stored trimmed and lower-cased, so the reverse lookup returns a normalised code.
        emojiSources[src] = code!!.trim().lowercase()
        return src
    }

    /** The code of an emoji image source made by emojiImageSource, null for other images. */
    @JvmStatic
    fun emojiCodeFromImageSource(src: String?): String? = if (src == null) null else emojiSources[src]

    @JvmStatic
    fun createEmojiNode(emoji: String?, size: Double): Node =
        Label(emoji ?: "").apply { font = Font.font(EMOJI_FONT, size); styleClass.add("emoji") }

    private const val EMOJI_FONT = "Noto Color Emoji"

    /** Text flow with the text; emoji get the emoji font. */
    @JvmStatic
    fun getEmojiTextFlow(text: String?, font: Font?, color: Color?): TextFlow {
        val flow = TextFlow()
        val s = text ?: ""
        val builder = StringBuilder()
        var emoji = false
        // Closes the current run as one Text: emoji runs get the emoji font at the base size,
        // other runs the base font.
        fun flush() {
            if (builder.isEmpty()) return
            flow.children.add(Text(builder.toString()).apply {
                this.font = if (emoji) Font.font(EMOJI_FONT, (font ?: Font.getDefault()).size) else (font ?: Font.getDefault())
                if (color != null) fill = color
            })
            builder.setLength(0)
        }
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Code points from 0x1f000 up and those in 0x2600–0x27bf count as emoji. Consecutive
            // characters of the same kind share one Text.
            val isEmoji = cp >= 0x1f000 || cp in 0x2600..0x27bf
            if (isEmoji != emoji) {
                flush()
                emoji = isEmoji
            }
            builder.appendCodePoint(cp)
            // Steps by one or two chars, so surrogate pairs stay whole.
            i += Character.charCount(cp)
        }
        // The last run is added after the loop.
        flush()
        return flow
    }

    /** Gives the emoji of the flow's texts the emoji font. */
    @JvmStatic
    fun applyEmojiFont(flow: TextFlow?) {
        flow ?: return
        for (node in flow.children) {
            // Only code points from 0x1f000 up mark a Text here, not the 0x2600 block that
            // getEmojiTextFlow also counts. A marked Text gets the emoji font in full.
            if (node is Text && node.text.codePoints().anyMatch { it >= 0x1f000 }) {
                node.font = Font.font(EMOJI_FONT, node.font.size)
            }
        }
    }

    /**
     * Uses the emoji's unicode text.
     */
    @JvmStatic
    fun createEmojiNode(emoji: com.uz.emojione.Emoji, size: Double): Node = createEmojiNode(emoji.unicode, size)
}
