/*
 * Shows a fixed set of full-screen images in a ViewPager and, from the last one, records that the
 * guide was seen and moves on to MainActivity. GuideAdapter builds one ImageView per page when the
 * pager asks for it and removes it when the pager drops it. A page-change listener shows the start
 * button only on the last page, and goMain writes the flag before starting MainActivity and
 * finishing.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.R;

/**
 * 引导页: the intro pages shown instead of the welcome flow on a first start (WelcomeActivity's
 * goGuide). The pages are swiped through; the start button on the last page marks the guide as
 * seen in the welcome preferences ("first_pref", isFirstIn=false) and opens the main screen.
 */
public class GuideActivity extends ParentActivity {

    /** Same preferences file as WelcomeActivity. */
    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    /**
     * The array order is the swipe order, and its length sets both the page count and which
     * position is last.
     */
    private static final int[] PAGES = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

    private ViewPager viewPager;
    private Button startBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        startBt = (Button) findViewById(R.id.guide_start);
        viewPager.setAdapter(new GuideAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the last page offers the start button.
                startBt.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
        // onPageSelected does not fire for the page shown first, so the initial state is set here;
        // with a single page the button shows at once.
        startBt.setVisibility(PAGES.length == 1 ? View.VISIBLE : View.GONE);
        startBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMain();
            }
        });
    }

    private void goMain() {
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putBoolean("isFirstIn", false).apply();
        startActivity(new Intent(GuideActivity.this, MainActivity.class));
        // Finishing removes the guide from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView page = new ImageView(GuideActivity.this);
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            page.setImageResource(PAGES[position]);
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
