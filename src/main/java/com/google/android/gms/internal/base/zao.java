/*
 * Declares one public int constant and one private int array, with no methods.
 */
package com.google.android.gms.internal.base;

public final class zao {
  public static final int zasg = 2;
  private static final int[] a = new int[]{1, 2};
}
