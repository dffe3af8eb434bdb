/*
 * Feeds an ExpandableListView drawer menu. Groups are ExpandedMenuModel entries taken in list
 * order, and each group's children are the strings mapped to that model object. Group rows show a
 * name and an icon, and are highlighted when the name matches the title text of the hosting
 * MainDrawerActivity. Child rows reuse the same row layout but set only the text. Ids are plain
 * positions and are not declared stable.
 */
package com.sydavik.hypnosisapp.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Pojo.ExpandedMenuModel;
import com.sydavik.hypnosisapp.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<ExpandedMenuModel> mListData;
    /**
     * Keyed by the same model objects held in mListData; a group with no entry here has no
     * children.
     */
    private HashMap<ExpandedMenuModel, List<String >> mListSubData;
    ExpandableListView mExpandableList;

    public ExpandableListAdapter(Context context, List<ExpandedMenuModel> listData,
                                 HashMap<ExpandedMenuModel, List<String>> listChildData,ExpandableListView expandableListView) {
        mContext = context;
        mListData = listData;
        mListSubData = listChildData;
        mExpandableList=expandableListView;
    }

    @Override
    public int getGroupCount() {
        Log.e("GroupCount :: ",String.valueOf(mListData.size()));
        return mListData.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // A group with no map entry reports 0 children rather than failing; for example, a group
        // whose list holds three strings reports 3.
        return mListSubData.get(mListData.get(i)) == null ? 0 : mListSubData.get(mListData.get(i)).size();
    }

    @Override
    public Object getGroup(int i) {
        return mListData.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        // The list calls this only for positions below getChildrenCount, so the map entry exists
        // whenever it is reached.
        return mListSubData.get(mListData.get(i)).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are just positions; because hasStableIds returns false, the list does not rely on
        // them across data changes.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    Typeface SemiBoldFont;
    MainDrawerActivity mainActivity;
    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {

        ExpandedMenuModel headerTitle = (ExpandedMenuModel) getGroup(i);

        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, and a non-null recycled view skips inflation
            // and is rebound below.
            view = infalInflater.inflate(R.layout.raw_drawer_item, null);
        }

        // This cast requires the list to sit inside a MainDrawerActivity; any other host context
        // throws ClassCastException.
        mainActivity = (MainDrawerActivity) viewGroup.getContext();
        // Highlight the entry matching the current screen title
        if (mainActivity.mTitleText.getText().toString().equalsIgnoreCase(headerTitle.getListName()))
        {
            view.setBackgroundResource(R.color.part_transparent);
        }
        else
        {
            // The non-matching branch must reset the colour, because a recycled row may still
            // carry an earlier highlight.
            view.setBackgroundColor(mContext.getResources().getColor(R.color.drawer_color));
        }


        TextView mMenuName = view.findViewById(R.id.tv_name);

        // The typeface is loaded from assets again on every bind, and the result is kept in a
        // shared field.
        SemiBoldFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/SF-UI-Display-Semibold.ttf");
        mMenuName.setTypeface(SemiBoldFont);

        mMenuName.setText(headerTitle.getListName());

        ImageView mMenuIcon = view.findViewById(R.id.iv_icons);
        // getDrawerItemIcon must return a drawable resource id.
        mMenuIcon.setImageDrawable(view.getResources().getDrawable(headerTitle.getDrawerItemIcon()));

        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {

        String childText = (String) getChild(i, i1);

        Log.e("Childddd :: ",String.valueOf(childText));
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.raw_drawer_item, null);
        }

        // Child rows set only the text view; the icon in the reused layout is not set here.
        TextView mMenuSubName = view.findViewById(R.id.tv_name);

        SemiBoldFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/SF-UI-Display-Semibold.ttf");
        mMenuSubName.setTypeface(SemiBoldFont);

        mMenuSubName.setText(childText);

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Every child reports itself selectable, so the list delivers child clicks.
        return true;
    }
}
