package app.channels;

public enum ClipboardContentFormat {
  PLAIN_TEXT;
  
  /**
   * Only "text/plain" maps to PLAIN_TEXT. Any other string, or null, throws NoSuchFieldException.
   */
  public static ClipboardContentFormat fromMimeType(String str) throws NoSuchFieldException {
    for (ClipboardContentFormat clipboardContentFormat : values()) {
      clipboardContentFormat.getClass();
      if ("text/plain".equals(str)) {
        return clipboardContentFormat;
      }
    }
    throw new NoSuchFieldException("No such ClipboardContentFormat: " + str);
  }
}
