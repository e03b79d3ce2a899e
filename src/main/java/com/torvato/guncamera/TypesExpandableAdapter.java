/*
 * Feeds an ExpandableListView with gun types as groups, taking each group's children from the same
 * index of childItems, so the two lists must line up index by index. Group and child rows both go
 * through bindRow, which reuses or inflates a row and fills its title, icon and selection marker.
 * setInflater has to be called before any row is drawn. Whether a child shows the marker is
 * decided on every bind by comparing its positions with the ones stored in SettingsPreferences.
 */
package com.torvato.guncamera;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.guncamera.model.Gun;
import com.torvato.guncamera.model.GunType;

import java.util.ArrayList;

/**
 * Gun types as groups and their guns as children; both rows use R.layout.gun. The marker shows on
 * the child whose type and position are both the selected ones.
 */
public class TypesExpandableAdapter extends BaseExpandableListAdapter {

    private ArrayList<GunType> parentItems;
    /**
     * Indexed by group position. Every element is cast to ArrayList<Gun>, so an element of any
     * other type fails with ClassCastException as soon as its group is counted or drawn.
     */
    private ArrayList<Object> childItems;
    private LayoutInflater inflater;
    private Activity activity;

    /**
     * Keeps the references it is given rather than copies, so the caller's lists are the data the
     * adapter reads on every call.
     */
    public TypesExpandableAdapter(ArrayList<GunType> parents, ArrayList<Object> children) {
        this.parentItems = parents;
        this.childItems = children;
    }

    /**
     * Must run before rows are drawn. bindRow inflates with this inflater when no row is recycled,
     * and getChildView reaches SettingsPreferences through this activity, so either one still null
     * fails with NullPointerException.
     */
    public void setInflater(LayoutInflater inflater, Activity activity) {
        this.inflater = inflater;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        return parentItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((ArrayList<Gun>) childItems.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parentItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((ArrayList<Gun>) childItems.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions and hasStableIds says so. A child id repeats across groups: child 0
     * of every group has id 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GunType type = (GunType) getGroup(groupPosition);
        // Group rows never show the marker.
        return bindRow(convertView, parent, type.name, type.icon, false);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Gun gun = (Gun) getChild(groupPosition, childPosition);
        // Preferences are read on each bind, so the marker moves to a newly selected gun only when
        // its rows are bound again.
        SettingsPreferences preferences = SettingsPreferences.getInstance(activity.getApplicationContext());
        // Both positions must match. If the stored type is 4 and the stored gun 0, child 0 of
        // group 4 is marked, while child 0 of any other group stays unmarked.
        boolean selected = groupPosition == preferences.getSelectedTypePosition()
                && childPosition == preferences.getSelectedGunPosition();
        return bindRow(convertView, parent, gun.name, gun.iconResource, selected);
    }

    private View bindRow(View convertView, ViewGroup parent, String name, int icon, boolean selected) {
        // A recycled row gets its text, icon and marker visibility set again on every call, so a
        // row that was marked for an earlier item loses the marker when rebound to an unselected
        // one.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.gun, parent, false);
        }
        ((TextView) v.findViewById(R.id.title)).setText(name);
        ((ImageView) v.findViewById(R.id.gun_icon)).setBackgroundResource(icon);
        v.findViewById(R.id.gun_selected).setVisibility(selected ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
