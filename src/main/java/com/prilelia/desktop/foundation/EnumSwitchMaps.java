/*
 * Holds lookup tables that map the enum ordinals of Utils.InstallationType and
 * Utils.TextBlock.Type to fixed case numbers starting at 1, filled once in the static initializer.
 */
package com.prilelia.desktop.foundation;

/**
 * Ordinal lookup tables for switches over the enums in {@link Utils}.
 */
final class EnumSwitchMaps {
  static final int[] $SwitchMap$com$prilelia$desktop$foundation$Utils$TextBlock$Type;
  static final int[] $SwitchMap$com$prilelia$desktop$foundation$Utils$InstallationType = new int[Utils.InstallationType.values().length];

  static {
    // Each entry is set in its own try, so a constant missing at run time raises NoSuchFieldError.
    // That error is swallowed and leaves the slot at 0, while the other slots are still filled.
    try {
      $SwitchMap$com$prilelia$desktop$foundation$Utils$InstallationType[Utils.InstallationType.APP.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prilelia$desktop$foundation$Utils$InstallationType[Utils.InstallationType.EXE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$prilelia$desktop$foundation$Utils$TextBlock$Type = new int[Utils.TextBlock.Type.values().length];
    try {
      $SwitchMap$com$prilelia$desktop$foundation$Utils$TextBlock$Type[Utils.TextBlock.Type.WEB.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prilelia$desktop$foundation$Utils$TextBlock$Type[Utils.TextBlock.Type.EMAIL.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prilelia$desktop$foundation$Utils$TextBlock$Type[Utils.TextBlock.Type.PHONE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
  }
}
