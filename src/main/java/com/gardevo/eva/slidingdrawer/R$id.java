/*
 * Republishes the panelContent and panelHandle view ids from R.id as constants of this package.
 */
package com.gardevo.eva.slidingdrawer;

public abstract class R$id {
  public static final int panelContent = R.id.panelContent;
  public static final int panelHandle = R.id.panelHandle;
}
