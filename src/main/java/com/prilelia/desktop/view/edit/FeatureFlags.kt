package com.prilelia.desktop.view.edit

import unnamed.StageWindow

/**
 * Features of the editor that depend on the settings.
 */
object FeatureFlags {
    /** True while the setting "eventscompleteable" lets single events be marked completable. */
    @JvmStatic
    val completableEventsEnabled: Boolean
        get() = StageWindow.eventsCompleteable
}
