package com.syrovik.androidsdk.utils;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;

import java.util.Collection;
import java.util.Map;

/**
 * Helper for objects states validations.
 */
public final class ValidationHelper {

  /**
   * Holds only static checks, so it is never instantiated.
   */
  private ValidationHelper() {
  }

  /**
   * Checks if given {@link EditText} is {@code null} or empty-like object
   *
   * @see {@link #isNull(Object)}, {@link #isNullOrEmpty(Editable)}
   */
  public static boolean isNullOrEmpty(EditText target) {
    // Short-circuit means getText() is only called once target is known to be non-null.
    return isNull(target) || isNullOrEmpty(target.getText());
  }

  /**
   * Checks if given {@link Editable} is {@code null} or empty-like object
   *
   * @see {@link #isNull(Object)}, {@link #isNullOrEmpty(String)}
   */
  public static boolean isNullOrEmpty(Editable target) {
    // Goes through toString(), so an Editable counts as empty only when its text is.
    return isNull(target) || isNullOrEmpty(target.toString());
  }

  /**
   * Checks if given {@link String} is {@code null} or empty string
   *
   * @see {@link #isNull(Object)}, {@link String#isEmpty}
   */
  public static boolean isNullOrEmpty(String target) {
    return isNull(target) || target.isEmpty();
  }

  /**
   * Checks if given object is {@code null}
   */
  public static boolean isNull(Object target) {
    return target == null;
  }

  /**
   * Checks if given array is {@code null} or empty
   *
   * @see {@link #isNull(Object)}
   */
  public static boolean isNullOrEmpty(Object[] target) {
    // An array holding only null elements still counts as non-empty.
    return isNull(target) || target.length == 0;
  }

  /**
   * Checks if given {@link Collection} is {@code null} or empty
   *
   * @see {@link #isNull(Object)}, {@link Collection#isEmpty}
   */
  public static boolean isNullOrEmpty(Collection target) {
    return isNull(target) || target.isEmpty();
  }

  /**
   * Checks if given {@link Map} is {@code null} or empty
   *
   * @see {@link #isNull(Object)}, {@link Map#isEmpty}
   */
  public static boolean isNullOrEmpty(Map target) {
    return isNull(target) || target.isEmpty();
  }

  /**
   * Checks if given {@link Bundle} is {@code null} or empty
   *
   * @see {@link #isNull(Object)}, {@link Bundle#isEmpty}
   */
  public static boolean isNullOrEmpty(Bundle target) {
    return isNull(target) || target.isEmpty();
  }

  /**
   * Checks if given {@link CharSequence} is {@code null} or empty
   *
   * @see {@link #isNull(Object)}
   */
  public static boolean isNullOrEmpty(CharSequence target) {
    // Covers any CharSequence. A String argument still picks the String overload because it is
    // more specific.
    return isNull(target) || target.length() == 0;
  }

  /**
   * Checks if given {@link Long} is {@code null} or zero
   *
   * @see {@link #isNull(Object)}
   */
  public static boolean isNullOrEmpty(Long target) {
    // Zero counts as empty, so 0L fails the same check as null. Unboxing only happens after the
    // null check.
    return isNull(target) || target == 0;
  }
}
