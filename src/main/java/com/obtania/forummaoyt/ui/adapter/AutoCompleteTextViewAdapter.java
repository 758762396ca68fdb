/*
 * Supplies AutoCompleteTextView suggestions by matching a supplied list of strings
 * case-insensitively against the typed prefix. getFilter hands out one lazily created ArrayFilter.
 * Its performFiltering builds the match list on the filter thread, and publishResults stores that
 * list in mObjects, which getCount, getItem and getView read, so those methods need a first
 * published filter pass. Matches are taken from the end of the source list backwards, capped by
 * maxMatch, and a fixed clear entry is appended that getView draws centred in its own colours.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class AutoCompleteTextViewAdapter extends BaseAdapter implements Filterable {

    /**
     * 用于过滤自动完成提示选项的类.
     */
    private ArrayFilter mFilter;

    /**
     * The Context.
     */
    private Context context;

    /**
     * 自动完成提示选项数组.
     */
    private ArrayList<String> mOriginalValues;

    /**
     * 需要显示的数组.
     */
    private ArrayList<String> mObjects;

    /**
     * Keeps the caller's list reference itself, so the de-duplication done while filtering
     * rewrites that same list; maxMatchingNum replaces the default of 10.
     */
    public AutoCompleteTextViewAdapter(Context context, ArrayList<String> mOriginalValues, int maxMatchingNum) {
        this.context = context;
        this.mOriginalValues = mOriginalValues;
        this.maxMatch = maxMatchingNum;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The Inflater.
     */
    private LayoutInflater inflater;


    /**
     * 最大自动完成提示数量 (maxMatch <= 0表示不设上限).
     */
    private int maxMatch = 10;

    /**
     * Lock held while building the empty filter result.
     */
    private final Object mLock = new Object();

    /**
     * Counts the last published list; for any non-empty prefix this is at least 1, because of the
     * appended clear entry.
     */
    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call and leaves convertView unused; the clear entry is
     * recognised only by exact text equality.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder = new ViewHolder();
        final View extview = inflater.inflate(R.layout.item_autocomplete, null);
        holder.tv = (TextView) extview.findViewById(R.id.outcompleteitem);
        holder.tv.setText(mObjects.get(position));
        if ("清空搜索记录".equals(mObjects.get(position))) {
            holder.tv.setTextColor(context.getResources().getColor(R.color.mainlinecolor));
            holder.tv.setGravity(Gravity.CENTER);
            holder.tv.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        return extview;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * 去除ArrayList重复元素
     */
    public static ArrayList<String> removeDuplicate(ArrayList<String> arlList) {
        // A LinkedHashSet keeps the first occurrence of each string in its original order, so [a,
        // b, a, c] becomes [a, b, c]; the argument is cleared and refilled in place and then
        // returned.
        LinkedHashSet<String> h = new LinkedHashSet<String>(arlList);
        arlList.clear();
        arlList.addAll(h);
        return arlList;
    }


    class ViewHolder {
        TextView tv;
    }

    /**
     * <p>An array filter constrains the content of the array adapter with a prefix.
     * Each item that does not start with the supplied prefix is removed from the list.</p>
     */

    private class ArrayFilter extends Filter {

        /**
         * A null or empty prefix yields an empty list with count 0, which makes publishResults
         * invalidate the list instead of showing only the clear entry.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<String> list = new ArrayList<>();
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();
                final ArrayList<String> values = mOriginalValues;

                // values is mOriginalValues itself, so every filter pass removes duplicates from
                // the adapter's source list in place.
                final ArrayList<String> newValues = AutoCompleteTextViewAdapter.removeDuplicate(values);
                final int count = newValues.size();
                final ArrayList<String> newnewValues = new ArrayList<String>(count);
                // Walking from the last index down puts later entries first: with [apple, apricot,
                // banana, avocado] and prefix "a", the order is avocado, apricot, apple.
                for (int i = count - 1; i >= 0; i--) {
                    final String value = newValues.get(i);
                    final String valueText = value.toLowerCase();
                    // Match against the whole value as a prefix
                    if (valueText.startsWith(prefixString)) {
                        newnewValues.add(value);
                    }
                    // The cap is checked after every element. With maxMatch 3, the loop breaks
                    // once the third match is added, because size 3 > 2. A maxMatch of zero or
                    // less skips the check and keeps every match.
                    if (maxMatch > 0) {
                        if (newnewValues.size() > maxMatch - 1) {
                            break;
                        }
                    }
                }
                //添加清空操作
                newnewValues.add("清空搜索记录");
                // The clear entry is added after the cap, so up to maxMatch + 1 rows appear.
                results.values = newnewValues;
                results.count = newnewValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mObjects = (ArrayList<String>) results.values;
            // Only the empty-prefix result has count 0 and reaches notifyDataSetInvalidated.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
