/*
 * Keeps the shared state of one module in the modular window layout: an observable background
 * colour, the ModuleContent, and the Node that displays it. applyTo ties a Region's inline style
 * to the colour property, so later colour changes restyle the region. register records the
 * content, then walks up the scene graph so the enclosing ModularLayoutView saves its layout to
 * the database.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.view.modularlayout.ModularLayoutView;
import com.prilelia.desktop.view.modularlayout.ModuleContent;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * Settings shared by every module of the window layout: the module's background colour, the
 * module content and the node that shows it.
 */
public class BaseSettings {

    /**
     * The property is final so the listeners that applyTo adds stay attached to one object; a null
     * value means no module colour.
     */
    public final ObjectProperty<Color> color = new SimpleObjectProperty<>();

    private Node view;

    private ModuleContent moduleContent;

    public Node getView() {
        return view;
    }

    public void setView(Node view) {
        this.view = view;
    }

    public ModuleContent getModuleContent() {
        return moduleContent;
    }

    public void setModuleContent(ModuleContent moduleContent) {
        this.moduleContent = moduleContent;
    }

    /**
     * Called by a module whose settings changed: the layout it is placed in is stored again, with
     * the module's settings string.
     */
    public void register(ModuleContent moduleContent) {
        setModuleContent(moduleContent);
        if (moduleContent instanceof Node) {
            // Walks up the parent chain until the first ModularLayoutView. Content that is not a
            // Node, or is not yet inside a layout, is only recorded, and nothing is saved.
            for (Parent parent = ((Node) moduleContent).getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof ModularLayoutView) {
                    ((ModularLayoutView) parent).saveLayoutIntoDatabase();
                    // Only the nearest enclosing layout saves, and only once per call.
                    return;
                }
            }
        }
    }

    /**
     * Gives the region the module's colour as background, following later changes.
     */
    public void applyTo(Region region) {
        // Applies the current value first; the listener only fires on later changes, so without
        // this call the region would stay unstyled until the colour changed.
        applyColor(region, color.get());
        color.addListener((observable, oldValue, newValue) -> applyColor(region, newValue));
    }

    private static void applyColor(Region region, Color c) {
        // A null colour clears the whole inline style, so the stylesheet's background shows again;
        // any other inline style on the region is dropped as well.
        if (c == null) {
            region.setStyle("");
        } else {
            // Example: Color.rgb(255,128,0,0.5) gives "rgba(255,128,0,0.500)". Locale.ROOT keeps
            // the decimal separator a dot where the default locale might write a comma, which the
            // CSS parser would not accept.
            region.setStyle(String.format(java.util.Locale.ROOT, "-fx-background-color: rgba(%d,%d,%d,%.3f);",
                    (int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
                    (int) Math.round(c.getBlue() * 255), c.getOpacity()));
        }
    }
}
