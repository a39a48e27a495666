/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at runtime and which turns
 * off predictive item animations.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class myLinearLayoutManager extends LinearLayoutManager
{
    private boolean isScrollingEnabled = true;

    public myLinearLayoutManager(Context context) {
        super(context);
    }

    public void mySetScrollingEnabled(boolean val)
    {
        this.isScrollingEnabled = val;
    }
    @Override
    public boolean canScrollVertically() {
        // Vertical scrolling needs both the flag set by mySetScrollingEnabled and the base class's
        // own answer.
        return isScrollingEnabled && super.canScrollVertically();
    }

    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        return false;
    }
}
