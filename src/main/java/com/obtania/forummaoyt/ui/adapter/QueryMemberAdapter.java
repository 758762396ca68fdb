/*
 * Lists search results of FriendBean rows. For each row, its flag picks which name view is shown
 * and what text fills it, and its avatar is loaded through Fresco. Every getView call inflates a
 * new row and builds a new image controller and hierarchy for it.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FriendBean;

import java.util.ArrayList;

public class QueryMemberAdapter extends BaseAdapter {
    private ArrayList<FriendBean> arrayList;
    private Context context;

    public QueryMemberAdapter(Context context, ArrayList<FriendBean> arrayList) {
        this.context = context;
        this.arrayList = arrayList;

    }

    /**
     * Replaces the list reference only. The rows change on screen after notifyDataSetChanged is
     * called.
     */
    public void setArrayList(ArrayList<FriendBean> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached before any results
        // arrive.
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // convertView is ignored, so each row starts from the layout's default visibilities.
        // Changes made for one flag never leak into another row.
        View root = LayoutInflater.from(context).inflate(R.layout.item_querymember_layout, viewGroup, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) root.findViewById(R.id.name);
        holder.friendname = (TextView) root.findViewById(R.id.friendname);
        holder.groupname = (TextView) root.findViewById(R.id.groupname);
        holder.html = (TextView) root.findViewById(R.id.html);
        holder.sdv = (SimpleDraweeView) root.findViewById(R.id.sdv);
        holder.num = (TextView) root.findViewById(R.id.num);
        FriendBean bean = arrayList.get(i);
        String Flag = bean.getFlag();
        // A FRIEND row shows the real name in the friendname view. It leaves the groupname view as
        // the layout sets it.
        if ("FRIEND".equals(Flag)) {
            holder.name.setVisibility(View.GONE);
            holder.friendname.setVisibility(View.VISIBLE);
            holder.friendname.setText(bean.getRealname());
            holder.html.setText(Html.fromHtml(bean.getSignhtml()));
        } else if ("MEMBER".equals(Flag)) {
            // A MEMBER row shows the username in the name view and hides both friendname and
            // groupname.
            holder.name.setVisibility(View.VISIBLE);
            holder.friendname.setVisibility(View.GONE);
            holder.groupname.setVisibility(View.GONE);
            holder.name.setText(bean.getUsername());
            holder.html.setText(Html.fromHtml(bean.getSignhtml()));
        } else if ("QUNZU".equals(Flag)) {
            // A QUNZU row puts the username in friendname and is the only case that fills the
            // member-count view.
            holder.name.setVisibility(View.GONE);
            holder.friendname.setVisibility(View.VISIBLE);
            holder.groupname.setVisibility(View.GONE);
            holder.friendname.setText(bean.getUsername());
            holder.html.setText(Html.fromHtml(bean.getSignhtml()));
            holder.num.setText(bean.getMembernum());
        }

        // Any flag other than the three above keeps the layout's default text but still gets its
        // image. Progressive rendering is off, so the image appears only once fully decoded.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(bean.getMembericon()))
                .setProgressiveRenderingEnabled(false)
                .build();
        // Passes the view's current controller so the builder can reuse it rather than start from
        // nothing.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(holder.sdv.getController())
                .setImageRequest(request)
                .build();
        // Fades the image in over 350 ms. It crops around the focus point and shows imageloadicon
        // until the image arrives.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(350)
                .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                .setPlaceholderImage(ContextCompat.getDrawable(context, R.drawable.imageloadicon))
                .build();
        holder.sdv.setController(controller);
        holder.sdv.setHierarchy(hierarchy);
        // Removes this icon's entry from Fresco's disk cache after binding, so a later request for
        // the same URI does not find it on disk.
        Fresco.getImagePipeline().evictFromDiskCache(Uri.parse(bean.getMembericon()));

        return root;
    }

    /**
     * Lives only for a single getView call. It is never stored as a view tag.
     */
    class ViewHolder {
        private TextView name;
        private TextView friendname;
        private TextView groupname;
        private TextView html;
        private TextView num;
        private SimpleDraweeView sdv;
    }
}
