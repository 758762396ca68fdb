/*
 * Bottom-sheet dialog that shows a meeting's id, invite link, manager name and participant name,
 * and offers copy-link, introduction and meeting-notes actions. The constructor inflates the
 * layout, removes the window dim and the sheet's white backing, then binds the views, so
 * setMeetInfo can be called any time after construction. Each action click also dismisses the
 * sheet.
 */
package com.obtania.forummaoyt.meet.meet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.ToastUtils;

public class BottomSheetMeetInfo extends BottomSheetDialog {

    /**
     * Plain value holder that the caller fills and passes to setMeetInfo; its string fields start
     * empty rather than null.
     */
    public static class MeetInfo {
        public String url = "";
        public long meetId;
        public String managerName = "";
        public String userName = "";
    }

    private TextView meetUrl;
    private TextView meetId;
    private TextView managerName;
    private TextView userName;


    public BottomSheetMeetInfo(Context context) {
        this(context, 0);
    }

    public BottomSheetMeetInfo(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_meet_info, null);
        // Must come before removeDefaultWhiteBackground, because the view has no parent container
        // until it is set as content.
        setContentView(view);
        setDim();
        removeDefaultWhiteBackground(view);
        initOtherView(view);
    }

    /**
     * Protected so a subclass can add views; setMeetInfo still relies on the four TextViews bound
     * here.
     */
    protected void initOtherView(View view) {
        Listener listener = new Listener();
        view.findViewById(R.id.copy_invite_url).setOnClickListener(listener);
        view.findViewById(R.id.introduce).setOnClickListener(listener);
        View meetNotesView = view.findViewById(R.id.meet_notes);
        meetNotesView.setOnClickListener(listener);
        // The notes entry is shown only when ActivityRouter.isZH is true; otherwise it is removed
        // from the layout.
        meetNotesView.setVisibility(ActivityRouter.isZH(view.getContext()) ? View.VISIBLE : View.GONE);
        meetId = view.findViewById(R.id.meet_id_tv);
        meetUrl = view.findViewById(R.id.meet_url_tv);
        managerName = view.findViewById(R.id.meet_manager_name);
        userName = view.findViewById(R.id.meet_participant_name);
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.copy_invite_url:
                    Object o = v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (o instanceof ClipboardManager) {
                        ((ClipboardManager) o).setPrimaryClip(
                                ClipData.newPlainText("Meeting url", meetUrl.getText()));
                        ToastUtils.show(R.string.copy_url_success);
                    }
                    break;
                case R.id.introduce:
                    ActivityRouter.enterMeetIntroduceActivity(v.getContext());
                    break;
                case R.id.meet_notes:
                    ActivityRouter.enterMeetRuleActivity(v.getContext());
                    break;
            }
            // Runs after every click, even when no clipboard service is found, so the sheet always
            // closes.
            dismiss();
        }
    }

    private void removeDefaultWhiteBackground(View view) {
        try {
            // A failed cast or a null parent throws here; the catch only logs it and leaves the
            // default backing in place.
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.setBackgroundColor(view.getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDim() {
        Window window = getWindow();
        if (null == window) {
            return;
        }
        try {
            // An amount of 0 removes the dimming behind the sheet.
            window.setDimAmount(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMeetInfo(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }
        // The concatenation yields a CharSequence, because TextView has no setText overload that
        // takes a long.
        meetId.setText(meetInfo.meetId + "");
        meetUrl.setText(meetInfo.url);
        managerName.setText(meetInfo.managerName);
        userName.setText(meetInfo.userName);
    }
}
