package com.prilelia.desktop.view.edit

/**
 * One result of a location search: the place's name and its kind (may be null).
 */
class LocationResult(val name: String, val type: String?)
