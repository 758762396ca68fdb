/*
 * Dialog-style screen that lets the user toggle tags from a cached tag list and returns the chosen
 * tag ids. The ids arrive in the "selectedId" extra as a comma-terminated string. Each list click
 * adds or removes one id in selectedTagIds, and dialogAdapter redraws every row from that string
 * through isTagSelected. Submit returns the string with result code 2, and cancel returns result
 * code 1 with no data.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TagModel;

import java.util.List;

public class SetTagActivity extends ParentActivity implements AdapterView.OnItemClickListener {
    /**
     * Read from LocalApplication.cache under "tagList". When it is null, getCount returns 0 and
     * the list shows nothing.
     */
    private List<TagModel> allTagList;
    /**
     * Each id is followed by a comma, as in "3,7,". Both the add and the remove step keep this
     * format.
     */
    private String selectedTagIds = "";
    private ListView tagListview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_tag);
        // Touches outside the dialog window do not close it.
        setFinishOnTouchOutside(false);
        allTagList = (List<TagModel>) LocalApplication.cache.getAsObject("tagList");
        TextView title = (TextView) findViewById(R.id.allot_title);
        title.setText("设置标签");
        selectedTagIds = getIntent().getStringExtra("selectedId");
        dialogAdapter tag = new dialogAdapter();
        tagListview = (ListView) findViewById(R.id.allotstaffeslistview);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagListview.setLayoutParams(params);
        tagListview.setOnItemClickListener(this);
        tagListview.setAdapter(tag);
        Button submitbutton = (Button) findViewById(R.id.submitbutton);
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("selectedId", selectedTagIds);
                // Result code 2 carries the updated id string under the same "selectedId" key.
                setResult(2, intent);
                finish();
            }
        });
        Button canclebutton = (Button) findViewById(R.id.canclebutton);
        canclebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1 without an intent, so the caller gets no data.
                setResult(1);
                finish();
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TagModel tag = allTagList.get(position);
        if (isTagSelected(tag)) {
            // A comma is prefixed so the first id matches like any other. With "3,7," and tag 3:
            // ",3,7," becomes ",7," and substring(1) gives "7,".
            selectedTagIds = ("," + selectedTagIds).replace("," + tag.getTagId() + ",", ",").substring(1);
        } else {
            // The trailing comma keeps the format, for example "7," becomes "7,3,".
            selectedTagIds = selectedTagIds + tag.getTagId() + ",";
        }
        ((BaseAdapter) tagListview.getAdapter()).notifyDataSetChanged();
    }

    private boolean isTagSelected(TagModel tag) {
        // Wrapping the id in commas matches whole ids only. With "13," selected, tag 3 is not
        // matched, because ",13," does not contain ",3,".
        return ("," + selectedTagIds).contains("," + tag.getTagId() + ",");
    }

    class dialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (allTagList == null) {
                return 0;
            } else {
                return allTagList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return allTagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.enquiry_tag_item, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.qnquiry_tag_item_name);
                viewHolder.radiobutton = (RadioButton) convertView.findViewById(R.id.radiobutton);
                viewHolder.tagIcon = (ImageView) convertView.findViewById(R.id.select_status_status);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            TagModel tag = allTagList.get(position);
            viewHolder.name.setText(tag.getTagName());
            // Every row's look is derived from selectedTagIds, so recycled rows always show the
            // current state.
            if (isTagSelected(tag)) {
                viewHolder.name.setTextColor(getResources().getColor(R.color.mainlinecolor));
                viewHolder.radiobutton.setChecked(true);
                viewHolder.tagIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.name.setTextColor(getResources().getColor(R.color.hintcolor));
                viewHolder.radiobutton.setChecked(false);
                viewHolder.tagIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    private class ViewHolder {
        TextView name;
        RadioButton radiobutton;
        ImageView tagIcon;
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
