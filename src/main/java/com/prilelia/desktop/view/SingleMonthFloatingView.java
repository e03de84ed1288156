/*
 * Builds a SingleMonthView in its own ViewContext, wraps it in an always-on-top 250 by 250 stage
 * and shows it. createFloatingStage is shared with the floating agenda, so both windows are built
 * the same way.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.ModuleProperties;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The floating month window: the mini month in a small window that stays on top.
 */
public final class SingleMonthFloatingView {

    /**
     * Refers to the stage from the latest call; every call overwrites it with a newly built stage.
     */
    public static Stage floatMonthStage;

    private SingleMonthFloatingView() {
    }

    public static void showFloatingMonthStage(CalendarData calendarData, CalendarActionsManager actionsManager,
                                              ObjectProperty<Date> startDate, ModuleProperties properties,
                                              ViewContext context, StageStyle style) {
        SingleMonthView view = new SingleMonthView(new ViewContext(context.bundle, calendarData, actionsManager), startDate, properties);
        floatMonthStage = createFloatingStage(view, style, 250, 250);
        floatMonthStage.show();
    }

    static Stage createFloatingStage(javafx.scene.Parent root, StageStyle style, double width, double height) {
        Stage stage = new Stage(style);
        stage.setAlwaysOnTop(true);
        Scene scene = new Scene(root, width, height);
        // Styled through DialogUtils before it is set on the stage; the stage is returned unshown,
        // so callers must show it themselves.
        DialogUtils.styleScene(scene);
        stage.setScene(scene);
        return stage;
    }
}
