/*
 * Search screen that keeps a per-user search history and returns the typed query to the screen
 * that opened it. onCreate loads the history list from LocalApplication.cache, under the cached
 * ALIASUID followed by "QUREYLIST", and gives it to the suggestion adapter. The query button and
 * the keyboard search action both add the text to that list, save it back to the cache, and return
 * it in a Bundle under "BUNDLE"/"QUERYCONTENT". The back area returns the string "null" instead.
 * The close icon is shown only while the box has text.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.adapter.AutoCompleteTextViewAdapter;

import java.util.ArrayList;

/**
 * 描述: 搜索和历史记录
 * 功能：1.本地保存搜索记录，输入时提示匹配的历史记录
 * 2.点击搜索按钮进行搜索，若输入框有内容则出现清除按钮
 */
public class MaoytQueryActivity extends ParentActivity {
    AutoCompleteTextView auto;
    private ArrayList<String> mOriginalValues = new ArrayList<String>();
    private ImageView close;
    Button querybutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this has to come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示标题栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maoyt_query);
        // If ALIASUID is not cached, Java string concatenation turns the history key into
        // "nullQUREYLIST", so all such sessions share one list.
        final String uid = LocalApplication.cache.getAsString("ALIASUID");
        //获取本地数据
        if (LocalApplication.cache.getAsObject(uid + "QUREYLIST") == null) {
            // On first use an empty list is stored, so later reads find a list under this key.
            LocalApplication.cache.put(uid + "QUREYLIST", mOriginalValues);
        } else {
            // The cached list replaces the field, and this same reference is later passed to the
            // adapter and written back by every save.
            mOriginalValues = (ArrayList<String>) LocalApplication.cache.getAsObject(uid + "QUREYLIST");
        }
        auto = (AutoCompleteTextView) findViewById(R.id.autocompletetextview);
        auto.setDropDownBackgroundResource(R.color.white);
        auto.setThreshold(1);// 即设置输入一个字符就提示匹配的内容

        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                auto.setText("");
            }
        });


        AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(this, mOriginalValues, 8);
        auto.setAdapter(adapter);

        //自动完成中的点击记录
        auto.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The cast requires each suggestion row's root view to be a TextView.
                TextView tv = (TextView) view;
                String content = tv.getText().toString();
                // Only the clear-history entry acts here. The list is emptied in place rather than
                // replaced, so the adapter keeps the same reference. The box is reset so the
                // entry's label does not stay in it, and the empty list is saved.
                if ("清空搜索记录".equals(content)) {
                    mOriginalValues.clear();
                    auto.setText("");
                    //保存搜索内容到本地
                    LocalApplication.cache.put(uid + "QUREYLIST", mOriginalValues);
                }
            }
        });

        //auto里面的输入变化时
        auto.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
                // The clear icon follows the box contents on every change: it is visible for any
                // non-empty text and gone when the text is empty.
                if (auto.getText() != null && !"".equals(auto.getText().toString())) {
                    close.setVisibility(View.VISIBLE);
                } else {
                    close.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        auto.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reuses the button handler, so both paths do the
                // same validation and saving. Returning false leaves the event to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    querybutton.performClick();
                }
                return false;
            }
        });
        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle buner = new Bundle();
                // Leaving by back sends the literal string "null", not a null value, under
                // QUERYCONTENT.
                buner.putString("QUERYCONTENT", "null");
                intent.putExtra("BUNDLE", buner);
                MaoytQueryActivity.this.setResult(RESULT_CANCELED, intent);
                MaoytQueryActivity.this.finish();
            }
        });

        querybutton = (Button) findViewById(R.id.querybutton);
        querybutton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Empty input shows a toast and keeps the screen open. Otherwise the text is
                // appended, so repeating a query adds another entry to the list.
                if (!"".equals(auto.getText().toString()) && auto.getText() != null) {
                    if (!"".equals(auto.getText().toString()) && auto.getText() != null) {
                        mOriginalValues.add(auto.getText().toString());
                        //保存搜索内容
                        LocalApplication.cache.put(uid + "QUREYLIST", mOriginalValues);
                    }
                    Intent intent = new Intent();
                    Bundle buner = new Bundle();
                    buner.putString("QUERYCONTENT", auto.getText() != null ? auto.getText().toString() : "");
                    intent.putExtra("BUNDLE", buner);
                    // Both exits use RESULT_CANCELED, so only the QUERYCONTENT value differs
                    // between a search and a back press.
                    MaoytQueryActivity.this.setResult(RESULT_CANCELED, intent);
                    MaoytQueryActivity.this.finish();
                } else {
                    Toast.makeText(MaoytQueryActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
