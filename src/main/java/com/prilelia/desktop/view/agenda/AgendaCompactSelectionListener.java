/*
 * Lets a set-valued setting read and replace the compact agenda's set of hidden calendar keys.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.SetPropertyAccessor;

import java.util.Set;

final class AgendaCompactSelectionListener implements SetPropertyAccessor {

    private AgendaViewCompact agendaViewCompact;

    AgendaCompactSelectionListener(AgendaViewCompact agendaViewCompact) {
        this.agendaViewCompact = agendaViewCompact;
    }

    @Override
    public final Set<Integer> getValues() {
        // Hands out the view's own set object, so changes made through it reach the view directly.
        return agendaViewCompact.hiddenCalendarPks;
    }

    @Override
    public final void setValues(final Set<Integer> selectedPks) {
        // The set is refilled in place rather than replaced; the view is then passed to the base
        // settings' register and its data reloaded so the new selection shows.
        agendaViewCompact.hiddenCalendarPks.clear();
        agendaViewCompact.hiddenCalendarPks.addAll(selectedPks);
        agendaViewCompact.getBaseSettings().register(agendaViewCompact);
        agendaViewCompact.reloadData();
    }
}
