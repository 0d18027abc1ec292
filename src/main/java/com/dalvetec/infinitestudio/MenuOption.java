package com.dalvetec.infinitestudio;

/**
 * One entry of a CustomDialog menu: a label, an icon and a priority. Menus are sorted with
 * Collections.sort, which puts lower priorities first; equal priorities keep their order.
 */
public abstract class MenuOption implements Comparable<MenuOption> {

    public String name;
    public int priority;
    public int resId;

    public MenuOption(String name, int priority, int resId) {
        this.name = name;
        this.priority = priority;
        this.resId = resId;
    }

    public abstract void onClicked();

    @Override
    public int compareTo(MenuOption other) {
        return Integer.compare(priority, other.priority);
    }
}
