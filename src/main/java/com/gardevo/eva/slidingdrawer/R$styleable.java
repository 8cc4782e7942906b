/*
 * Holds the attribute id tables for the Panel and SmoothButton styleables, with index constants
 * that pick one slot out of Panel.
 */
package com.gardevo.eva.slidingdrawer;

public abstract class R$styleable {
  public static final int[] Panel =
      new int[] {
        2130968635,
        2130968830,
        2130969390,
        2130969578,
        2130969624
      };
  /**
   * The indices run 0 to 4 in array order, so Panel_position reads the fifth and last entry.
   */
  public static final int Panel_animationDuration = 0;
  public static final int Panel_closedHandle = 1;
  public static final int Panel_linearFlying = 2;
  public static final int Panel_openedHandle = 3;
  public static final int Panel_position = 4;

  public static final int[] SmoothButton = new int[] {
          2130970007,
          2130970008,
          2130970013,
          2130970014
  };
}
