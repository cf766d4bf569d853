/*
 * Maps a MIME type to a clipboard format: "text/plain" yields PLAIN_TEXT, and any other value,
 * including null, throws NoSuchFieldException.
 */
package app.channels;

public enum ClipboardContentFormat {
  PLAIN_TEXT;
  
  public static ClipboardContentFormat fromMimeType(String mimeType) throws NoSuchFieldException {
    for (ClipboardContentFormat clipboardContentFormat : values()) {
      if ("text/plain".equals(mimeType)) {
        return clipboardContentFormat;
      }
    }
    throw new NoSuchFieldException("No such ClipboardContentFormat: " + mimeType);
  }
}
