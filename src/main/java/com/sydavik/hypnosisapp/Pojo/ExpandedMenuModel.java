/*
 * Holds one drawer menu entry: a list name, a sub-list name and an icon value, each read and
 * written through plain accessors.
 */
package com.sydavik.hypnosisapp.Pojo;

public class ExpandedMenuModel {

    /**
     * Set through setDrawerItemIcon and read by getDrawerItemIcon.
     */
    public int DrawerItemIcon ;
    /**
     * Starts as "", so the getters return an empty string rather than null until set.
     */
    String listName = "";
    String subListName = "";

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getSubListName() {
        return subListName;
    }

    public void setSubListName(String subListName) {
        this.subListName = subListName;
    }

    public void setDrawerItemIcon(int DrawerItemIcon){
        this.DrawerItemIcon=DrawerItemIcon;
    }
    public int getDrawerItemIcon(){
        return DrawerItemIcon;
    }
}
