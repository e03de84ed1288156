/*
 * Callback that receives the date a user picked, as a LocalDate.
 */
package com.prilelia.desktop.controller;

import java.time.LocalDate;

public interface DatePickListener {
    void datePicked(LocalDate date);
}
