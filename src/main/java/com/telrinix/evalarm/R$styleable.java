/*
 * Holds four public constant int arrays named after views and layouts, with one, five, six and
 * three entries. The class is abstract and only holds these fields.
 */
package com.telrinix.evalarm;

public abstract class R$styleable {
   public static final int[] PavementLayout_Layout = new int[]{2130969607};
   public static final int[] SectorsLayout = new int[]{2130969602, 2130969603, 2130969604, 2130969605, 2130969606};
   public static final int[] SlidingLayer = new int[]{2130968829, 2130969569, 2130969577, 2130969682, 2130969683, 2130969776};
   public static final int[] VerticalLabelView = new int[]{2130969836, 2130969896, 2130969914};
}
