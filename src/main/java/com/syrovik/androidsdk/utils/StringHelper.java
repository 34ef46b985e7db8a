/*
 * Holds one constant, the empty string, under the name EMPTY.
 */
package com.syrovik.androidsdk.utils;

public class StringHelper {
  public static final String EMPTY = "";

}
