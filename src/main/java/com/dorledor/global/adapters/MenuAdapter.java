/*
 * Feeds a drawer menu built from DrawerMenuItem groups, each with its own list of children, to an
 * AnimatedExpandableListView. Groups and children share one row layout whose text, indent, bottom
 * padding and arrow come from flags on each item. Every group position is its own view type, so
 * group rows are recycled only for the same group. The login entry shows alternative text while
 * FacebookHelper reports a logged-in user. resetItems swaps in new items while carrying over each
 * group's expanded state.
 */
package com.dorledor.global.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorledor.global.R;
import com.dorledor.global.customviews.winterduel.AnimatedExpandableListView;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.models.DrawerMenuItem;

public class MenuAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private DrawerMenuItem[] items;
    private Context context;
    private int resource;
    /**
     * Both values go straight to setPadding, so they are pixels, not density-independent units.
     */
    private final int INDENT=50;
    private final int BOTTOM_PADDING=60;

    public MenuAdapter(Context context, int resource, DrawerMenuItem[] objects) {
        super();
        items = objects;
        this.context = context;
        this.resource = resource;
    }

    /**
     * Expanded state is copied by index from the old array to the new one, so the new array must
     * be no longer than the old and keep its groups in the same order; extra old states are
     * dropped. No redraw is triggered here.
     */
    public void resetItems(DrawerMenuItem[] items) {
        boolean[] expandState = new boolean[this.items.length];

        for(int i = 0; i < this.items.length; i++) {
            expandState[i] = this.items[i].expanded;
        }

        this.items = items;

        for(int j = 0; j < this.items.length; j++) {
            this.items[j].expanded = expandState[j];
        }
    }

    @Override
    public int getGroupCount() {
        return items.length;
    }

    @Override
    public DrawerMenuItem getGroup(int groupPosition) {
        return items[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items[groupPosition].children.get(childPosition);
    }

    /**
     * Ids are all 0 and hasStableIds is false, so the list tracks rows only by position.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // A tag of "-1" marks a row built for an item without an arrow. Such a row is reinflated
        // rather than reused for an item that has one. Arrow rows are tagged with their group
        // position instead.
        if (convertView == null || (getGroup(groupPosition).hasArrow && convertView.getTag().equals("-1"))) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
            if (!getGroup(groupPosition).hasArrow) {
                convertView.setTag("-1");
            } else {
                convertView.setTag(groupPosition);
            }
        }

        DrawerMenuItem item = items[groupPosition];

        TextView itemTextView = (TextView) convertView.findViewById(R.id.item_text_view);
        itemTextView.setText(item.textResource);
        if (item.hasIndent) {
            itemTextView.setPadding(INDENT, 0, 0, 0);
        } else {
            itemTextView.setPadding(0, 0, 0, 0);
        }
        // Bottom padding keeps the left indent set just above, sets the bottom to 60 and clears
        // top and right.
        if (item.hasBottomPadding) {
            itemTextView.setPadding(itemTextView.getPaddingLeft(), 0, 0, BOTTOM_PADDING);
        }
        if (item.hasArrow) {
            convertView.findViewById(R.id.iv_arrow).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            convertView.setTag("-1");
        }

        // For the login group with a logged-in Facebook user, the alternative text replaces the
        // label only when it is a non-zero resource; otherwise the label set earlier stays.
        if (groupPosition== MenuActivityInterface.MenuItemIdentifier.LOGIN.groupPosition && FacebookHelper.existLoggedUser(context)) {
            if (item.alternativeTextResource != 0) {
                itemTextView.setText(item.alternativeTextResource);
            }
        }
        else {
            itemTextView.setText(item.textResource);
        }

        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }

        // Children are looked up from the parent group's children list, so childPosition must be
        // below getRealChildrenCount for that group.
        DrawerMenuItem item = items[groupPosition].children.get(childPosition);

        TextView itemTextView = (TextView) convertView.findViewById(R.id.item_text_view);
        itemTextView.setText(item.textResource);
        if (item.hasIndent) {
            itemTextView.setPadding(INDENT, 0, 0, 0);
        } else {
            itemTextView.setPadding(0, 0, 0, 0);
        }
        if (item.hasBottomPadding) {
            itemTextView.setPadding(itemTextView.getPaddingLeft(), 0, 0, BOTTOM_PADDING);
        }

        // Children of the login group show alternativeTextResource while a Facebook user is logged
        // in, and textResource otherwise.
        if (groupPosition== MenuActivityInterface.MenuItemIdentifier.LOGIN.groupPosition && FacebookHelper.existLoggedUser(context)) {
            itemTextView.setText(item.alternativeTextResource);
        }
        else {
            itemTextView.setText(item.textResource);
        }

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return items[groupPosition].children.size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // An empty child list makes any child unselectable; otherwise the child's own isClickable
        // flag decides.
        return items[groupPosition].children.size() != 0
                && items[groupPosition].children.get(childPosition).isClickable;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Each group is its own view type, e.g. 8 groups give 8 types, so a recycled group view
        // always comes from the same position.
        return groupPosition;
    }

    @Override
    public int getGroupTypeCount() {
        return getGroupCount();
    }
}
