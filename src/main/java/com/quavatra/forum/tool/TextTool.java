/*
 * Turns post text containing inline <img src="..."/> tags into a SpannableString whose spans draw
 * images over those tags. getSpannableString scans the tags from left to right and picks a source
 * by scheme. Local files and already-downloaded web images become clickable, screen-fitted spans
 * numbered in order. Missing web images start a download and get an empty placeholder, and any
 * other scheme is looked up as a drawable resource drawn at 25 dp. getFitScreenSpanFromFile does
 * the loading and scaling shared by the first two cases.
 */
package com.quavatra.forum.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.forum.R;
import com.quavatra.forum.clickimagespan.ClickableImageSpan;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class TextTool {
	public static String SAVE_PIC_PATH = CommonData.ALBUM_PATH +"diary/save/";




	public static SpannableString getSpannableString(
			TextView tv, int max ,final String content, final ClickableImageSpan.OnClickListener listener,OnDownloadListener downloadListener) {
		final SpannableString sp = new SpannableString(content);
        String firstPath = null;
        int index = 0;
        int start = 0;
        int end = 0;
		// Each pass searches from start, which the branches move past the handled tag's closing
		// "/>, so the loop ends once no later tag remains.
		while(content.indexOf("<img src=", start) != -1){
            int tagStart = content.indexOf("<img src=", start);

            //解析img标记
            int schemeEnd = content.indexOf("://" , tagStart);

            // indexOf from tagStart returns either a position at or after it or -1, so this test
            // means no "://" follows; the tag is then skipped, first by resetting start to it,
            // then by stepping 9 characters past "<img src=" on the next pass.
            if(schemeEnd < tagStart){
                if(start == tagStart){
                    start = tagStart + 9;
                    continue;
                }
                start = tagStart;
                continue;
            }

            String typeStr = content.substring(tagStart+10,schemeEnd);

            if(typeStr.equals("file")){
                end = content.indexOf("\"/>",start);

                String path = content.substring(tagStart+17,end);
                ClickableImageSpan drawable;
                if(new File(path).exists()){
                    drawable = getFitScreenSpanFromFile(tv.getContext(), max, path);
                }else{
                    drawable = new ClickableImageSpan(tv.getContext().getResources().getDrawable(R.drawable.ic_logo));
                }
                // Only clickable spans consume an index, so the indices count file and cached web
                // images in document order.
                drawable.setOnClickListener(index++, listener);
                start = end + 3;
                // The span runs from '<' up to and including '>', covering the whole tag on screen
                // while the text itself stays unchanged.
                sp.setSpan(drawable, tagStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if(firstPath == null){
                    firstPath = path;
                }
            }else if(typeStr.equals("http") || typeStr.equals("https")){
                end = content.indexOf("\"/>",tagStart+10);

                String url = content.substring(tagStart+10,end);
                // Downloaded images are looked up by the URL's hashCode under the diary picture
                // folder, so the same URL always maps to the same file.
                String path = WriteDiaryPicHelper.PIC_PATH+url.hashCode();
                File file = new File(path);
                if(file.exists()){
                    ClickableImageSpan drawable;
                    if(file.exists()){
                        drawable = getFitScreenSpanFromFile(tv.getContext(), max, path);
                    }else{
                        drawable = new ClickableImageSpan(tv.getContext().getResources().getDrawable(R.drawable.ic_logo)){
                            @Override
                            public void onClick(View view) {
                            }
                        };
                    }
                    drawable.setOnClickListener(index++, listener);

                    start = end + 3;
                    sp.setSpan(drawable, tagStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if(firstPath == null){
                        firstPath = path;
                    }
                }else{
                    // A missing file starts a download and shows an empty ColorDrawable, which
                    // takes no index and has no click handling.
                    DownLoadUtils downLoadUtils = new DownLoadUtils();
                    downLoadUtils.download(url);
                    downLoadUtils.setListener(downloadListener);
                    start = end + 3;
                    ImageSpan span = new ImageSpan(new ColorDrawable());
                    sp.setSpan(span,tagStart,start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }else{
                end = content.indexOf("\"/>",start);

                // The name starts 11 characters after the opening quote, so this branch expects a
                // scheme of exactly eight letters before "://".
                String drawableName = content.substring(tagStart +21, end);
                // getIdentifier resolves the name to a drawable resource in the app's own package,
                // and the drawable is then sized to a 25 dp square.
                int id = tv.getContext().getResources().getIdentifier(drawableName , "drawable" , tv.getContext().getPackageName());
                Drawable drawable = tv.getContext().getResources().getDrawable(id);
                drawable.setBounds(0, 0, DisplayUtil.dip2px(25) , DisplayUtil.dip2px(25));
                ImageSpan span = new ImageSpan(drawable);
                start = end + 3;
                sp.setSpan(span ,tagStart, start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
		}
		return sp;
	}

    /**
     * Loads the file synchronously through ImageLoader and sizes the drawable against the given
     * width. An image wider than a quarter of that width less 5 dp is scaled to the width less 20
     * dp with its aspect ratio kept; a smaller one keeps its natural size.
     */
    public static ClickableImageSpan getFitScreenSpanFromFile(Context context, int width, String path) {

        Drawable drawable;
        try{
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file:///"+  path);
            drawable = new BitmapDrawable(context.getResources(),bitmap);

            if (drawable.getIntrinsicWidth() > (width / 4 - DisplayUtil.dip2px(5))) {
                // Example: a width of 1080 and a dip2px(20) of 60 give 1020, so a 2040x1000 image
                // gets wr 0.5 and bounds of 1020x500.
                float wr = (float) (width -DisplayUtil.dip2px(20)) / drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, width -DisplayUtil.dip2px(20), (int) (drawable.getIntrinsicHeight() * wr));

            } else {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return new ClickableImageSpan(
                    drawable);
        }catch (Exception e){
            e.printStackTrace();
            // Any load failure yields an empty drawable span instead of an exception, so the
            // caller still gets a span to place.
            return new ClickableImageSpan(new ColorDrawable());
        }
    }
}
