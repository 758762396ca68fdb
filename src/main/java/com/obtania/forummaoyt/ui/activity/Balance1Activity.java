/*
 * Shows a monthly ledger with two tabs: text1 loads one kind of entry (strflag jinbi) from one
 * server, and text2 loads another (strflag jifen) from a second server, each for a given year and
 * month. Both tabs share one list adapter, and each loader builds a fresh list and swaps it in
 * with setdata. The loaders also record the earliest month each server reports. The month picker
 * behind time builds its choices from that start date, newest first. Confirming a picked month
 * reloads whichever tab strflag names and relabels the month header.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance1Activity extends ParentActivity {

@Bind(R.id.back)
            ImageView back;
@Bind(R.id.text1)
            TextView text1;
    @Bind(R.id.text2)
            TextView text2;
@Bind(R.id.line1)
            View line1;
    @Bind(R.id.line2)
            View line2;
@Bind(R.id.myteamlistview)
            ListView myteamlistview;
    @Bind(R.id.time)
            LinearLayout time;
    @Bind(R.id.yue)
    TextView textyue;

    /**
     * The single adapter for both tabs; it shows whichever list was most recently handed to
     * setdata.
     */
    Myadapter myadapter;
    /**
     * Earliest month offered in the picker for each tab. It stays null until a reply sets it, and
     * the picker does nothing while both are null.
     */
    Date begdatejingbi;
    /**
     * Reused by the picker as the end month for both tabs; it is set to the current moment each
     * time the picker opens.
     */
    Date enddatejingbi;
    Date begdatejifen;
    Date enddatejifen;
    /**
     * Picked year (e.g. 2023) and 1-based month (1 to 12) in the form the loaders send them; set
     * on a row tap and used only when the check button is pressed.
     */
    int  selectyue;
    int selectnian;
    /**
     * Last tapped picker row. It is kept between dialog openings, so confirming without a tap
     * reuses the previous pick; while it is null, confirming only closes the dialog.
     */
    Date  dateselect;

    /**
     * Each successful load replaces these with a new list, so the adapter must be handed the new
     * reference through setdata.
     */
    ArrayList<Myitem> jingbilist;
    ArrayList<Myitem> jifenlist;
    int page;
    int totalpage;
    /**
     * Only the values jinbi and jifen are used; for any other value the check handler reloads
     * nothing.
     */
    String strflag;//标记当前是积分还是金币
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance1);
        ButterKnife.bind(this);
        addlisner();
        initdata();
    }

    private void addlisner() {
        // Set before initdata runs, so the picker reloads the first tab unless text2 is clicked.
        strflag="jinbi";
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tab highlights itself at once, whereas the text2 handler leaves the colours
                // to getjifenlist, which switches them only on a successful reply.
                text1.setTextColor(getResources().getColor(R.color.titlegreen));
                text2.setTextColor(getResources().getColor(R.color.black));
                line1.setBackgroundResource(R.color.titlegreen);
                line2.setBackgroundResource(R.color.gray);
                textyue.setText("本月");
                 strflag="jinbi";

                Calendar calendar = Calendar.getInstance();
                int currentnian = calendar.get(Calendar.YEAR);//年
                // Calendar.MONTH counts from 0, so adding 1 sends 1 to 12: in March it reads 2 and
                // the request asks for month 3.
                int currentyue = calendar.get(Calendar.MONTH);
                getjingbilist(currentnian,currentyue+1);


            }
        });
        text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strflag="jifen";
                textyue.setText("本月");
                Calendar calendar = Calendar.getInstance();
                int currentnian = calendar.get(Calendar.YEAR);//年
                int currentyue = calendar.get(Calendar.MONTH);
                getjifenlist(currentnian,currentyue+1);
            }
        });
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final  AlertDialog alertDialog;

                Calendar c = Calendar.getInstance();
                int currentnian = c.get(Calendar.YEAR);//年
                int currentyue = c.get(Calendar.MONTH);//, 是从0开始记得
                // The dialog opens only after at least one loader has set a start month; before
                // that, a tap on time does nothing.
                if(begdatejingbi!=null||begdatejifen!=null){
                    // d2 keeps the current day and time and sets only the year and month to their
                    // present values, so the end is effectively now.
                    Calendar d2 = Calendar.getInstance();
                    d2.set(Calendar.YEAR, currentnian);
                    d2.set(Calendar.MONTH, currentyue);
                     enddatejingbi = d2.getTime();
                    // 按当前标签取起始月份，缺失时取另一个
                    Date begin = "jifen".equals(strflag) ? begdatejifen : begdatejingbi;
                    // Falls back to the other tab's start month, so begin is non-null here, as
                    // findDates requires.
                    if (begin == null) begin = begdatejingbi != null ? begdatejingbi : begdatejifen;
                    final ArrayList<Date> final_date_list = findDates(begin, enddatejingbi);
                    // findDates ends with the first date not before now, and that date is dropped.
                    // Trace: a reply at 10:00 on 15 March 2024 set begin to January 2024, and the
                    // tap comes at 10:05. The list grows 15 Jan, 15 Feb, 15 Mar 10:00 (still
                    // before 10:05) and 15 Apr, then loses April. After reversal it reads March,
                    // February, January.
                    final_date_list.remove(final_date_list.size() - 1);
                    Collections.reverse(final_date_list);
                    alertDialog = new AlertDialog.Builder(Balance1Activity.this).create();
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.dialoglayout);
                    ListView listView=(ListView) window.findViewById(R.id.listview);
                    listView.setAdapter(new MyAdapter2(final_date_list,Balance1Activity.this));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A tap only records the choice; nothing loads until check is pressed.
                            // Date.getYear counts from 1900 and getMonth from 0, so March 2023
                            // yields 2023 and 3.
                            dateselect= final_date_list.get(position);
                            selectnian=dateselect.getYear()+1900;
                            selectyue=dateselect.getMonth()+1;
                        }
                    });
                    TextView quit = (TextView) window.findViewById(R.id.quit);
                    quit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    TextView check = (TextView) window.findViewById(R.id.check);
                    check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dateselect == null) {
                                alertDialog.dismiss();
                                return;
                            }
                            if("jinbi".equals(strflag)){
                                getjingbilist(selectnian, selectyue);
                            }else if("jifen".equals(strflag)){
                                getjifenlist(selectnian, selectyue);
                            }
                            Date d = new Date();
                            // row is 0 when the pick falls in today's year and month, which gives
                            // the label 本月. Otherwise the label is built from the date, e.g.
                            // 2023年3月 with no zero padding. The label changes right away, before
                            // the reload replies.
                            int row=(d.getYear()==dateselect.getYear()&&d.getMonth()==dateselect.getMonth())?0:1;
                            if(row==0){
                                textyue.setText("本月");
                            }else {
                                textyue.setText((dateselect.getYear()+1900)+"年"+(dateselect.getMonth()+1)+"月");
                            }
                            alertDialog.dismiss();
                        }
                    });
                }

            }
        });

    }

    /**
     * Returns dBegin followed by each one-month step from it, stopping at the first step not
     * before dEnd, so the last element is on or after dEnd. If dBegin is already on or after dEnd,
     * the list holds only dBegin. Calendar.add shortens the day where a month has fewer days, and
     * later steps continue from that shortened day. Neither argument may be null.
     */
    public static ArrayList<Date> findDates(Date dBegin, Date dEnd) {
        ArrayList<Date> lDate = new ArrayList<Date>();
        lDate.add(dBegin);
        Calendar calBegin = Calendar.getInstance();
// 使用给定的 Date 设置此 Calendar 的时间
        calBegin.setTime(dBegin);
        Calendar calEnd = Calendar.getInstance();
// 使用给定的 Date 设置此 Calendar 的时间
        calEnd.setTime(dEnd);
// 测试此日期是否在指定日期之后
        while (calEnd.after(calBegin)) {
// 根据日历的规则，为给定的日历字段添加或减去指定的时间量
            calBegin.add(Calendar.MONTH, 1);
            lDate.add(calBegin.getTime());
        }
        return lDate;
    }

    private void initdata() {


        jingbilist=new ArrayList<>();
        jifenlist=new ArrayList<>();
        // The adapter starts on the empty first-tab list, so the screen shows no rows until a
        // loader replies.
        myadapter=new Myadapter(jingbilist,getLayoutInflater());
        myteamlistview.setAdapter(myadapter);
        Calendar calendar = Calendar.getInstance();
        int currentyear = calendar.get(Calendar.YEAR);
        int currentmonth = calendar.get(Calendar.MONTH);

        Intent intent = getIntent();
        String tag = intent.getStringExtra("tag");
        // An intent tag of jifen opens on the second tab by running the same path as a tap on
        // text2; any other value, or none, loads the first tab for the current month.
        if("jifen".equals(tag)){
            text2.performClick();

        }else {
            getjingbilist(currentyear, currentmonth + 1);
        }



    }

    public void getjingbilist(int year, int month) {
        // The query carries the requested year and month, plus the EC_AUTH3 value and the ec_uid
        // of the User object cached under USER.
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.bbs.portal.example/index.php?r=userInfo/ScoinList&year=" + year + "&month=" + month + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // This server signals success with result 1, while the other loader expects 0;
                    // any other reply leaves the list and the start month unchanged and shows no
                    // message.
                    if(jsonObject.has("result")&&jsonObject.getInt("result")==1){
                        if(jsonObject.has("data")){
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            boolean contains = jsonObject1.has("year");
                            // Only the presence of year matters: its value is not read, and the
                            // start month is always January 2008 with the current day and time.
                            if(contains){
                                Calendar m2 = Calendar.getInstance();
                                m2.set(Calendar.YEAR, 2008);
                                m2.set(Calendar.MONTH,0);
                                 begdatejingbi = m2.getTime();

                            }
                            boolean hasList = jsonObject1.has("list");
                            // Without a list key the adapter keeps showing whatever it held
                            // before. A field missing from an entry leaves that item's field null.
                            if(hasList){
                                JSONArray jsonArray = jsonObject1.getJSONArray("list");
                                jingbilist=new ArrayList<>();
                                for(int i=0;i<jsonArray.length();i++){
                                    Myitem item=new Myitem();
                                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                    if(jsonObject2.has("reason")){
                                        String reason = jsonObject2.getString("reason");
                                        item.setMesgge(reason);
                                    }
                                    if(jsonObject2.has("create_time")){
                                        String time = jsonObject2.getString("create_time");
                                        item.setTime(time);
                                    }
                                    if(jsonObject2.has("score_change")){
                                        String point = jsonObject2.getString("score_change");
                                        item.setPoint(point);
                                    }

                                    jingbilist.add(item);
                                }
                                // Points the shared adapter at the new list and redraws it; this
                                // loader never changes the tab colours or strflag.
                                myadapter.setdata(jingbilist);
                                myadapter.notifyDataSetChanged();
                            }


                        }

                    }
                 } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Balance1Activity.this, "网络有点问题~", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    public void getjifenlist(int yearf, int monthf) {
        // A second ledger from a different host, authorised by the token cached under
        // ParentActivity.USERTOKEN.
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://mao.portal.example/index.php?r=app/pointslist&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN) + "&year="+yearf+"&month=" + monthf, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result=jsonObject.getInt("result");
                    // Success here is result 0, and only then are the second tab's colours
                    // applied, so a tap on text2 that fails leaves the first tab highlighted.
                    if(result==0){
                        // data is fetched as a string and parsed again, which accepts data sent
                        // either as a nested object or as JSON text.
                        JSONObject jsonObject1 = new JSONObject(jsonObject.getString("data"));
                        text2.setTextColor(getResources().getColor(R.color.titlegreen));
                        text1.setTextColor(getResources().getColor(R.color.black));
                        line2.setBackgroundResource(R.color.titlegreen);
                        line1.setBackgroundResource(R.color.gray);
                        strflag="jifen";


                        // These defaults give January 2016 as the start month when the server
                        // omits firstyear or firstmonth.
                        int firstyear=2016;
                       if(jsonObject1.has("firstyear")){
                            String str = jsonObject1.getString("firstyear");
                            firstyear=Integer.valueOf(str);
                       }
                        int firstmonth=1;
                        if(jsonObject1.has("firstmonth")){
                            String str1 = jsonObject1.getString("firstmonth");
                            firstmonth=Integer.valueOf(str1);
                        }
                        JSONArray jsonArray = jsonObject1.getJSONArray("pointslist");

                        Calendar m2 = Calendar.getInstance();
                        m2.set(Calendar.YEAR, firstyear);
                        // The server month is 1-based and Calendar's is 0-based: a firstmonth of 3
                        // becomes MONTH 2, which is March.
                        m2.set(Calendar.MONTH,firstmonth-1);
                        begdatejifen = m2.getTime();
                        jifenlist=new ArrayList<>();
                        // An empty pointslist still switches the adapter to an empty list,
                        // clearing any rows left from the other tab.
                        if(jsonArray==null||jsonArray.length()==0){
                            myadapter.setdata(jifenlist);
                            myadapter.notifyDataSetChanged();

                            return;
                        }

                        for (int i=0;i<jsonArray.length();i++){
                            Myitem item=new Myitem();
                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            // Each entry must have message, points and addtime. A missing one
                            // throws, the catch only logs it, and the adapter keeps its earlier
                            // rows.
                            String str=jsonObject2.getString("message");
                            String points=jsonObject2.getString("points");
                            String addtime=jsonObject2.getString("addtime");
                            item.setMesgge(str);
                            item.setPoint(points);
                            item.setTime(addtime);
                            jifenlist.add(item);

                        }
                        myadapter.setdata(jifenlist);
                        myadapter.notifyDataSetChanged();
                        return;
                    }else {
                        // A non-zero result shows the server's message when that message is
                        // non-empty; otherwise nothing is shown.
                        if(jsonObject.has("message")&&!TextUtils.isEmpty(jsonObject.getString("message"))){
                            Toast.makeText(Balance1Activity.this,jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Balance1Activity.this, "网络有点问题", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Feeds the month picker. Each row shows the year plus a zero-padded month, so March 2023
     * renders as 2023年03月.
     */
    class MyAdapter2 extends BaseAdapter {

        TextView textView;
        Context context;
        ArrayList<Date> list;

        public MyAdapter2(ArrayList<Date> list, Context context) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder myHolder = null;
            // Reuses the recycled row and its holder when the list passes one in, so inflation and
            // view lookups happen only for new rows.
            if (convertView == null) {
                myHolder = new MyHolder();
                convertView=View.inflate(context,R.layout.alertdialogitem,null);
                myHolder.textView=(TextView)convertView.findViewById(R.id.text) ;
                convertView.setTag(myHolder);

            }else {
                myHolder=(MyHolder)convertView.getTag();
            }
            Date date = list.get(position);
            String  year =  date.getYear()+1900+"年";
            int month = date.getMonth() + 1;
            String m="";
            if(month<10){
                 m="0"+month+"月";
           }else {
                 m=month+"月";
            }
            String strdate=year+m;
            myHolder.textView.setText(strdate);
            return convertView;
        }
        class MyHolder{
            TextView textView;
        }
    }

    /**
     * Renders ledger rows for either tab. setdata only swaps the list reference, so every caller
     * follows it with notifyDataSetChanged.
     */
    class Myadapter extends BaseAdapter{
        ArrayList<Myitem> list;
        LayoutInflater inflater;
        public Myadapter(ArrayList list,LayoutInflater inflater ) {
            this.list=list;
            this.inflater=inflater;
        }
        public void setdata(ArrayList<Myitem> list){
            this.list=list;

        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder=null;
            if(convertView==null){
                viewHolder=new ViewHolder();
                convertView=inflater.inflate(R.layout.billitem,null);
                viewHolder.mesgge=(TextView)convertView.findViewById(R.id.message);
                viewHolder.time=(TextView)convertView.findViewById(R.id.time);
                viewHolder.point=(TextView)convertView.findViewById(R.id.point);
                convertView.setTag(viewHolder);
                }else {
                viewHolder=(ViewHolder) convertView.getTag();
            }
            String msg = list.get(position).getMesgge();
            // Covers both a field that was never set and the literal text null, which org.json's
            // getString returns for a JSON null value.
            if(msg == null || msg.equals("null")){
                viewHolder.mesgge.setText("");
            }else {
                viewHolder.mesgge.setText(list.get(position).getMesgge());
            }

            viewHolder.time.setText(list.get(position).getTime());
            viewHolder.point.setText(list.get(position).getPoint());
            return convertView;
        }
        class ViewHolder{
            TextView mesgge;
            TextView time;
            TextView point;
        }

    }
    /**
     * A plain holder for one ledger row's message, time and point, all kept as the raw strings
     * from the server.
     */
    class Myitem{


        String mesgge,time,point;

        public String getMesgge() {
            return mesgge;
        }

        public void setMesgge(String mesgge) {
            this.mesgge = mesgge;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getPoint() {
            return point;
        }

        public void setPoint(String point) {
            this.point = point;
        }
    }
}
