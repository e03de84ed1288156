/*
 * Maps view ids to factories and display titles, records registration order, and marks some ids as
 * fixed; createView builds a module's node by delegating to the factory registered under the id.
 */
package com.prilelia.desktop.view.modularlayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javafx.scene.Node;

import com.prilelia.desktop.model.db.BaseSettings;

public final class ViewRegistry {
    Map<String, ViewFactory> views = (Map) Collections.synchronizedMap(new HashMap<>());
    List<String> order = Collections.synchronizedList(new ArrayList<>());
    Set<String> fixedIds = new HashSet<>();
    Map<String, String> titles = Collections
            .synchronizedMap(new HashMap<>());

    public final void register(String id, String title, ViewFactory factory) {
        this.views.put(id, factory);
        this.titles.put(id, title);
        // Registering an id again replaces its factory and title but appends it to order a second
        // time.
        this.order.add(id);
    }

    // Registers a view and additionally marks its id as fixed.
    public final void registerFixed(String id, String title, ViewFactory factory) {
        register(id, title, factory);
        this.fixedIds.add(id);
    }

    public final Node createView(String id, String settings, BaseSettings baseSettings) {
        Logger.getGlobal().info("createView id=" + id);
        // The id must be registered: for an unknown id, get returns null and the call throws
        // NullPointerException.
        return ((ViewFactory) this.views.get(id)).createView(settings, baseSettings);
    }
}
