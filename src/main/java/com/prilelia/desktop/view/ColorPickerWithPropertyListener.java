/*
 * Color picker whose value follows a color setting. It registers with PropertyUtils for the named
 * property, and each redraw reads the color at colorIndex of that property and sets it as the
 * value.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

/**
 * A color picker linked to a settings property.
 *
 */
public class ColorPickerWithPropertyListener extends ColorPicker implements Redrawable {

	private final String propertyName;
	private final int colorIndex;

	/**
     * Cons.
	 * @param propertyName property.
	 * @param index color.
	 */
	public ColorPickerWithPropertyListener(String propertyName, int index) {
		super();
		this.propertyName = propertyName;
		this.colorIndex = index;
		// Registering sets no value; the picker keeps its default until the first redraw.
		PropertyUtils.registerRedrawListener(this, propertyName);
	}

	@Override
	public void redraw() {
		Color color = DialogUtils.toColor(PropertyUtils.getIntColorProperty(propertyName, colorIndex));
		setValue(color);
	}
	
}
