/*
 * When the timer fires, stops JavaFX and ends the process with status 0.
 */
package com.prilelia.desktop.controller

import java.util.TimerTask

/**
 * Ends the process when quitting has not finished in time.
 */
class ForceExitTimerTask : TimerTask() {
    override fun run() {
        MailUtils.exitApplication()
    }
}
