/*
 * Shows the message centre's category list, which comes from the intent under "typelist", with one
 * icon and name per row. No request is made, so the adapter is attached directly in initView.
 * Tapping a row opens NoticeListActivity with the chosen category and the whole list. That screen
 * uses the category for its title and query, and the list for naming each notice.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeTypeModel;

import java.util.ArrayList;

/**
 * 消息中心 消息类别
 */
public class NoticeTypeActivity extends ParentActivity implements AdapterView.OnItemClickListener {

    /**
     * May be null if the extra is absent. The adapter then shows no rows.
     */
    private ArrayList<NoticeTypeModel> typeList;

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the notice list layout: its title bar, back button and list view ids serve this
        // screen as well.
        setContentView(R.layout.activity_noticelist_layout);

        typeList = (ArrayList<NoticeTypeModel>) getIntent().getExtras().getSerializable("typelist");

        initView();
    }

    private void initView() {

        ((TextView) (findViewById(R.id.title_center_tv))).setText("消息中心");

        mListView = (ListView) findViewById(R.id.noticelist_listview);
        mListView.setOnItemClickListener(this);

        // The data is already in memory, so the adapter can be set immediately.
        mListView.setAdapter(new MyAdapter());

        findViewById(R.id.title_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(NoticeTypeActivity.this, NoticeListActivity.class);
        // A row can only be clicked if getCount returned a positive size, so typeList is non-null
        // here.
        intent.putExtra("type", typeList.get(position));
        // The whole list is passed on so the next screen can map each notice's type back to a
        // category name.
        intent.putExtra("typelist", typeList);
        startActivity(intent);
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (typeList == null) {
                return 0;
            }
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(NoticeTypeActivity.this).inflate(R.layout.noticetypelist_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.noticetypelist_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.noticetypelist_item_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NoticeTypeModel item = typeList.get(position);
            holder.name.setText(item.getName());
            int type = item.getType();
            // The icon is chosen by type: 0, 1 and 2 get their own drawables, and any other type
            // falls back to type 0's icon. For example, type 5 shows the same icon as type 0.
            switch (type) {
                case 0:
                    holder.icon.setImageResource(R.drawable.type_0);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.type_1);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.type_2);
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.type_0);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Holds a row's icon and name views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
