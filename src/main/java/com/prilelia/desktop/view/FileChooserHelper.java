/*
 * Wraps one FileChooser. Before each dialog, prepare sets the initial directory from the stored
 * setting; after it, remember writes the chosen file's folder back, both under initialDirKey.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * File chooser that opens in the folder last used under initialDirKey and remembers the folder
 * of the chosen file there.
 */
public class FileChooserHelper {

    public final FileChooser fileChooser = new FileChooser();

    /**
     * The setting holding the last used folder; null remembers nothing.
     */
    public String initialDirKey;

    public String getTitle() {
        return fileChooser.getTitle();
    }

    public void setTitle(String title) {
        fileChooser.setTitle(title);
    }

    public File showSaveDialog(Window owner) {
        prepare();
        return remember(fileChooser.showSaveDialog(owner));
    }

    public File showOpenDialog(Window owner) {
        prepare();
        return remember(fileChooser.showOpenDialog(owner));
    }

    public List<File> showOpenMultipleDialog(Window owner) {
        prepare();
        List<File> files = fileChooser.showOpenMultipleDialog(owner);
        // When several files are chosen, the folder of the first one is remembered.
        if (files != null && !files.isEmpty()) {
            remember(files.get(0));
        }
        return files;
    }

    private void prepare() {
        if (initialDirKey != null) {
            String dir = PropertyUtils.getPropertyOrDefault(initialDirKey, null);
            // A stored folder that no longer exists is ignored, and the chooser keeps its current
            // initial directory.
            if (dir != null && new File(dir).isDirectory()) {
                fileChooser.setInitialDirectory(new File(dir));
            }
        }
    }

    private File remember(File file) {
        // A cancelled dialog gives null, which is returned as it is and stores nothing; a file
        // without a parent stores nothing either.
        if (file != null && initialDirKey != null && file.getParentFile() != null) {
            PropertyUtils.setProperty(initialDirKey, file.getParentFile().getAbsolutePath());
        }
        return file;
    }
}
