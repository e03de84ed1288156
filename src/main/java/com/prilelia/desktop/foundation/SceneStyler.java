/*
 * Builds JavaFX scenes with the app's stylesheets and keeps registered scenes in step with the
 * theme setting, in which the generaltheme value 1 means modern. createScene adds main.css and,
 * for modern scenes, modern.css; registerScene and refreshScenes run updateStylesheets to add or
 * remove modern.css and classic.css. Scenes are held by weak references and pruned once cleared.
 * Roboto fonts are loaded once, when a modern stylesheet is first used.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.text.Font;

/**
 * Applies the selected theme's fonts and stylesheets to scenes.
 */
public final class SceneStyler {
    private static final String[] fontFiles = new String[]{
            "Roboto-Regular",
            "Roboto-Italic",
            "Roboto-Medium",
            "Roboto-MediumItalic",
            "Roboto-Bold",
            "Roboto-BoldItalic"
    };

    private static boolean fontsLoaded;
    private static final List<WeakReference<Scene>> scenes = new ArrayList<>();

    private SceneStyler() {
    }

    /**
     * Synchronized so concurrent first calls load the fonts once; a missing .ttf fails at
     * toExternalForm before fontsLoaded is set, so a later call tries again.
     */
    private static synchronized void loadRobotoFonts() {
        if (fontsLoaded) {
            return;
        }
        for (String fontFile : fontFiles) {
            Font.loadFont(SceneStyler.class.getResource("/com/prilelia/desktop/controller/fonts/Roboto/" + fontFile + ".ttf").toExternalForm(), 10.0);
        }
        fontsLoaded = true;
    }

    public static int getThemeMode() {
        // Passes 0 as the default; isModernTheme treats every value except 1 as classic.
        return PropertyUtils.getIntegerProperty("generaltheme", Integer.valueOf(0));
    }

    public static boolean isModernTheme() {
        return getThemeMode() == 1;
    }

    /** The modern theme's section headers sit closer to the rows above them and need a gap. */
    public static boolean needsExtraLabelMargin() {
        return isModernTheme();
    }

    /** The modern theme shows the actions of a detail view in its header instead of below the content. */
    public static boolean showsButtons() {
        return isModernTheme();
    }

    public static void registerScene(Scene scene) {
        synchronized (scenes) {
            scenes.removeIf(weakReference -> weakReference.get() == null);
            scenes.add(new WeakReference<>(scene));
        }
        updateStylesheets(scene);
    }

    public static void refreshScenes() {
        // Runs inline on the FX thread and otherwise queues onto it, because the stylesheets of a
        // live scene are changed there.
        Runnable runnable = () -> {
            synchronized (scenes) {
                Iterator<WeakReference<Scene>> iterator = scenes.iterator();
                while (iterator.hasNext()) {
                    Scene scene = iterator.next().get();
                    if (scene == null) {
                        iterator.remove();
                    } else {
                        updateStylesheets(scene);
                    }
                }
            }
        };
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Does not register the scene. The modern flag comes from the caller, not from getThemeMode,
     * and classic.css is never added here, so registering a classic scene afterwards inserts
     * classic.css after main.css.
     */
    public static Scene createScene(Parent root, boolean modern, double width, double height) {
        if (modern) {
            loadRobotoFonts();
        }
        Scene scene = new Scene(root, width, height);
        scene.getStylesheets().add(SceneStyler.class.getResource("/com/prilelia/desktop/controller/main.css").toExternalForm());
        if (modern) {
            scene.getStylesheets().add(SceneStyler.class.getResource("/com/prilelia/desktop/controller/modern.css").toExternalForm());
        }
        return scene;
    }

    private static void updateStylesheets(Scene scene) {
        String mainCss = SceneStyler.class.getResource("/com/prilelia/desktop/controller/main.css").toExternalForm();
        String modernCss = SceneStyler.class.getResource("/com/prilelia/desktop/controller/modern.css").toExternalForm();
        List<String> stylesheets = scene.getStylesheets();
        boolean modern = isModernTheme();
        String classicCss = SceneStyler.class.getResource("/com/prilelia/desktop/controller/classic.css").toExternalForm();
        // Nothing to do when the presence of modern.css already matches the theme and a classic
        // scene already holds classic.css.
        if (modern == stylesheets.contains(modernCss) && (modern || stylesheets.contains(classicCss))) {
            return;
        }
        if (modern) {
            loadRobotoFonts();
            // modern.css goes after whichever of main.css and classic.css sits later, e.g. [main,
            // classic] gives index 1 and an insert at 2; classic.css stays in place when switching
            // to modern.
            int index = Math.max(stylesheets.indexOf(mainCss), stylesheets.indexOf(classicCss));
            stylesheets.add(index >= 0 ? index + 1 : stylesheets.size(), modernCss);
        } else {
            stylesheets.remove(modernCss);
            if (!stylesheets.contains(classicCss)) {
                int index = stylesheets.indexOf(mainCss);
                stylesheets.add(index >= 0 ? index + 1 : stylesheets.size(), classicCss);
            }
        }
    }

    /**
     * In the classic theme returns the same Insets; in the modern theme (4,4,4,4) with top 2 and
     * horizontal 6 becomes (6,10,6,10).
     */
    public static Insets themedInsets(Insets insets, double top, double horizontal) {
        if (!isModernTheme()) {
            return insets;
        }
        return new Insets(insets.getTop() + top, insets.getRight() + horizontal, insets.getBottom() + top, insets.getLeft() + horizontal);
    }
}
