package com.prilelia.desktop.foundation;

import app.color.ColorUtils;

/**
 * The credential context handed to calendar sync (see {@link ColorUtils}).
 */
public class EmojiHandler extends ColorUtils {
}
