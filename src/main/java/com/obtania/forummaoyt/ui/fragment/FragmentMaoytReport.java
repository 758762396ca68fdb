/*
 * Shows a report screen that fetches one JSON report over Volley, caches it, and draws weekly and
 * monthly inquiry, visitor and product charts from it with ChartUtil helpers. onCreateView binds
 * the views, fills labels from cached strings, shows a loading dialog and queues the request. The
 * success callback stores the response and passes it to doJsonObject; the error callback passes
 * the last stored response instead. doJsonObject walks the nested data object section by section,
 * turns each JSON array or object into String arrays held in fields, and draws one chart per
 * section. The week arrays stay in fields so the radio group listener can redraw and relabel the
 * chart it switches to. Requests tagged "Report" are cancelled on pause and stop, and the queue is
 * stopped when the view is destroyed.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.meet.other.WebActivity;
import com.obtania.forummaoyt.util.ChartUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one chart field per report section and the String arrays parsed for them. The arrays are
 * only assigned inside doJsonObject and never cleared, so a section whose data is absent or sent
 * as the text null keeps the values from an earlier call, which are null before the first
 * successful parse.
 */
public class FragmentMaoytReport extends Fragment {

    /***********************************************************************************************************************/
/*
* 下面是图的变量
 */
    /*公共报告*/
    private LineChart WeekSpreadLineChart,WeekSpreadLineChart01;//每周图表
    /**
     * Filled from month.inquiry_month: its categories on the x axis and its series as the single
     * line.
     */
    private LineChart MonthInquiryNumberSpreadLineChart; //每月询盘数量汇报

    /**
     * Pie of month.inquiry_area; each slice is a name and value pair taken from one inner array of
     * inquiry_area_series.
     */
    private PieChart  MonthInquiryRegionSpreadLineChart;//每月询盘地区汇报

    /**
     * Pie of month.inquiry_star, with its legend restyled after drawing.
     */
    private PieChart  MonthInquiryStarChart;//每月询盘星级汇报
    /**
     * starlayout is hidden when inquiry_star_series is the text null; enquriylayoutmage and
     * visitlayoutmage are swapped between visible and gone by the radio group, in step with the
     * two weekly charts.
     */
    private LinearLayout starlayout,enquriylayoutmage,visitlayoutmage;

    /**
     * Bar chart of month.inquiry_cate, drawn with its categories and series both in reverse order.
     */
    private BarChart  MonthInquiryTypeSpreadLineChart;//每月询盘分类汇报

    /**
     * Line chart of month.buyer_month, drawn in the orange colour resources.
     */
    private LineChart MonthInquiryBuyerSpreadLineChart;//每月询盘买家汇报
    /**
     * Two-set bar chart of month.uv_month: the data of the first and of the second traffic_series
     * entry side by side per category.
     */
    private BarChart  MonthTrafficSpreadLineChart;//每月访问汇报
    /*定制报告*/
    private BarChart monthsitecontentnumchart,monthproductremarkchart,monthproductpicturechart,monthproductupdatechart;

    /**
     * Month inquiry and buyer axes; each array is filled by calling toString on every element of
     * one JSON array.
     */
    private String[] inquirymonthcategories,inquirymonthseries,buyermonthcategories,buyermonthseries;

    /**
     * Monthly visit categories and the data of the first and second traffic_series entries, with
     * square brackets stripped from each element.
     */
    private String[] trafficercategories,hometrafficerseries,abroadtrafficerseries;

    /**
     * x and y arrays for the four product bar charts, one pair per month section: product_add,
     * product_remark, product_picture and product_update, in that order.
     */
    private String[] xsitecontentnumcategories,ysitecontentnumseries,xsitedetaillevelcategories,ysitedetaillevelseries,xsitephotonumcategories,ysitephotonumseries,xsitecontentupdatecategories,ysitecontentupdateseries;

    /**
     * xname and yper hold the area pie's slice names and values and, being fields, survive between
     * calls, unlike the star pie's local arrays; the two cate arrays hold inquiry_cate in reverse
     * order.
     */
    private String[] xname,yper,inquirycatecategoriesstr,inquirycateseriesstr;//比例

    /**
     * Weekly visit keys in month-day form and their values, in the order left by the sort in
     * doJsonObject. They are kept so the radio listener can redraw WeekSpreadLineChart01 and its
     * range labels.
     */
    private String[] traffickey,trafficvalue;

    /**
     * Weekly inquiry counterpart of traffickey and trafficvalue, drawn by showInquiryWeek and
     * tested for null by the radio listener before drawing.
     */
    private String[] inquriykey,inquiryvalue;
/*
* 上面是图的变量
 */

    /***********************************************************************************************************************/
    private static String URL = "URL";

    /**
     * Dataset labels for the weekly inquiry line and the weekly visit line.
     */
    private static String INQUIRY="每周询盘量";

    private static String VISIT="每周访问量";

    /**
     * Created anew in each onCreateView and stopped in onDestroyView; doJsonObject also hands it
     * to the logo ImageLoader.
     */
    private RequestQueue requestQueue;

    /**
     * Loading dialog shown while the report request runs; both request callbacks close it if it is
     * still showing.
     */
    Dialog pd;

    /**
     * Filled with sentences built from the last product_add entry and from the product_update
     * month range.
     */
    private TextView sitecontentinstruction,productupdateinstruction;

    /**
     * The plain start and end labels show the visit week, the enquriy ones the inquiry week; each
     * pair is split from the first or last month-day key.
     */
    private TextView startday,startdayenquriy;
    private TextView startmonth,startmonthenquriy;
    /**
     * First and last month of the inquiry_month categories with hyphens shown as dots, or 初期报告 on
     * both when there are fewer than two categories.
     */
    private TextView startyearmonth08;

