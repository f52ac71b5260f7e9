/*
 * Wraps an already-inflated layout and binds the update-notice widgets inside it. The constructor
 * looks up each widget by its resource name and fills in the notice text and the installed app
 * version. After that, a button toggles a notice panel, its arrow and a dimmed background.
 * `hideNoticeView` blanks the whole block.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;

public class UpdateNoticeView {
    private Context context;
    private View view;
    private ImageView ivGxBtn;
    private TextView tvGxVersion;
    private TextView tvGxContent;
    private LinearLayout llGxPage;
    private View viewBg;
    private ImageView ivGxArrow;

    public UpdateNoticeView(Context context, View patch_welcome_loading) {
        this.context=context;
        this.view=patch_welcome_loading;
        initView();

    }

    /**
     * Every lookup uses the view passed to the constructor, so that layout must contain all six
     * ids. A missing id leaves its field null, and the first use of that field fails.
     */
    public void initView(){
        viewBg= view.findViewById(ResourceUtil.getId(context,"view_bg"));
        ivGxBtn=(ImageView)view.findViewById(ResourceUtil.getId(context,"iv_gx_notice_btn"));
        ivGxArrow=(ImageView)view.findViewById(ResourceUtil.getId(context,"iv_gx_arrow"));
        llGxPage=(LinearLayout)view.findViewById(ResourceUtil.getId(context,"ll_gx_page"));
        tvGxVersion=(TextView)view.findViewById(ResourceUtil.getId(context,"tv_gx_version"));
        tvGxContent=(TextView)view.findViewById(ResourceUtil.getId(context,"tv_gx_content"));

        ivGxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // `isShown()` is also false when an ancestor is hidden, so in that case a click
                // opens the panel rather than closing it.
                if (llGxPage.isShown()){
                    ivGxArrow.setVisibility(View.INVISIBLE);
                    llGxPage.setVisibility(View.INVISIBLE);
                    viewBg.setBackgroundColor(Color.TRANSPARENT);
                }else {
                    ivGxArrow.setVisibility(View.VISIBLE);
                    llGxPage.setVisibility(View.VISIBLE);
                    viewBg.setBackgroundResource(R.color.ddl_transparent);
                }

            }
        });
        setPageData();
    }

    /**
     * The notice string may hold a literal backslash-n pair; it is turned into a real line break.
     * If the notice is null, the content text is left as the layout defines it.
     */
    private void setPageData(){
        String notice= AutoUpdate.config.notice;
        if (notice!=null){
            notice = notice.replace("\\n", "\n");
            tvGxContent.setText(notice);
        }

        try {
            String versionName= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            tvGxVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * This also hides the toggle button, not just the panel.
     */
    public void hideNoticeView(){
        ivGxBtn.setVisibility(View.INVISIBLE);
        ivGxArrow.setVisibility(View.INVISIBLE);
        llGxPage.setVisibility(View.INVISIBLE);
        viewBg.setBackgroundColor(Color.TRANSPARENT);
        tvGxVersion.setVisibility(View.INVISIBLE);
        tvGxContent.setVisibility(View.INVISIBLE);
    }
}
