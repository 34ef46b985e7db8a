package com.syrovik.androidsdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date and time formatting for file names and the recording time status.
 */
public final class DateTimeUtils {

  private DateTimeUtils() {
  }

  /**
   * Current date and time as a file-name safe text, for example "20170521_134502".
   */
  public static String getDateFormatted() {
    // Locale.US keeps ASCII digits whatever the device locale. A new formatter is made on each
    // call because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
  }

  /**
   * Milliseconds as "mm:ss", for example 65000 gives "01:05".
   */
  public static String formatTime(long millis) {
    // Minutes are not wrapped at 60: 3900000 ms gives "65:00".
    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
    return String.format(Locale.US, "%02d:%02d", minutes, seconds);
  }

  /**
   * Elapsed and max time, for example "00:05 / 00:30".
   */
  public static String getTimeStatus(long elapsedMillis, long maxMillis) {
    return formatTime(elapsedMillis) + " / " + formatTime(maxMillis);
  }
}