    private TextView endday,enddayenquriy;
    private TextView endmonth,endmonthenquriy;
    private TextView endyearmonth08;


    /**
     * Shows the logo from the URL cached under LOGOURL; its URL is set again at the start of every
     * doJsonObject call.
     */
    NetworkImageView  networkImageView;

    /**
     * Tabs of chartradiogroup; the listener compares the checked id against their ids.
     */
    private RadioButton radioenquiry,radiovisit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment machinery attaches the returned view to container
        // rather than inflate doing it here.
        View fragmentview = inflater.inflate(R.layout.fragment_report, container, false);

        sitecontentinstruction=(TextView)fragmentview.findViewById(R.id.sitecontentinstruction);

        productupdateinstruction=(TextView)fragmentview.findViewById(R.id.productupdateinstruction);

        starlayout=(LinearLayout)fragmentview.findViewById(R.id.starlayout);

        networkImageView=(NetworkImageView)fragmentview.findViewById(R.id.NetworkImageView);

        TextView companydomaintextview=(TextView)fragmentview.findViewById(R.id.companydomain);
        // The domain label comes straight from the cache and is not updated from the report
        // response.
        companydomaintextview.setText(LocalApplication.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN));
        /*归档报告的控件*/
        WeekSpreadLineChart = (LineChart) fragmentview.findViewById(R.id.week_spread_line_chart);
        WeekSpreadLineChart01=(LineChart) fragmentview.findViewById(R.id.week_spread_line_chart01);

        MonthInquiryNumberSpreadLineChart = (LineChart) fragmentview.findViewById(R.id.month_inquiry_number_spread_line_chart);

        MonthInquiryRegionSpreadLineChart = (PieChart) fragmentview.findViewById(R.id.month_inquiry_region_spread_line_chart);

        MonthInquiryStarChart= (PieChart) fragmentview.findViewById(R.id.month_inquiry_star_chart);

        MonthInquiryTypeSpreadLineChart = (BarChart) fragmentview.findViewById(R.id.month_inquiry_type_spread_line_chart);

        MonthInquiryBuyerSpreadLineChart = (LineChart) fragmentview.findViewById(R.id.month_inquiry_buyer_spread_line_chart);

        MonthTrafficSpreadLineChart = (BarChart) fragmentview.findViewById(R.id.month_traffic_spread_line_chart);

        monthsitecontentnumchart = (BarChart) fragmentview.findViewById(R.id.month_sitecontentnum_chart);

        monthproductremarkchart = (BarChart) fragmentview.findViewById(R.id.month_product_remark_chart);

        monthproductpicturechart = (BarChart) fragmentview.findViewById(R.id.month_product_picture_chart);

        monthproductupdatechart = (BarChart) fragmentview.findViewById(R.id.month_product_update_chart);

        visitlayoutmage=(LinearLayout) fragmentview.findViewById(R.id.visitlayoutmage);

        enquriylayoutmage=(LinearLayout) fragmentview.findViewById(R.id.enquriylayoutmage);

        // These views are only filled here, from the cache and the current year, so they need no
        // field.
        TextView yesterdaytextView = (TextView)fragmentview.findViewById(R.id.yesterdaytraffic);//每天访问量

        TextView weekTextView = (TextView)fragmentview.findViewById(R.id.enquiryweek);//每周询盘

        TextView startyears2015TextView = (TextView)fragmentview.findViewById(R.id.startyear);
        TextView startyearenquriy2015TextView = (TextView)fragmentview.findViewById(R.id.startyearenquriy);

        startmonth=(TextView)fragmentview.findViewById(R.id.startmonth);
        startmonthenquriy=(TextView)fragmentview.findViewById(R.id.startmonthenquriy);
        startday=(TextView)fragmentview.findViewById(R.id.startday);
        startdayenquriy=(TextView)fragmentview.findViewById(R.id.startdayenquriy);

        TextView endyear2015TextView = (TextView)fragmentview.findViewById(R.id.endyear);
        TextView endyearenquriy2015TextView = (TextView)fragmentview.findViewById(R.id.endyearenquriy);

        endmonth=(TextView)fragmentview.findViewById(R.id.endmonth);
        endmonthenquriy=(TextView)fragmentview.findViewById(R.id.endmonthenquriy);
        endday=(TextView)fragmentview.findViewById(R.id.endday);
        enddayenquriy=(TextView)fragmentview.findViewById(R.id.enddayenquriy);


        // All four year labels show the device's current calendar year; the report data never
        // changes them, even when the week keys run across the year end.
        startyears2015TextView.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        startyearenquriy2015TextView.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        endyear2015TextView.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        endyearenquriy2015TextView.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        // Each cached weekly figure is shown only when present; otherwise the layout's own text
        // stays.
        if (LocalApplication.cache.getAsString(StringUtil.CACHEWEEKTRAFFIC)!=null){
            yesterdaytextView.setText(LocalApplication.cache.getAsString(StringUtil.CACHEWEEKTRAFFIC));
        }

        if (LocalApplication.cache.getAsString(StringUtil.CACHEWEEK)!=null){
            weekTextView.setText(LocalApplication.cache.getAsString(StringUtil.CACHEWEEK));
        }

        startyearmonth08=(TextView)fragmentview.findViewById(R.id.start08);
        endyearmonth08=(TextView)fragmentview.findViewById(R.id.end08);

        LinearLayout  logolinearlayout=(LinearLayout)fragmentview.findViewById(R.id.LogoLinearLayout);
        // Tapping the logo opens WebActivity with the cached mobile URL under the key held in URL,
        // and the cached company domain under a key equal to StringUtil.CACHECOMPANYDOMAIN.
        logolinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentwebtoself = new Intent(getActivity() , WebActivity.class);
                String urlweb=LocalApplication.cache.getAsString(StringUtil.CACHEMOBILEURL);

                intentwebtoself.putExtra(URL,urlweb);

                intentwebtoself.putExtra(StringUtil.CACHECOMPANYDOMAIN,LocalApplication.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN));
                startActivity(intentwebtoself);

            }
        });
        /*載入網络*/
        pd = ParentActivity.createLoadingDialog(getActivity(), "");
        // A touch outside closes the dialog, which is why the callbacks test isShowing before
        // dismissing.
        pd.setCanceledOnTouchOutside(true);
        pd.show();
        // A fresh queue for each created view; onDestroyView stops it, and the requests tagged
        // "Report" in it are cancelled on pause and stop.
        requestQueue= Volley.newRequestQueue(getActivity());

        // The cached user token is added to REPORTURL as a token parameter joined with an
        // ampersand.
        MyJsonObjectRequest reportrequest = new MyJsonObjectRequest(StringUtil.REPORTURL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null,
                new Response.Listener<JSONObject>()  {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The user may already have closed the dialog by touching outside it.
                        if (pd.isShowing()==true){

                            pd.dismiss();

                        }

                       // Stored before parsing so that a later failed request can still draw this
                       // response.
                       LocalApplication.cache.put(StringUtil.CACHEREPORTOBJECT,response);

                        doJsonObject(response);



                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is only printed; the charts are then drawn from the cached report
                // below.
                error.printStackTrace();

                if (pd.isShowing()==true){

                    pd.dismiss();

                }



                // A centred long toast shows the WEBWARN00 string before the fallback draw.
                Toast usertoast = Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
                usertoast.setGravity(Gravity.CENTER, 0, 0);
                usertoast.show();


                // Falls back to the last response stored by the success path, so the screen shows
                // the previous report instead of empty charts.
                JSONObject cachereportobject= LocalApplication.cache.getAsJSONObject(StringUtil.CACHEREPORTOBJECT);
                doJsonObject(cachereportobject);

            }

        });

        requestQueue.add(reportrequest);

        // Setting the tag after add still works, because Volley's cancelAll reads each pending
        // request's tag at the moment it runs; onStop and onPause pass the same string literal,
        // which the JVM interns, so Volley's identity comparison of tags matches.
        reportrequest.setTag("Report");


        LinearLayout tellinery=(LinearLayout)fragmentview.findViewById(R.id.unifycustomtel);
        tellinery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the StringUtil.TEL number filled in; it
                // does not place the call.
                Intent telintent = new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtil.TEL));
                telintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(telintent);
            }
        });
        /*归档报告的控件*/

        RadioGroup chartradiogroup=(RadioGroup)fragmentview.findViewById(R.id.chartradiogroup);
        radioenquiry=(RadioButton) fragmentview.findViewById(R.id.radioenquiry);
        radiovisit=(RadioButton) fragmentview.findViewById(R.id.radiovisit);

        // Each change restyles both buttons, so the checked one gets the main colour and green
        // border while the other turns plain, and swaps which weekly chart and caption layout is
        // visible. The listener fires only on a change, so the state before the first tap comes
        // from the layout.
        chartradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // i is the id of the newly checked button; each of the two tests below handles one
                // button being checked or not.
                if (i==radioenquiry.getId()){

                    radioenquiry.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    radioenquiry.setBackgroundResource(R.drawable.layoutbottombordergreen01);
                    WeekSpreadLineChart.setVisibility(LinearLayout.VISIBLE);
                    WeekSpreadLineChart01.setVisibility(LinearLayout.GONE);
                    visitlayoutmage.setVisibility(LinearLayout.GONE);
                    enquriylayoutmage.setVisibility(LinearLayout.VISIBLE);

                    // Both arrays stay null until doJsonObject has parsed a week inquiry object.
                    // The weekly inquiry chart is drawn here when radioenquiry becomes checked,
                    // and also when the response arrives.
                    if (inquriykey!=null&&inquiryvalue!=null){
                        showInquiryWeek();
                    }
                }else {
                    radioenquiry.setTextColor(getResources().getColor(R.color.textblack));
                    radioenquiry.setBackgroundResource(R.drawable.layoutbottomborder);
                }
                if (i==radiovisit.getId()){

                    radiovisit.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    radiovisit.setBackgroundResource(R.drawable.layoutbottombordergreen01);
                    WeekSpreadLineChart.setVisibility(LinearLayout.GONE);
                    WeekSpreadLineChart01.setVisibility(LinearLayout.VISIBLE);
                    visitlayoutmage.setVisibility(LinearLayout.VISIBLE);
                    enquriylayoutmage.setVisibility(LinearLayout.GONE);


                    // Redraws the visit chart from the fields on every switch; before the week
                    // traffic object has been parsed both arrays are null and the chart is left as
                    // it is.
                    if (traffickey!=null&&trafficvalue!=null){

                        LineData mLineData01 =ChartUtil.getLineDataForStringX(traffickey,trafficvalue,VISIT,getResources().getColor(R.color.chartorangecolor),getResources().getColor(R.color.textorange),getResources().getColor(R.color.textorange),getResources().getColor(R.color.textorange));

                        ChartUtil.showLineChart(WeekSpreadLineChart01,mLineData01, -1,"");
                    }
                    // Keys are month-day, so splitting on the hyphen gives month then day; the
                    // first and last keys give the week's range, so keys 05-10 through 05-16 set
                    // start 05 and 10 and end 05 and 16.
                    if (traffickey!=null){
                        String startmonthstr=traffickey[0].split("-")[0];
                        String startdaystr=traffickey[0].split("-")[1];
                        startmonth.setText(startmonthstr);
                        startday.setText(startdaystr);
                        String endmonthstr=traffickey[traffickey.length-1].split("-")[0];
                        String enddaystr=traffickey[traffickey.length-1].split("-")[1];
                        endmonth.setText(endmonthstr);
                        endday.setText(enddaystr);
                    }

                }else {
                    radiovisit.setTextColor(getResources().getColor(R.color.textblack));
                    radiovisit.setBackgroundResource(R.drawable.layoutbottomborder);
                }

            }
        });

        return fragmentview;
    }

    //网络请求返回的数据处理完成后更新UI
    private void doJsonObject(JSONObject response){
        // Any exception thrown while parsing or drawing, such as a JSONException for a missing
        // key, an index past an array's end, or a null argument, lands in the single catch at the
        // bottom, so every section after the failing one is skipped while those already drawn stay
        // drawn.
        try {
            // The image cache never returns a bitmap and stores nothing, so ImageLoader never has
            // an in-memory hit and loads the logo through requestQueue each time.
            ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return null;
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {

                }
            });

            networkImageView.setImageUrl(LocalApplication.cache.getAsString("LOGOURL"),imageLoader);

            //  result为0表示请求成功, data为返回的数据实体
            if (response.has("result")) {
                if (response.getInt("result") == 0) {

                    if (response.has("data")) {
                        // Re-parsing the toString text accepts data either as a nested object or
                        // as a string holding JSON, since both yield the same JSON text; the same
                        // pattern is used for every nested section below.
                        JSONObject responsedata = new JSONObject(response.get("data").toString());


                        if (responsedata.has("week")) {
                            JSONObject week = new JSONObject(responsedata.get("week").toString());

                            String inquiryjsonstr = null;
                            String trafficjsonstr = null;

                            if (week.has("inquiry")) {
                                JSONObject inquiry = new JSONObject(week.get("inquiry").toString());
                                inquiryjsonstr = inquiry.toString();

                                // The object's text is cut into "key":value pieces, sorted as
                                // strings and rejoined, so the entries come out ordered by key
                                // text. For example {"05-12":3,"05-10":7} becomes
                                // {"05-10":7,"05-12":3}. Keys in month-day form therefore sort by
                                // date within one year; a week running from December into January
                                // is then rotated so its December keys come first. The first
                                // and last key are then read as the start and end of the week.
                                String str = inquiryjsonstr;

                                str = str.replace("}", "");
                                str = str.replace("{", "");
                                String[] strs = str.split(",");
                                Arrays.sort(strs);
                                sortAcrossYearEnd(strs);

                                // Rejoins the sorted pieces: each gets a leading comma, and
                                // substring(1) drops the first one before the braces go back.
                                // Pieces "05-10":7 and "05-12":3 become ,"05-10":7,"05-12":3 and
                                // then {"05-10":7,"05-12":3}.
                                int i = 0;
                                String newstrs = "";

                                for (i = 0; i < strs.length; i++) {

                                    newstrs = newstrs + "," + strs[i];
                                }
                                newstrs = "{" + newstrs.substring(1) + "}";

                                inquiryjsonstr = newstrs;
                                // Both arrays are cut from the same rejoined text, so index i of
                                // the values belongs to index i of the keys.
                                inquiryvalue = analyzeJsonToArray(inquiryjsonstr, "value");
                                inquriykey = analyzeJsonToArray(inquiryjsonstr, "key");

                                // Drawn at once even while the visit tab is selected, when the
                                // chart view may be hidden.
                                showInquiryWeek();
                            }

                            if (week.has("traffic")) {
                                JSONObject traffic = new JSONObject(week.get("traffic").toString());
                                trafficjsonstr = traffic.toString();

                                // Same strip, split, sort, year-end rotation and rejoin as the
                                // inquiry object above, applied to the visit counts.
                                String strtraffic = trafficjsonstr;

                                strtraffic = strtraffic.replace("}", "");
                                strtraffic = strtraffic.replace("{", "");
                                String[] strstraffic = strtraffic.split(",");// 字符串转数组
                                Arrays.sort(strstraffic);// 字符串排序
                                sortAcrossYearEnd(strstraffic);

                                int j = 0;
                                String newstrstraffic = "";
                                for (j = 0; j < strstraffic.length; j++) {

                                    newstrstraffic = newstrstraffic + "," + strstraffic[j];
                                }
                                newstrstraffic = "{" + newstrstraffic.substring(1) + "}";
                                trafficjsonstr = newstrstraffic;
                                trafficvalue = analyzeJsonToArray(trafficjsonstr, "value");
                                traffickey = analyzeJsonToArray(trafficjsonstr, "key");

                                // The weekly visit chart is drawn as soon as the data is parsed.
                                // The weekly inquiry chart is drawn the same way above.
                                LineData trafficmLineData = ChartUtil.getLineDataForStringX(traffickey, trafficvalue, VISIT, getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));

                                ChartUtil.showLineChart(WeekSpreadLineChart01, trafficmLineData, -1, "");
                                // Sets the visit range labels the same way the radio listener does
                                // when the visit tab is chosen.
                                if (traffickey != null) {
                                    String startmonthstr = traffickey[0].split("-")[0];
                                    String startdaystr = traffickey[0].split("-")[1];
                                    startmonth.setText(startmonthstr);
                                    startday.setText(startdaystr);
                                    String endmonthstr = traffickey[traffickey.length - 1].split("-")[0];
                                    String enddaystr = traffickey[traffickey.length - 1].split("-")[1];
                                    endmonth.setText(endmonthstr);

                                    endday.setText(enddaystr);
                                }

                            }

                        }

                        if (responsedata.has("month")) {
                            JSONObject month = new JSONObject(responsedata.get("month").toString());

                            // Each month section below is independent: it is parsed and drawn only
                            // when its key is present, and a missing one leaves its chart
                            // untouched.
                            if (month.has("inquiry_month")) {

                                JSONObject inquiry_month = new JSONObject(month.get("inquiry_month").toString());

                                if (inquiry_month.has("inquiry_num_categories")) {
                                    JSONArray inquiry_num_categories = new JSONArray(inquiry_month.get("inquiry_num_categories").toString());

                                    // Sized from the JSON array, so an empty array gives an empty
                                    // axis; if the key is absent the field keeps its earlier
                                    // value.
                                    inquirymonthcategories = new String[inquiry_num_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < inquiry_num_categories.length(); i++) {
                                        inquirymonthcategories[i] = inquiry_num_categories.get(i).toString();
                                    }
                                }

                                if (inquiry_month.has("inquiry_num_series")) {
                                    JSONArray inquiry_num_series = new JSONArray(inquiry_month.get("inquiry_num_series").toString());

                                    inquirymonthseries = new String[inquiry_num_series.length()];

                                    int i = 0;
                                    for (i = 0; i < inquiry_num_series.length(); i++) {
                                        inquirymonthseries[i] = inquiry_num_series.get(i).toString();
                                    }
                                }
                                        /*每月询盘数量*/
                                LineData mLineData = ChartUtil.getLineDataForStringX(inquirymonthcategories, inquirymonthseries, "每月询盘数量报告", getResources().getColor(R.color.chartorangered), getResources().getColor(R.color.textrad), getResources().getColor(R.color.textrad), getResources().getColor(R.color.textrad));

                                ChartUtil.showLineChart(MonthInquiryNumberSpreadLineChart, mLineData, -1, "");
                                // Sets the view's horizontal scroll offset to -5 pixels after the
                                // chart is drawn; the buyer chart below does the same.
                                MonthInquiryNumberSpreadLineChart.setScrollX(-5);

                                // With two or more categories the start label takes the second
                                // category, index 1, not the first, and the end label the last,
                                // with hyphens shown as dots. A single category or none shows 初期报告
                                // on both labels.
                                if (inquirymonthcategories.length > 1) {
                                    startyearmonth08.setText(inquirymonthcategories[1].replace("-", "."));
                                    endyearmonth08.setText(inquirymonthcategories[inquirymonthcategories.length - 1].replace("-", "."));
                                } else {
                                    startyearmonth08.setText("初期报告");
                                    endyearmonth08.setText("初期报告");
                                }


                                        /*每月询盘数量结束*/
                            }

                            if (month.has("inquiry_area")) {

                                JSONObject inquiry_area = new JSONObject(month.get("inquiry_area").toString());
                                /*每月询盘区域汇报*/

                                if (inquiry_area.has("inquiry_area_series")) {

                                    // A series sent as JSON null prints as the text null; then
                                    // xname and yper are not rebuilt, and the pie below is drawn
                                    // from whatever they held before, null on a first parse.
                                    if (!"null".equals(inquiry_area.get("inquiry_area_series").toString())) {

                                        JSONArray inquiryareaseries = new JSONArray(inquiry_area.get("inquiry_area_series").toString());
                                        String[] xy = new String[inquiryareaseries.length()];
                                        xname = new String[inquiryareaseries.length()];
                                        yper = new String[inquiryareaseries.length()];
                                        for (int i = 0; i < inquiryareaseries.length(); i++) {
                                            // getString gives the inner array's text, such as
                                            // ["X",30]; stripping the brackets gives "X",30, whose
                                            // first piece without quotes is the name X and whose
                                            // second piece is the value 30.
                                            xy[i] = inquiryareaseries.getString(i).replace("[", "").replace("]", "");
                                            xname[i] = (xy[i].split(","))[0].replace("\"", "").replace("\"", "");
                                            yper[i] = (xy[i].split(","))[1];
                                        }
                                    }
                                }
                                        /*每月询盘区域汇报*/
                                PieData mPieData = ChartUtil.getPieData(xname, yper);
                                ChartUtil.showPieChart(MonthInquiryRegionSpreadLineChart, mPieData, "");

                            }

                            if (month.has("buyer_month")) {

                                JSONObject buyer_month = new JSONObject(month.get("buyer_month").toString());
                                if (buyer_month.has("inquiry_buyer_categories")) {

                                    JSONArray inquiry_buyer_categories = new JSONArray(buyer_month.get("inquiry_buyer_categories").toString());
                                    buyermonthcategories = new String[inquiry_buyer_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < inquiry_buyer_categories.length(); i++) {
                                        buyermonthcategories[i] = inquiry_buyer_categories.get(i).toString();
                                    }
                                }

                                if (buyer_month.has("inquiry_buyer_series")) {

                                    JSONArray inquiry_buyer_series = new JSONArray(buyer_month.get("inquiry_buyer_series").toString());
                                    buyermonthseries = new String[inquiry_buyer_series.length()];

                                    int i = 0;
                                    for (i = 0; i < inquiry_buyer_series.length(); i++) {
                                        buyermonthseries[i] = inquiry_buyer_series.get(i).toString();
                                    }
                                }
                                        /*每月询盘买家汇报*/
                                LineData buyermLineData = ChartUtil.getLineDataForStringX(buyermonthcategories, buyermonthseries, "本月询盘买家报告", getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));

                                // Drawn from the buyer arrays as they stand, including earlier
                                // values when one of the two keys is missing.
                                ChartUtil.showLineChart(MonthInquiryBuyerSpreadLineChart, buyermLineData, -1, "");
                                MonthInquiryBuyerSpreadLineChart.setScrollX(-5);
                                        /*每月询盘买家汇报*/
                            }

                            if (month.has("uv_month")) {

                                JSONObject uv_month = new JSONObject(month.get("uv_month").toString());
                                if (uv_month.has("traffic_categories")) {

                                    JSONArray traffic_categories = new JSONArray(uv_month.get("traffic_categories").toString());
                                    trafficercategories = new String[traffic_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < traffic_categories.length(); i++) {
                                        trafficercategories[i] = traffic_categories.get(i).toString();
                                    }
                                }
                                if (uv_month.has("traffic_series")) {

                                    JSONArray traffic_series = new JSONArray(uv_month.get("traffic_series").toString());

                                    // traffic_series must hold at least two objects; get(0) and
                                    // get(1) throw a JSONException otherwise, which ends the parse
                                    // in the catch below.
                                    JSONObject fistseries = new JSONObject(traffic_series.get(0).toString());
                                    if (fistseries.has("data")) {
                                        JSONArray fistseriesdata = new JSONArray(fistseries.get("data").toString());
                                        hometrafficerseries = new String[fistseriesdata.length()];
                                        int i = 0;
                                        for (i = 0; i < fistseriesdata.length(); i++) {
                                            // Brackets are removed from each element's text, so an
                                            // element printed as [5] becomes 5.
                                            hometrafficerseries[i] = (fistseriesdata.get(i).toString()).replace("[", "").replace("]", "");
                                        }
                                    }
                                    JSONObject secondseries = new JSONObject(traffic_series.get(1).toString());
                                    if (secondseries.has("data")) {
                                        JSONArray secondseriesdata = new JSONArray(secondseries.get("data").toString());

                                        abroadtrafficerseries = new String[secondseriesdata.length()];

                                        int i = 0;
                                        for (i = 0; i < secondseriesdata.length(); i++) {
                                            abroadtrafficerseries[i] = (secondseriesdata.get(i).toString()).replace("[", "").replace("]", "");
                                        }
                                    }
                                }
                                        /*每月访问量汇报*/
                                BarData mBarData = ChartUtil.getBarData(trafficercategories, hometrafficerseries, abroadtrafficerseries,"全部访客","国外访客",Color.rgb(114, 188, 223), Color.rgb(166, 188, 222));

                                ChartUtil.showBarChart(MonthTrafficSpreadLineChart, mBarData,"");
                                        /*每月访问量汇报*/
                            }

                            if (month.has("inquiry_cate")) {

                                JSONObject inquiry_cate = new JSONObject(month.get("inquiry_cate").toString());

                                if (inquiry_cate.has("inquiry_cate_categories")) {

                                    JSONArray inquirycatecategories = new JSONArray(inquiry_cate.get("inquiry_cate_categories").toString());
                                    inquirycatecategoriesstr = new String[inquirycatecategories.length()];
                                    int i = 0;
                                    for (i = 0; i < inquirycatecategories.length(); i++) {
                                        // Copies in reverse: index i takes element length-1-i, so
                                        // [A, B, C] becomes [C, B, A]; the series loop below
                                        // reverses the same way, keeping each value with its
                                        // category.
                                        inquirycatecategoriesstr[i] = inquirycatecategories.get(inquirycatecategories.length() - 1 - i).toString();
                                    }

                                }

                                if (inquiry_cate.has("inquiry_cate_series")) {

                                    JSONArray inquirycateseries = new JSONArray(inquiry_cate.get("inquiry_cate_series").toString());
                                    inquirycateseriesstr = new String[inquirycateseries.length()];
                                    int i = 0;
                                    for (i = 0; i < inquirycateseries.length(); i++) {
                                        inquirycateseriesstr[i] = inquirycateseries.get(inquirycateseries.length() - 1 - i).toString();
                                    }
                                }
                                        /*每月询盘分类汇报*/
                                BarData mBarData = ChartUtil.getBarData(inquirycatecategoriesstr, inquirycateseriesstr,null,"每月询盘分类报告","",Color.rgb(116, 188, 222),0);

                                ChartUtil.showBarChart(MonthInquiryTypeSpreadLineChart, mBarData,"");
                                        /*每月询盘分类汇报*/
                            }

                            if (month.has("inquiry_star")) {

                                JSONObject inquiry_star = new JSONObject(month.get("inquiry_star").toString());
                                /*每月询盘星级汇报*/

                                if (inquiry_star.has("inquiry_star_series")) {


                                    // When the star series is the text null the whole star block
                                    // is hidden instead of drawn; since these arrays are locals,
                                    // no values from an earlier call are reused here.
                                    if (!"null".equals(inquiry_star.get("inquiry_star_series").toString())) {

                                        JSONArray inquirystarseries = new JSONArray(inquiry_star.get("inquiry_star_series").toString());

                                        String[] xy = new String[inquirystarseries.length()];
                                        String[] xstarname = new String[inquirystarseries.length()];
                                        String[] ystarper = new String[inquirystarseries.length()];
                                        for (int i = 0; i < inquirystarseries.length(); i++) {
                                            // Same bracket strip and comma split as the area
                                            // series: the first piece without quotes is the slice
                                            // name, the second its value.
                                            xy[i] = inquirystarseries.getString(i).replace("[", "").replace("]", "");
                                            xstarname[i] = (xy[i].split(","))[0].replace("\"", "").replace("\"", "");
                                            ystarper[i] = (xy[i].split(","))[1];
                                        }

                                        PieData mPieData = ChartUtil.getPieData(xstarname, ystarper);
                                        ChartUtil.showPieChart(MonthInquiryStarChart, mPieData, "");

                                        // Legend squares, black text and a position centred below
                                        // the pie are set after showPieChart, on the chart's own
                                        // legend object.
                                        Legend legend = MonthInquiryStarChart.getLegend();
                                        legend.setFormSize(10f);// 设置图例的大小
                                        legend.setTextColor(Color.BLACK);
                                        legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

                                    } else {
                                        starlayout.setVisibility(View.GONE);
                                    }
                                }
                                /*每月询盘星级汇报*/
                            }

                            // Beside its chart, this section fills sitecontentinstruction with a
                            // sentence naming the last category and its count.
                            if (month.has("product_add")) {

                                JSONObject product_add = new JSONObject(month.get("product_add").toString());

                                if (product_add.has("site_content_num_categories")) {

                                    JSONArray site_content_num_categories = new JSONArray(product_add.get("site_content_num_categories").toString());
                                    xsitecontentnumcategories = new String[site_content_num_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < site_content_num_categories.length(); i++) {
                                        xsitecontentnumcategories[i] = site_content_num_categories.get(i).toString();
                                    }

                                }

                                if (product_add.has("site_content_num_series")) {

                                    JSONArray site_content_num_series = new JSONArray(product_add.get("site_content_num_series").toString());
                                    ysitecontentnumseries = new String[site_content_num_series.length()];
                                    int i = 0;
                                    for (i = 0; i < site_content_num_series.length(); i++) {
                                        ysitecontentnumseries[i] = site_content_num_series.get(i).toString();
                                    }
                                }
                                        /*每月做图*/
                                BarData mBarData = ChartUtil.getBarData(xsitecontentnumcategories, ysitecontentnumseries,null,"有效产品","",Color.rgb(114, 188, 223),0);
                                ChartUtil.showBarChart(monthsitecontentnumchart, mBarData,"");
                                        /*每月做图*/

                                String xmonth=xsitecontentnumcategories[xsitecontentnumcategories.length-1];
                                // The sentence uses the last category and the last series value;
                                // an empty array makes the index -1 and throws, which the catch
                                // below handles by ending the parse.
                                String productCount=ysitecontentnumseries[ysitecontentnumseries.length-1];


                                String instructionstr="截至 "+xmonth+"，贸易通网站上包含"+productCount+"个有效产品（包括普通产品和卖点产品）。";

                                sitecontentinstruction.setText(instructionstr);
                            }

                            if (month.has("product_remark")) {

                                JSONObject product_remark = new JSONObject(month.get("product_remark").toString());

                                if (product_remark.has("site_detail_level_categories")) {

                                    JSONArray site_detail_level_categories = new JSONArray(product_remark.get("site_detail_level_categories").toString());
                                    xsitedetaillevelcategories = new String[site_detail_level_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < site_detail_level_categories.length(); i++) {
                                        xsitedetaillevelcategories[i] = site_detail_level_categories.get(i).toString();
                                    }

                                }
                                if (product_remark.has("site_detail_level_series")) {

                                    JSONArray site_detail_level_series = new JSONArray(product_remark.get("site_detail_level_series").toString());
                                    ysitedetaillevelseries = new String[site_detail_level_series.length()];
                                    int i = 0;
                                    for (i = 0; i < site_detail_level_series.length(); i++) {
                                        ysitedetaillevelseries[i] = site_detail_level_series.get(i).toString();
                                    }
                                }
                                        /*每月做图*/
                                BarData mBarData = ChartUtil.getBarData(xsitedetaillevelcategories, ysitedetaillevelseries,null,"","",Color.rgb(166, 188, 222),0);
                                // The left axis top is fixed at 6, set before showBarChart runs.
                                monthproductremarkchart.getAxisLeft().setAxisMaxValue(6f);

                                ChartUtil.showBarChart(monthproductremarkchart, mBarData,"");

                                // Form size 0 leaves the legend entries without coloured squares;
                                // the picture and update charts below do the same.
                                monthproductremarkchart.getLegend().setFormSize(0);

                                        /*每月做图*/
                            }
                            if (month.has("product_picture")) {

                                JSONObject product_picture = new JSONObject(month.get("product_picture").toString());

                                if (product_picture.has("site_photo_num_categories")) {

                                    JSONArray site_photo_num_categories = new JSONArray(product_picture.get("site_photo_num_categories").toString());
                                    xsitephotonumcategories = new String[site_photo_num_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < site_photo_num_categories.length(); i++) {
                                        xsitephotonumcategories[i] = site_photo_num_categories.get(i).toString();
                                    }

                                }
                                if (product_picture.has("site_photo_num_series")) {

                                    JSONArray site_photo_num_series = new JSONArray(product_picture.get("site_photo_num_series").toString());
                                    ysitephotonumseries = new String[site_photo_num_series.length()];
                                    int i = 0;
                                    for (i = 0; i < site_photo_num_series.length(); i++) {
                                        ysitephotonumseries[i] = site_photo_num_series.get(i).toString();
                                    }
                                }
                                        /*每月做图*/
                                BarData mBarData = ChartUtil.getBarData(xsitephotonumcategories, ysitephotonumseries,null,"","",Color.rgb(114, 188, 223),0);
                                ChartUtil.showBarChart(monthproductpicturechart, mBarData,"");
                                monthproductpicturechart.getLegend().setFormSize(0);
                                        /*每月做图*/
                            }

                            if (month.has("product_update")) {

                                JSONObject product_update = new JSONObject(month.get("product_update").toString());

                                if (product_update.has("site_content_update_categories")) {

                                    JSONArray site_content_update_categories = new JSONArray(product_update.get("site_content_update_categories").toString());
                                    xsitecontentupdatecategories = new String[site_content_update_categories.length()];
                                    int i = 0;
                                    for (i = 0; i < site_content_update_categories.length(); i++) {
                                        xsitecontentupdatecategories[i] = site_content_update_categories.get(i).toString();
                                    }

                                }
                                if (product_update.has("site_content_update_series")) {

                                    JSONArray site_content_update_series = new JSONArray(product_update.get("site_content_update_series").toString());
                                    ysitecontentupdateseries = new String[site_content_update_series.length()];
                                    int i = 0;
                                    for (i = 0; i < site_content_update_series.length(); i++) {
                                        ysitecontentupdateseries[i] = site_content_update_series.get(i).toString();
                                    }
                                }
                                        /*每月做图*/
                                BarData mBarData = ChartUtil.getBarData(xsitecontentupdatecategories, ysitecontentupdateseries,null,"","",Color.rgb(166, 188, 222),0);
                                ChartUtil.showBarChart(monthproductupdatechart, mBarData,"");

                                monthproductupdatechart.getLegend().setFormSize(0);

                                // The sentence depends on the category count: more than two gives
                                // a range from the second category to the last; exactly two gives
                                // the second as one month, its hyphen shown as 年 with 月 appended,
                                // so Y-M reads Y年M月; one uses the first as is. An empty array
                                // makes index 0 throw, ending the parse in the catch.
                                if (xsitecontentupdatecategories.length > 2) {
                                    // These locals shadow the startmonth and endmonth TextView
                                    // fields, so the week range labels are not touched here.
                                    String startmonth = xsitecontentupdatecategories[1];

                                    String endmonth = xsitecontentupdatecategories[xsitecontentupdatecategories.length - 1];
                                    String pdstr = "在 " + startmonth + " 至 " + endmonth + " 之间更新或新增的产品数量。";
                                    productupdateinstruction.setText(pdstr);

                                } else if (xsitecontentupdatecategories.length == 2) {
                                    String yearmonth = xsitecontentupdatecategories[1];
                                    yearmonth = yearmonth.replace("-", "年");
                                    String pdstr = "在" + yearmonth + "月期间更新或新增的产品数量。";
                                    productupdateinstruction.setText(pdstr);

                                } else {
                                    String yearmonth = xsitecontentupdatecategories[0];
                                    String pdstr = "在" + yearmonth + "期间更新或新增的产品数量。";

                                    productupdateinstruction.setText(pdstr);
                                }

                                        /*每月做图*/
                            }
                        }
                    }
                }
            }
    }catch (Exception e){
        e.printStackTrace();
    }
}

    /**
     * Splits flat JSON object text into keys or values: braces and every double quote are removed,
     * the rest is cut at commas, and each piece at its colon. For {"05-10":7,"05-12":3}, key gives
     * [05-10, 05-12] and value gives [7, 3]; any other type returns null. Order follows the text,
     * which is why doJsonObject sorts it first. An empty object leaves one empty piece, and
     * reading its value index 1 throws.
     */
    private String[] analyzeJsonToArray(String jsonstr,String type) {

        jsonstr = jsonstr.replace("}", "");
        jsonstr = jsonstr.replace("{", "");
        jsonstr = jsonstr.replace("\"", "");

        String[] pairs = jsonstr.split(",");

        int j = 0;

        switch (type) {
            case "value":
                String[] values = new String[pairs.length];
                for (j = 0; j < pairs.length; j++) {
                    values[j] = pairs[j].split(":")[1];
                }
                return values;

            case "key":
                String[] keys = new String[pairs.length];
                for (j = 0; j < pairs.length; j++) {
                    keys[j] = pairs[j].split(":")[0];

                }
                return keys;
            default:
                return null;
        }


    }


    @Override
    public void onStop() {
        super.onStop();
        requestQueue.cancelAll("Report");

        System.gc();
    }

    @Override
    public void onPause() {
        // If the fragment pauses before the response arrives, neither callback runs, so the report
        // is not drawn and the cache not updated until the view is created again.
        super.onPause();
        requestQueue.cancelAll("Report");

        System.gc();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue's dispatchers; onCreateView builds a new queue, so a recreated view does
        // not reuse this one.
        requestQueue.stop();
    }

    /**
     * Draws the week's inquiry chart and its first and last day. Keys must have the form
     * month-day, the earliest first, as doJsonObject sorted them; a key without "-" throws here.
     */
    private void showInquiryWeek() {
        // The inquiry line uses the green colour resources on WeekSpreadLineChart, while the visit
        // line uses the orange ones on WeekSpreadLineChart01.
        LineData mLineData = ChartUtil.getLineDataForStringX(inquriykey, inquiryvalue, INQUIRY,
                getResources().getColor(R.color.chartgreencolor),
                getResources().getColor(R.color.mainlinecolor),
                getResources().getColor(R.color.mainlinecolor),
                getResources().getColor(R.color.mainlinecolor));
        ChartUtil.showLineChart(WeekSpreadLineChart, mLineData, -1, "");
        startmonthenquriy.setText(inquriykey[0].split("-")[0]);
        startdayenquriy.setText(inquriykey[0].split("-")[1]);
        endmonthenquriy.setText(inquriykey[inquriykey.length - 1].split("-")[0]);
        enddayenquriy.setText(inquriykey[inquriykey.length - 1].split("-")[1]);
    }

    /**
     * Rotates a key-sorted array in place for a week that runs across the year end. It acts only
     * when the first piece starts with "01- and the last with "12-; k then stops at the first
     * December piece, before n since the last piece qualifies, and the December pieces move ahead
     * of the January ones. ["01-01":2, "01-02":5, "12-30":1, "12-31":4] gives k = 2 and becomes
     * ["12-30":1, "12-31":4, "01-01":2, "01-02":5]. An empty array is left as is.
     */
    private void sortAcrossYearEnd(String[] strs) {
        int n = strs.length;
        if (n > 0 && strs[0].startsWith("\"01-") && strs[n - 1].startsWith("\"12-")) {
            int k = 0;
            while (k < n && !strs[k].startsWith("\"12-")) {
                k++;
            }
            // head saves the January pieces before the first arraycopy overwrites the front of
            // strs; System.arraycopy copes with the overlapping move inside strs.
            String[] head = Arrays.copyOfRange(strs, 0, k);
            System.arraycopy(strs, k, strs, 0, n - k);
            System.arraycopy(head, 0, strs, n - k, k);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

}
