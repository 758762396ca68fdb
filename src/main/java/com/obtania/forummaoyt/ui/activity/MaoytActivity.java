/*
 * Hosts four report pages in a ViewPager and lets the user jump between them through a drop-down
 * list opened from the title. pageString holds the four titles in page order, and both the page
 * listener and the list index it, so it must stay as long as fragmentList. The start page comes
 * from the "index" extra and the title set from the "isOrder" extra. onCreate reads both before
 * calling initView, which swaps the titles when isOrder is true. The drop-down shows only the
 * three pages other than the current one, and onItemClick maps a row back to its page with the
 * same rule that getView uses.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentMaoytEnquiry;
import com.obtania.forummaoyt.ui.fragment.FragmentMaoytMain;
import com.obtania.forummaoyt.ui.fragment.FragmentMaoytOnLineMarketing2;
import com.obtania.forummaoyt.ui.fragment.FragmentMaoytReport;

import java.util.ArrayList;

public class MaoytActivity extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final String TAG = MaoytActivity.class.getSimpleName();
    private FragmentMaoytMain mainFragment;
    private FragmentMaoytEnquiry enquiryFragment;
    private FragmentMaoytOnLineMarketing2 onLineFragment;
    private FragmentMaoytReport reportFragment;

    private ViewPager m_vp;
    private ArrayList<Fragment> fragmentList;

    private Spinner titleSpinner;
    private ListView mListView;
    private MyListAdapter myListAdapter;
    /**
     * Titles indexed by page position; initView replaces the whole array when isOrder is set.
     */
    private String[] pageString = new String[]{"旺站概况", "旺站询盘中心", "旺站即时询盘", "旺站推广报告"};
    private LinearLayout listViewLayout;
    private int pageIndex = 0;
    private boolean isOrder = false;
    private SharedPreferences preferences0;
    private TextView mTitleText;
    private int usercount;
    private TextView searchImage;
    private String querycontent;
    private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maoyt);
        // Must be 0 to 3, because it indexes pageString directly a few lines below.
        pageIndex = getIntent().getIntExtra("index", 0);
        isOrder = getIntent().getBooleanExtra("isOrder", false);
        initView();
        m_vp.setCurrentItem(pageIndex);
        mTitleText.setText(pageString[pageIndex]);
        preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);


    }

    private void initView() {

        searchImage = (TextView) findViewById(R.id.maoyt_title_search);
        searchImage.setOnClickListener(this);
        searchImage.setText("历史记录");
        searchImage.setVisibility(View.VISIBLE);
        if (isOrder) {
            pageString = new String[]{"宜选通概况", "宜选通询盘中心", "宜选通即时询盘", "宜选通推广报告"};
        }
        mTitleText = (TextView) findViewById(R.id.maoyt_title);
        mTitleText.setOnClickListener(this);
        findViewById(R.id.maoyt_title_layout).setOnClickListener(this);
        m_vp = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 keeps all four fragments alive while swiping, so none of them is rebuilt.
        m_vp.setOffscreenPageLimit(4);
        mainFragment = new FragmentMaoytMain();
        enquiryFragment = new FragmentMaoytEnquiry();
        onLineFragment = new FragmentMaoytOnLineMarketing2();
        reportFragment = new FragmentMaoytReport();
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(mainFragment);
        fragmentList.add(enquiryFragment);
        fragmentList.add(onLineFragment);
        fragmentList.add(reportFragment);
        m_vp.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        // Keeps the title in step with the page after both swipes and programmatic moves.
        m_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTitleText.setText(pageString[position]);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        findViewById(R.id.back).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.maoyt_listview);
        myListAdapter = new MyListAdapter();
        mListView.setAdapter(myListAdapter);
        mListView.setOnItemClickListener(this);
        // Taps on the surrounding layout or on the list's background only close the drop-down.
        findViewById(R.id.maoyt_holelayout).setOnClickListener(this);
        listViewLayout = (LinearLayout) findViewById(R.id.maoyt_listview_layout);
        listViewLayout.setOnClickListener(this);
    }

    /**
     * Moves only the pager; the title follows through onPageSelected whenever the page actually
     * changes.
     */
    public void setPageIndex(int i) {
        m_vp.setCurrentItem(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.maoyt_title:
            case R.id.maoyt_title_layout:
                // Toggles the drop-down. The adapter is refreshed before the list is shown so the
                // rows match the current page.
                if (listViewLayout.getVisibility() == View.VISIBLE) {
                    listViewLayout.setVisibility(View.GONE);
                } else {
                    myListAdapter.notifyDataSetChanged();
                    listViewLayout.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.back:
                finish();
                break;
            case R.id.maoyt_title_search:
                startActivity(new Intent(this, LishiActivity.class));

                break;
            case R.id.maoyt_holelayout:
                if (listViewLayout.getVisibility() == View.VISIBLE) {
                    listViewLayout.setVisibility(View.GONE);
                }

                break;
            case R.id.maoyt_listview_layout:
                if (listViewLayout.getVisibility() == View.VISIBLE) {
                    listViewLayout.setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Keeps the previous querycontent unless the result carries a value that is
                // neither empty nor the text "null".
                if (data != null && !"null".equals(data.getBundleExtra("BUNDLE").getString("QUERYCONTENT")) && !"".equals(data.getBundleExtra("BUNDLE").getString("QUERYCONTENT"))) {
                    querycontent = data.getBundleExtra("BUNDLE").getString("QUERYCONTENT");
                }
                break;
        }
    }

    /**
     * Rows skip the current page: rows before it map to their own page, and rows at or after it
     * map to the next page. With page 1 showing, rows 0, 1 and 2 lead to pages 0, 2 and 3.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (m_vp.getCurrentItem() < position) {
            m_vp.setCurrentItem(position + 1);
            mTitleText.setText(pageString[position + 1]);
        } else if (m_vp.getCurrentItem() == position) {
            m_vp.setCurrentItem(position + 1);
            mTitleText.setText(pageString[position + 1]);
        } else {


            m_vp.setCurrentItem(position);
            mTitleText.setText(pageString[position]);
        }
        listViewLayout.setVisibility(View.GONE);
    }

    /**
     * Lists pageString.length - 1 rows, one for each page other than the current one. getView uses
     * the same offset rule as onItemClick, so the title a row shows is the page it opens.
     */
    class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pageString.length - 1;
        }

        @Override
        public Object getItem(int position) {
            return pageString[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.maoyt_choose_item, null);
            TextView textview = (TextView) view.findViewById(R.id.maoyt_choose_text);
            if (m_vp.getCurrentItem() > position) {

                textview.setText(pageString[position]);
            } else if (m_vp.getCurrentItem() == position) {

                textview.setText(pageString[position + 1]);
            } else {
                textview.setText(pageString[position + 1]);
            }
            return view;
        }
    }

    /**
     * Also sets the title directly, which covers an index equal to the current page; in that case
     * the pager does not call onPageSelected.
     */
    public void setCurrentPage(int index) {
        m_vp.setCurrentItem(index);
        mTitleText.setText(pageString[index]);
    }

    /**
     * Serves the fragments from fragmentList by position, and that list is built once in initView.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

}
