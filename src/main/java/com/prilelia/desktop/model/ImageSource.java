/*
 * Abstract base for image sources; subclasses reach the private no-argument constructor through
 * the package-private byte constructor.
 */
package com.prilelia.desktop.model;

abstract class ImageSource {
   private ImageSource() {}

   ImageSource(byte ignored) {
      this();
   }
}
