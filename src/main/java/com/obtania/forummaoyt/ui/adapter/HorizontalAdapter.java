/*
 * Renders a horizontal list of ForumConfig entries, each showing the entry's name and, when that
 * name is one of a fixed set of forum titles, a bundled drawable paired with the title.
 * onBindViewHolder passes every known title and its drawable to dopicture, which loads the image
 * through Fresco only for the title equal to the bound item's name. Optional click and long-click
 * callbacks report the position captured at bind time. The list is read straight from mDatas, so
 * after replacing it with setmDatas the caller needs a notify call before the change appears on
 * screen.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumConfig;

import java.util.ArrayList;

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.HorizontalViewHolder> {
    /**
     * Backing list; it must be non-null for getItemCount and binding, and each entry's name both
     * labels the row and selects its picture.
     */
    private ArrayList<ForumConfig> mDatas;
    private Context context;

    /**
     * Swaps the reference without notifying the RecyclerView.
     */
    public void setmDatas(ArrayList<ForumConfig> mDatas) {
        this.mDatas = mDatas;
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Keeps the given list by reference, and uses the context for inflating rows and for building
     * image hierarchies.
     */
    public HorizontalAdapter(Context context, ArrayList<ForumConfig> duoCaiList) {
        this.context = context;
        mDatas = duoCaiList;
    }

    @Override
    public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.item_h_recyclerview, parent, false);
        return new HorizontalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HorizontalViewHolder holder, final int position) {
        // Each bound holder is marked not recyclable, so every bind styles a newly inflated view.
        holder.setIsRecyclable(false);

        //横向瀑布流
        dopicture(holder.simpleDraweeView, "SOHO之路", R.drawable.picture01, position);
        dopicture(holder.simpleDraweeView, "报关报检", R.drawable.picture02, position);
        dopicture(holder.simpleDraweeView, "出口交流", R.drawable.picture03, position);
        dopicture(holder.simpleDraweeView, "电子商务", R.drawable.picture04, position);
        dopicture(holder.simpleDraweeView, "法律咨询", R.drawable.picture05, position);
        dopicture(holder.simpleDraweeView, "分类广告", R.drawable.picture06, position);
        dopicture(holder.simpleDraweeView, "公告建议", R.drawable.picture07, position);
        dopicture(holder.simpleDraweeView, "行业交流", R.drawable.picture08, position);
        dopicture(holder.simpleDraweeView, "会员帮助区", R.drawable.picture09, position);
        dopicture(holder.simpleDraweeView, "检验认证", R.drawable.picture10, position);
        dopicture(holder.simpleDraweeView, "紧急求助区", R.drawable.picture11, position);
        dopicture(holder.simpleDraweeView, "进口交流", R.drawable.picture12, position);
        dopicture(holder.simpleDraweeView, "离岸公司", R.drawable.picture13, position);
        dopicture(holder.simpleDraweeView, "绿茶SOHO生涯", R.drawable.picture14, position);
        dopicture(holder.simpleDraweeView, "外贸新闻", R.drawable.picture15, position);
        dopicture(holder.simpleDraweeView, "跳蚤市场", R.drawable.picture16, position);
        dopicture(holder.simpleDraweeView, "外贸Legend", R.drawable.picture17, position);
        dopicture(holder.simpleDraweeView, "外贸单证", R.drawable.picture18, position);
        dopicture(holder.simpleDraweeView, "外贸经理人", R.drawable.picture19, position);
        dopicture(holder.simpleDraweeView, "外贸老A专栏", R.drawable.picture20, position);
        dopicture(holder.simpleDraweeView, "外贸心情", R.drawable.picture21, position);
        dopicture(holder.simpleDraweeView, "外贸阴阳鱼", R.drawable.picture22, position);
        dopicture(holder.simpleDraweeView, "外贸中转站", R.drawable.picture23, position);
        dopicture(holder.simpleDraweeView, "外语交流", R.drawable.picture24, position);
        dopicture(holder.simpleDraweeView, "外贸新人", R.drawable.picture25, position);
        dopicture(holder.simpleDraweeView, "免费询盘", R.drawable.picture26, position);
        dopicture(holder.simpleDraweeView, "缘来有你", R.drawable.picture27, position);
        dopicture(holder.simpleDraweeView, "展会大舞台", R.drawable.picture28, position);
        dopicture(holder.simpleDraweeView, "招聘与求职", R.drawable.picture29, position);
        dopicture(holder.simpleDraweeView, "外贸旺站", R.drawable.picture30, position);
        dopicture(holder.simpleDraweeView, "宜选科技黑板报", R.drawable.picture31, position);
        dopicture(holder.simpleDraweeView, "培训学院", R.drawable.picture32, position);

        // The same name that chose the picture above is shown as the row title.
        holder.h_r_title.setText(mDatas.get(position).getName());
        // 如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this row was bound, not one read at click
                    // time.
                    mOnItemClickLitener.onItemClick(holder.itemView, position);

                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickLitener.onItemLongClick(holder.itemView, position);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Callbacks for taps on a whole row, receiving the row's item view and its bound position.
     */
    public interface OnItemClickLitener {
        // 单击
        void onItemClick(View view, int position);

        //长按
        void onItemLongClick(View view, int position);
    }

    /**
     * Holds the image and title views, found once at inflation.
     */
    class HorizontalViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView simpleDraweeView;
        private TextView h_r_title;
        private LinearLayout item_h;

        public HorizontalViewHolder(View view) {
            super(view);
            simpleDraweeView = view.findViewById(R.id.forum_h_image);
            h_r_title = view.findViewById(R.id.h_r_title);
            item_h = view.findViewById(R.id.item_h);
        }
    }

    /**
     * Loads drawable drawableId into draweeView only when forumName equals the name of item
     * position, and otherwise does nothing. The match is exact and case-sensitive, and a null name
     * never matches.
     */
    private void dopicture(SimpleDraweeView draweeView, String forumName, int drawableId, int position) {
        if (forumName.equals(mDatas.get(position).getName())) {
            // The res scheme with the app package and a resource id makes Fresco load the bundled
            // drawable instead of fetching a remote file.
            Uri uriX = Uri.parse("res://com.obtania.forummaoyt/" + drawableId);
            // This sets an image right away, but the controller set further down replaces the one
            // this call creates.
            draweeView.setImageURI(uriX);
            // With progressive rendering off, the image appears only once it is fully decoded.
            ImageRequest request_w_x = ImageRequestBuilder.newBuilderWithSource(uriX).setProgressiveRenderingEnabled(false).build();

            // Passing the current controller lets Fresco reuse it for the new request instead of
            // building one from scratch.
            PipelineDraweeController controller_w_x = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(draweeView.getController())
                            .setImageRequest(request_w_x).build();

            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
            // Sets a 350 ms fade-in and scales the whole image to fit inside the view while
            // keeping its aspect ratio. A loading icon shows until the picture is ready.
            GenericDraweeHierarchy hierarchy = builder
                    .setFadeDuration(350)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImage(ContextCompat.getDrawable(context, R.drawable.imageloadicon))
                    .build();
            // The controller and hierarchy are set together, so the request renders with this
            // hierarchy's placeholder, fade and scaling.
            draweeView.setController(controller_w_x);
            draweeView.setHierarchy(hierarchy);
        }
    }
}
