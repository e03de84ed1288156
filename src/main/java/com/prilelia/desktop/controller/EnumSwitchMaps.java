/*
 * Declares an empty, final, package-private class with no members.
 */
package com.prilelia.desktop.controller;

final class EnumSwitchMaps {

}
