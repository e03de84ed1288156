/*
 * Image source holding raw image bytes in memory with a name and MIME type, all fixed at
 * construction.
 */
package com.prilelia.desktop.model;

final class InlineImageSource extends ImageSource {
   final byte[] bytes;
   final String name;
   final String mimeType;

   public InlineImageSource(byte[] bytes, String name, String mimeType) {
      super((byte) 0);
      this.bytes = bytes;
      this.name = name;
      this.mimeType = mimeType;
   }

}
