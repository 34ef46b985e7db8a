/*
 * Gathers shared string keys and numeric values as public static constants. Most string values
 * repeat their own constant name, while the token entries hold short lowercase words. The rest are
 * a JSON field name, an underscore separator, a -1 sentinel, three volume levels and a delay of
 * 1000.
 */
package com.syrovik.androidsdk.utils;

public class Constants {

  public static final String ARG_AUTOSTART_AFTER = "ARG_AUTOSTART_AFTER"; //NON-NLS
  public static final String ARG_SEND_IMMEDIATELY = "ARG_SEND_IMMEDIATELY"; //NON-NLS
  public static final String ARG_DISABLE_CAMERA_SWITCHING =
      "ARG_DISABLE_CAMERA_SWITCHING"; //NON-NLS
  public static final String ARG_TURN_OFF_CAMERA_WHILE_UPLOADING =
      "ARG_TURN_OFF_CAMERA_WHILE_UPLOADING"; //NON-NLS
  public static final String ARG_MAX_VIDEO_DURATION = "ARG_MAX_VIDEO_DURATION";
  public static final String ARG_RESOURCE_LAYOUT_ID = "ARG_RESOURCE_LAYOUT_ID";
  public static final String ARG_EXTRA_ARGS = "ARG_EXTRA_ARGS"; //NON-NLS

  public static final String ARG_SHOW_COVER_SHOT_SELECTION_POPUP =
      "ARG_SHOW_COVER_SHOT_SELECTION_POPUP"; //NON-NLS
  public static final String ARG_SHOW_STOP_RECORDING_CONFIRM_DIALOG =
      "ARG_SHOW_STOP_RECORDING_CONFIRM_DIALOG"; //NON-NLS

  public static final String ARG_VIDEO_QUALITY = "ARG_VIDEO_QUALITY"; //NON-NLS

  public static final String ARG_PREFERRED_CAMERA_ID = "ARG_PREFERRED_CAMERA_ID"; //NON-NLS

  public static final String ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY =
      "ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY"; //NON-NLS
  public static final String ARG_STOP_RECORDING_CONFIRM_DIALOG_TITLE =
      "ARG_STOP_RECORDING_CONFIRM_DIALOG_TITLE";
  public static final String ARG_STOP_RECORDING_CONFIRM_DIALOG_MESSAGE =
      "ARG_STOP_RECORDING_CONFIRM_DIALOG_MESSAGE";
  public static final String ARG_STOP_RECORDING_CONFIRM_DIALOG_POS_BTN =
      "ARG_STOP_RECORDING_CONFIRM_DIALOG_POS_BTN";
  public static final String ARG_STOP_RECORDING_CONFIRM_DIALOG_NEG_BTN =
      "ARG_STOP_RECORDING_CONFIRM_DIALOG_NEG_BTN";

  /**
   * Unlike the other ARG_ keys, these three hold lowercase words instead of their own names;
   * ARG_TOKEN below returns to the name pattern.
   */
  public static final String ARG_TOKEN_APP = "app_token"; //NON-NLS
  public static final String ARG_TOKEN_VIDEO = "video"; //NON-NLS
  public static final String ARG_TOKEN_STREAM = "stream"; //NON-NLS
  public static final String ARG_TOKEN = "ARG_TOKEN"; //NON-NLS

  public static final String ARG_PATH = "ARG_PATH"; //NON-NLS

  public static final String JSON_TOKEN = "token"; //NON-NLS

  public static final String SYMBOL_UNDERLINE = "_"; //NON-NLS

  /**
   * An int -1 under the name NULL, usable where a primitive cannot hold null.
   */
  public static final int NULL = -1;

  /**
   * The numbering runs against the names: LOW_VOLUME is 3 and HIGH_VOLUME is 1, so a larger number
   * means a lower level.
   */
  public static final int LOW_VOLUME = 3;
  public static final int MIDLE_VOLUME = 2;
  public static final int HIGH_VOLUME = 1;

  public  static final long UPDATE_DELAY = 1000;

}
