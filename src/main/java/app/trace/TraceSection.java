/*
 * Helpers for Android trace sections that shorten names before they are passed to
 * Trace.beginSection.
 */
package app.trace;

import android.os.Trace;

public abstract class TraceSection implements AutoCloseable {
   public static String truncate(String text) {
      // A name of 124 or more characters keeps 124, then "...", so 200 becomes 127.
      if (text.length() < 124) {
         return text;
      } else {
         return text.substring(0, 124) + "...";
      }
   }

   public static void beginSection(String name) {
      Trace.beginSection(truncate(name));
   }
}
