/*
 * Drives a dialog that imports iCalendar data into a writable calendar. The source is either text
 * typed in a separate editor and held in fileText, or a file path shown in labelFile; non-blank
 * text wins when both are set. The import runs on a background thread behind a progress dialog,
 * then refreshes settings and display and closes the window on the FX thread. setProgramSettings
 * must be called after FXML initialization to fill the calendar list. The Import button stays
 * disabled until a calendar is selected and either a file or some text is present.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ListUtils;
import com.prilelia.desktop.foundation.ProgressDialog;
import com.prilelia.desktop.foundation.SecretStore;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.icsimport.IcsFileImporter;
import com.prilelia.desktop.persistency.icsimport.IcsImporter;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ICSImportController implements ProgramSettingsAware2, Initializable {
    /**
     * Text for the file.
     */
    public Label labelFile;
    public ComboBox<Calendar> comboBoxCalendar;
    public CheckBox checkAddDefaultReminders;
    public Button buttonImport;

    private ViewContext programSettings;


    /**
     * ICS text entered through the text editor dialog; when non-blank it is imported instead of
     * the file named in labelFile.
     */
    private String fileText;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The checkbox is bound both ways to the boolean property created under the key
        // importicsadddefrem, with default false. Its value reaches only the file importer below;
        // the text importer takes no such argument.
        checkAddDefaultReminders.selectedProperty().bindBidirectional((Property) PropertyUtils.createBooleanProperty("importicsadddefrem", false, false));
        // Any change of the file label re-evaluates whether Import may be pressed.
        labelFile.textProperty().addListener((observable, oldValue, newValue) -> updateImportButton());
    }

    public void onCancel(ActionEvent actionEvent) {
        comboBoxCalendar.getScene().getWindow().hide();
    }

    public void onImport(ActionEvent actionEvent) {
        // The progress dialog is opened on the FX thread before the worker starts, and each exit
        // path below dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(comboBoxCalendar.getScene().getWindow());
        new Thread(() -> {
            try {
                // The selection is read on the worker thread. Import is disabled while no calendar
                // is selected, so a calendar is expected here.
                Calendar calendar = comboBoxCalendar.getSelectionModel().getSelectedItem();

                // A one-element array gives ImportProgressCounter an int it can change and share
                // by reference.
                int itemCount[] = new int[1];

                // Any calendar type other than LOCAL makes the importer sync the imported items
                // remotely.
                boolean syncRemote = calendar.getCalendarType()!=Calendar.CalendarType.LOCAL;
                IcsImporter importer;
                // Typed text takes precedence: with both a file and non-blank text, only the text
                // is imported.
                if (!StringUtils.isBlank(fileText)) {
                    importer = new IcsFileImporter(fileText, calendar, programSettings.settings, new SecretStore(), syncRemote);
                } else {
                    // Filename.
                    importer = new IcsImporter(labelFile.getText(), calendar, programSettings.settings, new SecretStore(), syncRemote, checkAddDefaultReminders.isSelected());
                }

                // The import itself runs off the FX thread, so the window stays responsive while
                // the progress dialog updates.
                importer.performImport(new ImportProgressCounter(this, itemCount, dialog));

                // The settings and display are refreshed on the worker thread, before the window
                // is closed.
                programSettings.settings.refresh();
                programSettings.actionsManager.refreshDisplay();

                // Hiding windows and firing the data change touch the UI, so they run later on the
                // FX thread.
                Platform.runLater(() -> {
                    comboBoxCalendar.getScene().getWindow().hide();
                    dialog.dismiss();
                    programSettings.settings.fireDataChanged();
                });
            } catch (IOException e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    dialog.dismiss();
                    new Alert(Alert.AlertType.ERROR, e.toString()).showAndWait();
                });
            }
        }).start();
    }

    @NotNull
    public ViewContext getProgramSettings() {
        return programSettings;
    }

    @Override
    public void setProgramSettings(ViewContext programSettings) {
        this.programSettings = programSettings;
        // Only writable calendars are offered as import targets.
        comboBoxCalendar.setItems(new ObservableListWrapper(programSettings.settings.getCalendars().stream().filter(Calendar::isWritable).collect(Collectors.toList())));

        // Create display for the ComboBox.
        Callback cellFactory = Utils.createCalendarCellFactory();
        // One cell factory serves both the popup list and, through call(null), the cell on the
        // closed combo box, so both look the same.
        comboBoxCalendar.setCellFactory(cellFactory);
        comboBoxCalendar.setButtonCell((ListCell) cellFactory.call(null));

        // The default calendar is preselected before the listener is added, so the explicit
        // updateImportButton call below sets the button's first state.
        comboBoxCalendar.getSelectionModel().select(programSettings.settings.getDefaultCalendar());
        comboBoxCalendar.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateImportButton());
        updateImportButton();
    }

    public void selectCalendar(Calendar calendar) {
        comboBoxCalendar.getSelectionModel().select(calendar);
    }

    /**
     * Update the button Import.
     */
    private void updateImportButton() {
        // Disabled when no calendar is selected, or when both the file label and fileText are
        // blank. With a calendar selected, an empty label and some typed text, the button is
        // enabled.
        buttonImport.setDisable(comboBoxCalendar.getSelectionModel().getSelectedItem()==null ||
                ((StringUtils.isBlank(labelFile.getText())) && StringUtils.isBlank(fileText) ));
    }

    public void onSelectFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(programSettings.bundle.getString("icsfile"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(programSettings.bundle.getString("icsfile") + " (*.ics)", "*.ics"));
        File selectedFile = fileChooser.showOpenDialog(comboBoxCalendar.getScene().getWindow());
        if (selectedFile!=null) {
            // Setting the label also fires its listener, so the button is re-evaluated twice; a
            // cancelled chooser returns null and leaves the label unchanged.
            labelFile.setText(selectedFile.getAbsolutePath());
            updateImportButton();
        }
    }

    /**
     * Opens the dialog that deletes the events an earlier import of a file brought into a calendar.
     */
    public void onUndoImport(ActionEvent actionEvent) {
        // The selection is captured now, and the undo dialog receives it only when a calendar is
        // actually selected.
        final Calendar calendar = comboBoxCalendar.getSelectionModel().getSelectedItem();
        DialogUtils.openDialog(programSettings.bundle.getString("undoicsimport"), "/com/prilelia/desktop/controller/undoicsimport.fxml", programSettings,
                (com.prilelia.desktop.foundation.ControllerCallback<UndoICSImportController>) controller -> {
                    if (calendar != null) {
                        controller.selectCalendar(calendar);
                    }
                }, true);
    }

    public void onEnterText() {
        // The editor opens with the current text; its onSave handler replaces fileText and
        // re-checks the Import button.
        DialogUtils.openDialog("ICS Text", "/com/prilelia/desktop/controller/icstexteditor.fxml", getProgramSettings(), loadedController -> {
            ListUtils controller = (ListUtils) loadedController;
            controller.textArea.setText(fileText);
            controller.onSave = text -> {
                fileText = text;
                updateImportButton();
            };
        },true);
    }
}
