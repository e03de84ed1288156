/*
 * Redraw callback for AgendaView: rebuilds the layout from the view's start date, layout and the
 * layout's bundle, then reloads the data.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.Redrawable;

final class AgendaViewRedrawListener implements Redrawable {

    private AgendaView agendaView;

    AgendaViewRedrawListener(AgendaView agendaView) {
        this.agendaView = agendaView;
    }

    @Override
    public final void redraw() {
        agendaView.buildLayout(agendaView.startDate, agendaView.layout, agendaView.layout.bundle);
        agendaView.reloadData();
    }
}
