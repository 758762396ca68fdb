/*
 * Wraps the HTTP endpoints of one web service behind callback methods, and also holds static
 * helpers for proxy settings, image URLs, HTML text and inquiry subjects. Each public request
 * method asks the shared model for the Retrofit interface, builds an Observable and hands it, with
 * the caller's callback, to the model's request method. release tears the model down. Proxy
 * settings live in shared preferences under the keys proxy_ip, proxy_port and enableProxy;
 * saveProxyInfo writes them, and the getters and the dialog read them.
 */
package com.obtania.forummaoyt.ecerapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class EcerAppRequestTools {
    /**
     * Created with the instance, and release() hands it to onDestroy, so call release once the
     * owner is done making requests.
     */
    private final EcerAppModel model = new EcerAppModel("https://ajax.tradehub.example/corp/");

    public void release() {
        model.onDestroy();
    }

    /**
     * search, getProductDetail and getCompanyDetail use the two-type callback, and the post
     * methods use the single-type one; each sends the built Observable through model.request.
     */
    public void search(String key, int page, DefaultObserverCallback2<EcerAppResponse, List<SearchResultBean>> callback) {
        model.request(model.getAPI().search(key, page), callback);
    }

    public void getProductDetail(String pid, String cid, DefaultObserverCallback2<EcerAppResponse, ProductBean> callback) {
        model.request(model.getAPI().getProductDetail(pid, cid), callback);
    }

    public void getCompanyDetail(String cid, String corpName, DefaultObserverCallback2<EcerAppResponse, CompanyBean> callback) {
        model.request(model.getAPI().getCompanyDetail(cid, corpName), callback);
    }

    public void postContactMessage(Map<String, String> params, DefaultObserverCallback<EcerAppResponse> callback) {
        model.request(model.getAPI().postContactMessage(params), callback);
    }

    public void postContactMessageAdditional(Map<String, String> params, DefaultObserverCallback<EcerAppResponse> callback) {
        model.request(model.getAPI().postContactMessageAdditional(params), callback);
    }

    public void submitInquiry(Map<String, String> params, DefaultObserverCallback<EcerAppResponse> callback) {
        model.request(model.getAPI().submitInquiry(params), callback);
    }

    private interface ApiEcerApp {
        @GET("appindex")
        Observable<EcerAppResponse> search(@Query("text") String key, @Query("page") int page);

        @GET("appdetails")
        Observable<EcerAppResponse> getProductDetail(@Query("cid") String pid, @Query("pid") String cid);

        @GET("appaboutus")
        Observable<EcerAppResponse> getCompanyDetail(@Query("cid") String cid, @Query("corpname") String corpName);

        @FormUrlEncoded
        @POST("appsend")
        Observable<EcerAppResponse> postContactMessage(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("appupdate")
        Observable<EcerAppResponse> postContactMessageAdditional(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("appsends")
        Observable<EcerAppResponse> submitInquiry(@FieldMap Map<String, String> params);
    }

    /**
     * Supplies NetModel with a base URL and an OkHttp client; the URL is kept in a field because
     * getBaseUrl is asked for it separately from the constructor.
     */
    private static class EcerAppModel extends NetModel<ApiEcerApp> {
        private final String serverUrl;

        public EcerAppModel(String serverUrl) {
            super(ApiEcerApp.class, serverUrl);
            this.serverUrl = serverUrl;
        }

        @Override
        protected String getBaseUrl() {
            return serverUrl;
        }

        /**
         * Builds a fresh client each call, and each of the connect, read and write phases gets its
         * own getTimeout() limit, so one request can spend up to that long in every phase.
         */
        @Override
        protected OkHttpClient getCustomHttpClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(getTimeout(), TimeUnit.MILLISECONDS);
            builder.readTimeout(getTimeout(), TimeUnit.MILLISECONDS);
            builder.writeTimeout(getTimeout(), TimeUnit.MILLISECONDS);
            return builder.build();
        }

        /**
         * 9 * 1000 = 9000, read as milliseconds by the builder calls above.
         */
        protected int getTimeout() {
            return 9 * 1000;
        }
    }

    public static class DataConverter {
        /**
         * Maps a requested body type to a converter: only EcerAppResponse gets one, and any other
         * type returns null.
         */
        public static Converter<ResponseBody, ?> convert(Type data) {
            if (data == EcerAppResponse.class) {
                return new EcerAppResponse.EcerAppResponseBodyConverter();
            }
            return null;
        }
    }

    /**
     * The port is parsed first, so an empty or non-numeric port throws before any key is written
     * and all three stored values stay unchanged; the exception message is then shown as a toast.
     * For example, "8080" stores the int 8080.
     */
    public static void saveProxyInfo(String ip, String port, boolean enable) {
        try {
            int p = Integer.parseInt(port);
            SharePreferencesUtil.getInstance().savaKeyValue("proxy_ip", ip);
            SharePreferencesUtil.getInstance().savaKeyValue("proxy_port", p);
            SharePreferencesUtil.getInstance().savaKeyValue("enableProxy", enable);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(e.getMessage());
        }
    }

    /**
     * A missing IP reads as an empty string, so it can go straight into an EditText.
     */
    public static String getProxyIP() {
        String ip = SharePreferencesUtil.getInstance().getStringValue("proxy_ip");
        return ip == null ? "" : ip;
    }

    /**
     * An int of 0 is treated as no port and returned as empty; any other value becomes text, e.g.
     * 1080 becomes "1080".
     */
    public static String getProxyPort() {
        int p = SharePreferencesUtil.getInstance().getIntValue("proxy_port");
        String port = "";
        if (p != 0) {
            port += p;
        }
        return port;
    }

    /**
     * Prefills the dialog from the stored values. Only the confirm button writes back, through
     * saveProxyInfo, and cancel discards the edits.
     */
    public static void showProxyDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ecer_app_proxy_config, null, false);
        EditText ip = view.findViewById(R.id.input_ip);
        ip.setText(getProxyIP());
        EditText port = view.findViewById(R.id.input_port);
        port.setText(getProxyPort());
        Switch enableProxy = view.findViewById(R.id.enable_proxy);
        // The listener is set before setChecked, so when the stored state flips the switch, the
        // label is updated to match.
        enableProxy.setOnCheckedChangeListener((buttonView, isChecked) -> enableProxy.setText(isChecked ? "使用代理服务器" : "未使用代理服务器"));
        enableProxy.setChecked(isEnableProxy());
        new AlertDialog.Builder(context, R.style.baseDialogStyle)
                .setView(view)
                .setPositiveButton(R.string.confirm, (dialog, which) -> saveProxyInfo(ip.getText().toString(), port.getText().toString(), enableProxy.isChecked()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .create()
                .show();
    }

    /**
     * Defaults to true, so the proxy counts as enabled until false is saved.
     */
    public static boolean isEnableProxy() {
        return SharePreferencesUtil.getInstance().getBooleanValue("enableProxy", true);
    }

    public static String validImageUrl(String image) {
        if (image != null && image.startsWith("//")) {
            image = "https:" + image;
        }

        return image;
    }

    /**
     * Html.fromHtml needs a drawable at once, so the getter returns an empty LevelListDrawable,
     * and Glide fills it in when the bitmap arrives.
     */
    public static void htmlForTextView(TextView view, String html) {
        if (view == null) {
            return;
        }
        if (html != null && html.length() > 0) {
            html = html.replaceAll("src=\"//", "src=\"https://");
            Html.ImageGetter getter = source -> {
                LevelListDrawable drawable = new LevelListDrawable();
                Glide.with(view.getContext()).load(source).asBitmap().into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (resource != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(resource);
                            // The bitmap is added as level 1 and the bounds are set to its pixel
                            // size, because the drawable had zero size when the text was first
                            // laid out; setting the text again makes the TextView measure it anew.
                            drawable.addLevel(1, 1, bitmapDrawable);
                            drawable.setBounds(0, 0, resource.getWidth(), resource.getHeight());
                            drawable.setLevel(1);
                            view.invalidate();
                            view.setText(view.getText());
                        }
                    }

                });
                return drawable;
            };
            view.setText(Html.fromHtml(html, getter, null));
        } else {
            // Null or empty HTML clears the view.
            view.setText("");
        }
    }

    /**
     * Builds an inquiry subject by putting the product name into a randomly picked template in
     * place of <br>, and a null subject gets a fixed sentence. For example, "Pumps" with the
     * template "How much for your <br>?" gives "How much for your Pumps?".
     */
    public static String concatSubject(CharSequence subject) {
        if (subject == null) {
            return "I am interested in your product.";
        }
        String[] mailInputTo = new String[]{"Please send me FOB price on <br>!", "What is the CIF price on your <br>?",
                "I am interested in your <br>.", "What is your best price for <br>?",
                "Please send me more information on your <br>.", "What is the delivery time on <br>?",
                "Please send me a quote on your <br>!", "Please quote us your <br>.",
                "How much for your <br>?", "Please send price on your <br>!", "Can you supply <br> for us?"};

        return mailInputTo[RandomUtils.randomInt(10)].replace("<br>", subject.toString());
    }

}
