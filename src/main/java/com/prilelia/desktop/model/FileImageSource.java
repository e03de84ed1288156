/*
 * Image source backed by a file, fixed at construction.
 */
package com.prilelia.desktop.model;

import java.io.File;

final class FileImageSource extends ImageSource {
   final File file;

   FileImageSource(File file) {
      super((byte) 0);
      this.file = file;
   }

}
