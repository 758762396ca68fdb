/*
 * Backs a ViewPager with a list of Fragment instances and a parallel list of tab titles, where
 * index i of both lists describes page i. The setters replace either list by reference only.
 */
package com.obtania.forummaoyt.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {



    private ArrayList<Fragment> list;
    private ArrayList<String> titleContainer;

    public FragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list, ArrayList<String> titleList) {
        super(fm);
        this.list = list;
        this.titleContainer = titleList;
    }

    public void setList(ArrayList<Fragment> list) {
        this.list = list;
    }

    public void setTitleContainer(ArrayList<String> titleContainer) {
        this.titleContainer = titleContainer;
    }

    @Override
    public Fragment getItem(int position) {

        return list.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from the fragment list alone.
        return list.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A title list shorter than the fragment list throws IndexOutOfBoundsException when a
        // later page asks for its title.
        return titleContainer.get(position);
    }
}
