/*
 * Redraw callback for the compact agenda; each redraw only reloads its data and does not rebuild
 * the layout.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.Redrawable;

final class AgendaCompactRedrawListener implements Redrawable {

    private AgendaViewCompact agendaViewCompact;

    AgendaCompactRedrawListener(AgendaViewCompact agendaViewCompact) {
        this.agendaViewCompact = agendaViewCompact;
    }

    @Override
    public final void redraw() {
        agendaViewCompact.reloadData();
    }
}
