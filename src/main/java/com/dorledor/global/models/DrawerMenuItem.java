/*
 * Node in a tree of drawer menu entries: each item holds child items, display flags and an
 * optional fragment class to open.
 */
package com.dorledor.global.models;

import com.dorledor.global.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuItem {
    public int textResource;
    public List<DrawerMenuItem> children;
    public boolean expanded;
    public boolean hasArrow;
    public boolean hasIndent;
    public boolean isClickable;
    public boolean hasBottomPadding;
    public Class<? extends BaseFragment> contentClass;
    public int alternativeTextResource;

    public DrawerMenuItem() {
        this.children = new ArrayList<DrawerMenuItem>();
    }

    /**
     * Builds a clickable, indented link to a fragment; the other flags keep their false defaults
     * and the child list stays empty.
     */
    public static DrawerMenuItem createFragmentLink(int textResource, Class<? extends BaseFragment> fragmentClass) {
        DrawerMenuItem item = new DrawerMenuItem();
        item.textResource = textResource;
        item.isClickable = true;
        item.hasIndent = true;
        item.contentClass = fragmentClass;
        return item;
    }
}
