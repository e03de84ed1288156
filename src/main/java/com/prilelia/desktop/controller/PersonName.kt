/*
 * Holds a person's first, middle and last name, each empty by default.
 */
package com.prilelia.desktop.controller

class PersonName(val firstname: String = "", val middlename: String = "", val lastname: String = "")
