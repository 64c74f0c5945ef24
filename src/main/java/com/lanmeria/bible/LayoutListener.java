/*
 * Single callback for a listener that is told when layout inflation has finished.
 */
package com.lanmeria.bible;

public interface LayoutListener
{
    public abstract void onFinishInflate();

}
