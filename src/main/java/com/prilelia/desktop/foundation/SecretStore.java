package com.prilelia.desktop.foundation;

import app.color.ColorUtils;

/**
 * The credential context handed to calendar import and export (see {@link ColorUtils}).
 */
public class SecretStore extends ColorUtils {
}
