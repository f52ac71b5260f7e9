/*
 * Runs a full-screen, non-cancelable loading dialog for the update flow. Its pager shows a bundled
 * splash image, then any splash images that are cached on storage or downloaded, each checked
 * against an MD5 from `AutoUpdate.config`. Three handlers on the constructing thread's looper
 * drive the looping parts: page rotation, rotating tip lines and a blinking cartoon. The cartoon
 * is also moved across the screen by `setProgress`. Callers construct the object, call
 * `initDialog` (which assigns every widget field, so it must come first), show the dialog, push
 * progress and text updates, and finish with `colseDialog`.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WelcomeLoadingView {
    private Dialog dialog;
    private Context context;
    private TextView tipText;
    private TextView progressText;
    private TextView downloadText;
    private ProgressBar loadingBar;
    private DialogInterface.OnCancelListener cancelListener;
    private TextView speedText;

    private MyHorizontalScrollView myhsv;
    private LinearLayout mContainer;
    private LinearLayout.LayoutParams params;
    /**
     * Interval between pager page changes, in milliseconds.
     */
    private final int DELAYED = 15000;

    private DisplayMetrics metrics = new DisplayMetrics();
    private List<ImageView> imageViews = new ArrayList<ImageView>();

    /**
     * Next page the rotation handler will move the pager to. It wraps to 0 once it reaches the
     * number of images.
     */
    private int index = 0;

    private ProgressBar progressBar;
    private TextSwitcher tsTip;

    private String[] tips;

    private int tipsIndex = 0;
    private final int TIPS_DELAYED = 5000;

    private UpdateNoticeView mUpdateNoticeView;
    private ImageView ivStar;
    private ImageView ivSmallStar;
    private ImageView ivCartoon;
    private LinearLayout llCartoon;

    /**
     * Horizontal offset of the cartoon: `fromX` is where the last `setProgress` left it, and `toX`
     * is the new target.
     */
    private float fromX=0,toX=0;

    private TextView pressText;

    public WelcomeLoadingView(Context context) {
        this.context = context;
        dialog = new Dialog(context, ResourceUtil.getStyleId(context, "ddl_dialog"));
        // A back-key release is consumed and forwarded to `cancelListener`, if one is set. Every
        // other key event, including the back-key press, returns false so normal handling goes on.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    if (cancelListener != null)
                        cancelListener.onCancel(dialog);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Folder that downloaded splash images are written to and read from. The same path is rebuilt
     * inline in `initImageView` and `downloadImages`.
     */
    private File cache = new File(AutoUpdate.getSDPath()+File.separator+XMLConfig.DIR1+File.separator+XMLConfig.DIR2+File.separator+"splash/");

    /**
     * Inflates the layout, makes the window full screen and anchored top-left, binds the widgets,
     * then loads splash images. `onCreate` must run before `downloadImages`, because the image
     * code adds views to `mContainer` and uses `params`, and both are set in `onCreate`.
     */
    public void initDialog() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtil.getLayoutId(context, "patch_welcome_loading"), null);
        Window dialogwindow = dialog.getWindow();
        dialogwindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = dialogwindow.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        dialogwindow.setGravity(Gravity.TOP | Gravity.LEFT);
        dialogwindow.setAttributes(lp);
        onCreate(view);
        downloadImages();
    }

    @SuppressWarnings("deprecation")
    protected void onCreate(final View view) {
        myhsv = (MyHorizontalScrollView) view.findViewById(ResourceUtil.getId(context, "myhsv"));

        mContainer = (LinearLayout) myhsv.findViewById(ResourceUtil.getId(context, "container"));
        params = new LinearLayout.LayoutParams(getWinWidth(), getWinHeight());

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        Drawable drawable = this.context.getResources().getDrawable(R.drawable.ddl_splash);
        setDrawableSize(drawable);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);
        imageViews.add(imageView);
        mContainer.addView(imageView);

        // The three loops start here and reschedule themselves until colseDialog() removes their
        // messages.
        mHandler.sendEmptyMessageDelayed(0, DELAYED);
        mTipsHandler.sendEmptyMessageDelayed(0,TIPS_DELAYED);
        mCartoonHandler.sendEmptyMessageDelayed(0,1000);

        loadingBar =(ProgressBar) view.findViewById(ResourceUtil.getId(context, "patch_progress_load"));
        progressText =(TextView) view.findViewById(ResourceUtil.getId(context, "patch_progress_text"));
        tipText =(TextView) view.findViewById(ResourceUtil.getId(context, "patch_tiptext"));
        downloadText=(TextView)view.findViewById(ResourceUtil.getId(context,"patch_download_text"));
        speedText=(TextView)view.findViewById(ResourceUtil.getId(context,"patch_speed_text"));

        dialog.setCancelable(false);

        progressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(context, "patch_progress"));
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        mUpdateNoticeView=new UpdateNoticeView(context,view);
        String strTip=AutoUpdate.config.tips;
        // Tips come from config as one string; a literal backslash-n pair splits it into lines. If
        // the config value is null, `tips` stays null and the tip loop stops after its first
        // message.
        if (strTip!=null){
            strTip = strTip.replace("\\n", "\n");
            tips=strTip.split("\n");
        }
        tsTip=(TextSwitcher) view.findViewById(ResourceUtil.getId(context, "ts_tip"));
        textSwitcherSetting(tsTip);

        ivSmallStar=(ImageView)view.findViewById(ResourceUtil.getId(context,"iv_star_small"));
        ivStar=(ImageView)view.findViewById(ResourceUtil.getId(context,"iv_star"));
        ivCartoon =(ImageView)view.findViewById(ResourceUtil.getId(context,"iv_cartoon"));
        llCartoon=(LinearLayout)view.findViewById(ResourceUtil.getId(context,"ll_cartoon"));

        pressText=(TextView)view.findViewById(ResourceUtil.getId(context,"patch_presstext"));
    }

    public void setPressText(String strText){
        pressText.setText(strText);
    }
    public void setTipTextShow() {
        tipText.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.GONE);
        speedText.setVisibility(View.GONE);
    }
    public void setTipTextGone() {
        tipText.setVisibility(View.GONE);

    }
    /**
     * Clearing `cancelListener` makes later back presses do nothing. Removing every message from
     * the three handlers ends their self-rescheduling loops. The views are removed before the
     * dialog is dismissed.
     */
    public void colseDialog() {
        cancelListener = null;
        mHandler.removeCallbacksAndMessages(null);
        mTipsHandler.removeCallbacksAndMessages(null);
        mCartoonHandler.removeCallbacksAndMessages(null);
        imageViews.clear();
        mContainer.removeAllViews();
        dialog.dismiss();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public void setOnCancelListener(
            DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * The message argument is ignored.
     */
    public void setTipMessage(String _strMessage) {
    }

    public void setProgress(int progress){

        progressBar.setMax(100);
        // Overall progress combines finished tasks with the current task's share, using integer
        // division. Example: `allTaskCount` 3, `nowTaskIndex` 1, progress 50 gives 33*1 + 50/3 =
        // 33 + 16 = 49. `Task.allTaskCount` must not be zero, since it is a divisor.
        progress=(100/Task.allTaskCount)*Task.nowTaskIndex+(progress/Task.allTaskCount);
        progressBar.setProgress(progress);
        progressText.setText(progress+"%");
        WindowManager wm= (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        float scaledDensity = context.getResources().getDisplayMetrics().density;


        // The cartoon's track is the screen width minus 60dp on each side. Example: width 1080 px
        // at density 3 gives a track of 1080 - 360 = 720 px, so progress 50 maps to an offset of
        // 360.
        toX=(float)(progress/100.0*((float)wm.getDefaultDisplay().getWidth()-60.0f*scaledDensity*2));

        if (progress>=100){
            toX=((float)wm.getDefaultDisplay().getWidth()-60.0f*scaledDensity*2);
        }

        // A zero-length animation with fill-after jumps the cartoon from its last offset to the
        // new one and keeps it there. Saving `toX` into `fromX` lets the next call start from this
        // spot.
        TranslateAnimation anim=new TranslateAnimation(fromX,toX,0,0);
        anim.setFillAfter(true);
        anim.setDuration(0);
        llCartoon.startAnimation(anim);

        fromX=toX;
    }

    public int getProgress(){
        return progressBar.getProgress();
    }

    public void showDownText() {
        // Download text is shown only while the tip text is gone, so `setTipTextShow` overrides it
        // until `setTipTextGone` is called.
        if (tipText.getVisibility()==View.GONE){
            downloadText.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.VISIBLE);
            pressText.setVisibility(View.GONE);
        }
    }

    public void hideDownText(String taskCount){
        downloadText.setVisibility(View.GONE);
        speedText.setVisibility(View.GONE);
        pressText.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.GONE);
        pressText.setText("Đang giải nén……"+taskCount);
    }

    public void setDownUpdate(String strDownAllByte, String strSpeedByte) {
        // An empty total string skips both updates, including the speed text.
        if (!strDownAllByte.equals("")){
            downloadText.setText(strDownAllByte);
            speedText.setText(strSpeedByte);
        }
    }


    public void showProcess() {
        progressBar.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.VISIBLE);
        speedText.setVisibility(View.VISIBLE);
    }

    public void myDialogShow() {
        dialog.show();
    }

    public void myDialogCancel() {
        dialog.cancel();
    }

    /**
     * The display text is ignored; only the spinner visibility changes.
     */
    public void showLoading(String displayText) {
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading(){
        loadingBar.setVisibility(View.INVISIBLE);
    }


    public UpdateNoticeView getUpdateNoticeView(){
        return mUpdateNoticeView;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i("test", "==index:"+index);
            if (index >= imageViews.size()) {
                index = 0;
            }

            myhsv.gotoPage(index);
            index++;
            mHandler.sendEmptyMessageDelayed(0,DELAYED);
        }

    };

    private Handler mTipsHandler=new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // This handler reschedules only when tips exist. A null `tips` array therefore ends
            // the loop after one run.
            if (tips!=null){
                if (tipsIndex>=tips.length){
                    tipsIndex=0;
                }
                tipsAnimation(tsTip,tips[tipsIndex]);
                tipsIndex++;

                mTipsHandler.sendEmptyMessageDelayed(0,TIPS_DELAYED);
            }
        }
    };

    private Handler mCartoonHandler=new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // The small star's visibility acts as the phase flag. Each one-second tick flips both
            // stars and swaps the cartoon between its two frames.
            if (ivSmallStar.isShown()){
                ivSmallStar.setVisibility(View.INVISIBLE);
                ivStar.setVisibility(View.INVISIBLE);
                ivCartoon.setImageResource(R.drawable.ddl_gx_cartoon_1);
            }else{
                ivSmallStar.setVisibility(View.VISIBLE);
                ivStar.setVisibility(View.VISIBLE);
                ivCartoon.setImageResource(R.drawable.ddl_gx_cartoon_2);
            }
            mCartoonHandler.sendEmptyMessageDelayed(0,1000);
        }
    };

    @SuppressLint("DefaultLocale")
    private void initImageView() {
        for (int i = 1; i < AutoUpdate.config.md5Pic.length; i++) {

            ImageView imageView = new ImageView(context);
            File fImage = new File(AutoUpdate.getSDPath()+File.separator+XMLConfig.DIR1+File.separator+XMLConfig.DIR2+File.separator+"splash/pic"+i+".png");
            if (fImage.exists()){
                try {
                    String fileMD5 = MD5Util.getFileMD5String(fImage);
                    if (fileMD5!=null&&fileMD5.equalsIgnoreCase(AutoUpdate.config.md5Pic[i])){
                        String imgPath=AutoUpdate.getSDPath()+File.separator+XMLConfig.DIR1+File.separator+XMLConfig.DIR2+File.separator+"splash/pic"+i+".png";
                        imageView=setImage(imageView,imgPath);

                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageViews.add(imageView);
                        imageView.setLayoutParams(params);
                        mContainer.addView(imageView);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private ImageView setImage(ImageView imageView, String imgPath) {
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory each
        // full-screen splash bitmap needs.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    private void setDrawableSize(Drawable d) {
        // Scales the drawable's intrinsic size by density. If the result is wider than
        // `widthPixels`, width is capped and height is scaled to keep the aspect ratio. Example:
        // intrinsic 400x800 at density 2 is 800x1600; with `widthPixels` 720, the height becomes
        // 800*720/400 = 1440 and the width 720.
        int originalWidthScaled = (int) (d.getIntrinsicWidth() * metrics.density);
        int originalHeightScaled = (int) (d.getIntrinsicHeight() * metrics.density);
        if (originalWidthScaled > metrics.widthPixels) {
            originalHeightScaled = d.getIntrinsicHeight() * metrics.widthPixels
                    / d.getIntrinsicWidth();
            originalWidthScaled = metrics.widthPixels;
        }
        d.setBounds(0, 0, originalWidthScaled, originalHeightScaled);
    }

    private void downloadImages() {
        String[] md5s= AutoUpdate.config.md5Pic;
        File fileOfImage=new File(AutoUpdate.getSDPath()+File.separator+XMLConfig.DIR1+File.separator+XMLConfig.DIR2+File.separator+"splash/");
        if (!fileOfImage.exists()){
            fileOfImage.mkdir();
        }
        // Valid cached files are loaded by initImageView first (before a download can write one) and
        // skipped here; others are fetched asynchronously and appended when ready.
        initImageView();
        // For each slot with an MD5, a matching cached file is skipped. A mismatched one is
        // deleted first so the download starts from an empty file. A download is started only when
        // `picurl` is set; the file name is appended directly to it.
        for (int i = 1; i < md5s.length; i++) {
            if (md5s[i]!=null){
                File cacheImage = new File(fileOfImage, "pic" + i+".png");
                if (cacheImage.exists()) {
                    try {
                        String fileMD5 = MD5Util.getFileMD5String(cacheImage);
                        // `getFileMD5String` returning null would throw here, unlike the null
                        // check in `initImageView`.
                        if (fileMD5.equalsIgnoreCase(md5s[i])) {
                            // cached copy is valid, no download needed
                            continue;
                        }
                        cacheImage.delete();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (CommonUtils.isNotEmpty(AutoUpdate.config.picurl)) {
                    ImageView iv = new ImageView(context);
                    asyncloadImage(iv, AutoUpdate.config.picurl+"pic" + i+".png");
                }
            }
        }
    }

    private void asyncloadImage(ImageView imageView, String path) {
        AsyncImageTask task = new AsyncImageTask(imageView);
        task.execute(path);
    }

    /**
     * Downloads or reuses one splash image off the main thread. On success it appends a new page
     * on the main thread. Any exception from `getImageURI` is logged, and the result becomes a
     * null URI.
     */
    private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

        private ImageView iv_header;

        public AsyncImageTask(ImageView iv_header) {
            this.iv_header = iv_header;
        }

        @Override
        protected Uri doInBackground(String... params) {
            Uri uri = null;
            try {
                uri = getImageURI(params[0], cache);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return uri;
        }
        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            // A null URI adds no page. On success the view is added to both the container and
            // `imageViews`, so the rotation handler's size check sees it.
            if (iv_header != null && result != null) {
                iv_header.setImageURI(result);
                iv_header.setLayoutParams(params);
                iv_header.setScaleType(ImageView.ScaleType.FIT_XY);
                mContainer.addView(iv_header);
                imageViews.add(iv_header);
                int childCount = mContainer.getChildCount();
                Log.i("test","==下载完成=="+imageViews.size()+"||"+"==childCount:"+childCount);
                myhsv.postInvalidate();
            }
        }
    }

    private int getWinWidth() {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    private int getWinHeight() {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * The MD5 slot comes from the single character just before the first dot in the file name. For
     * `pic3.png` that is '3', so the index is 3. A cached file with a matching MD5 is reused. A
     * mismatched one is deleted and null is returned without downloading. If there is no cached
     * file, a GET with a 5-second connect timeout writes the body to the cache, but only when the
     * response is 200; any other response returns null.
     */
    public Uri getImageURI(String path, File cache) throws Exception {
        String[] md5s= AutoUpdate.config.md5Pic;
        String[] strings=path.split("/");
        String name=strings[strings.length-1];
        char substring=name.charAt(name.indexOf(".")-1);
        int index=Integer.parseInt(substring+"");
        File file = new File(cache, name);
        Log.i("test","==name:"+name+"|"+"index:"+index);
        if (file.exists()) {
            String cacheMD5 = MD5Util.getFileMD5String(file);
            Log.i("test","==md5String:"+cacheMD5);
            if (cacheMD5.equalsIgnoreCase(md5s[index]))
                return Uri.fromFile(file);
            else
                file.delete();
        } else {
            URL url = new URL(path);
            HttpURLConnection conn = null;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                // Copies the body to the file in 1 KB chunks until the stream reports end of
                // input.
                while ((len = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                inputStream.close();
                fos.close();
                return Uri.fromFile(file);
            }

        }
        return null;
    }

    private void textSwitcherSetting(TextSwitcher ts){

        // Each tip line is a centered, white `TextView` built by this factory. The factory must be
        // set before the first `setText`, and the loading string is shown as the first tip.
        ts.setFactory(new ViewSwitcher.ViewFactory() {

            public View makeView() {
                TextView tv = new TextView(context, null);
                tv.setTextColor(context.getResources().getColor(R.color.white));
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        });
        tipsAnimation(ts,context.getString(ResourceUtil.getStringId(context,"ddl_tips_loading")));
    }

    /**
     * The text is set before the in and out animations are assigned, so the first switch for a
     * given `TextSwitcher` runs without them. Each later call uses the animations set by the call
     * before it.
     */
    private void tipsAnimation(TextSwitcher ts, String str){
        ts.setText(str);
        ts.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.move_in));
        ts.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.move_out));

    }
}
