/*
 * Feeds a ViewPager with one page per ReadModel. Every page is inflated up front in addList, and
 * src and viewLists grow together, so the Integer tag on each clickable view indexes both lists. A
 * single MediaPlayer serves all music pages, with playPosition and currentPlayMusic recording
 * which page owns it and whether a track is loaded. A Timer polls that state every 10 ms to move
 * the progress bar and reset the play icon when a track ends. Detaching the pager stops the timer
 * and releases the player. onClick handles play and pause, favorites (with a login prompt when no
 * user is signed in), and sharing.
 */
package com.beldenia.read.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.base.BaseApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.diary.activity.ReadDiaryActivity;
import com.beldenia.read.model.ReadModel;
import com.beldenia.read.network.FavoriteCenter;
import com.beldenia.read.network.ReadServer;
import com.beldenia.topic.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Each page is built once and kept here, at the same index as its model in src.
     * instantiateItem and destroyItem only attach and detach these views.
     */
    private List<View> viewLists;

    private Context context;

    private ViewPager viewPager;

    private List<ReadModel> src = new ArrayList<>();

    /**
     * Shared by every music page. It lives until the pager is detached.
     */
    final MediaPlayer mp =new MediaPlayer();

    /**
     * -1 means no page owns the player, and the timer task does nothing while it is -1.
     */
    private int playPosition=-1;//正在播放的pagerView的Position

    private  Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Stays null until onPrepared stores the attach URL. While it is null or empty, the next tap
     * on play loads a track instead of toggling one.
     */
    private String currentPlayMusic;//当前正在播放的音乐

    public ReadAdapter(ViewPager viewPager,Context context){
        viewLists = new ArrayList<>();
        this.context = context;
        this.viewPager = viewPager;

        // A Timer runs its tasks one at a time on its own background thread, which is why icon
        // changes from the task are posted with runOnUiThread.
        mTimer = new Timer();

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
               if(playPosition==-1){
                   return;
               }
                View currentView = viewLists.get(playPosition);
               if(currentView!=null){
                   final  ProgressBar progressBar = (ProgressBar)currentView.findViewById(R.id.progress);
                   int position = mp.getCurrentPosition();
                   // A loaded track, whether playing, paused or just ended, so the end check below
                   // also sees the track stop.
                   if(!TextUtils.isEmpty(currentPlayMusic)){
                       int duration = mp.getDuration();
                       if(progressBar==null){
                           return;
                       }
                       // Progress is in percent using integer math. For example, position 30000 ms
                       // of duration 120000 ms gives 25.
                       progressBar.setProgress(position * 100 / duration);
                       // Once a track has played to its end, the owner and URL are cleared, so the
                       // next tap on play reloads the track from the start.
                       if(position>=duration){
                           playPosition =-1;
                           currentPlayMusic = null;
                           final View tempView = currentView;
                           BaseApplication.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {

                                   ((ImageView)tempView.findViewById(R.id.play)).setImageResource(R.drawable.icon_read_play);
                               }
                           });

                       }
                   }
               }
            }
        };

        // The first run is immediate, then the task repeats every 10 ms for as long as the
        // adapter's timer lives.
        mTimer.schedule(mTimerTask,0,10);

        // The pager leaves the window when its screen is destroyed. The release runs as a task on
        // the timer thread, after the last progress check, and ends the timer.
        viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mTimerTask.cancel();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mTimer.cancel();
                        // Ends the timer thread and frees the player. Nothing here recreates
                        // either one, so both last only until the pager's first detach.
                        mp.release();
                    }
                }, 0);
            }
        });
    }



    /**
     * src.size() is read before the item is added and equals the index the item will get. For
     * example, with 10 items loaded and a batch of [music, unknown type, word], the music page is
     * tagged 10, the unknown item is skipped, and the word page is tagged 11.
     */
    public void addList(List<ReadModel> list){
        if(list!=null){
            for (int i=0;i<list.size();i++) {
               View view = this.getViewByModel(context,list.get(i),src.size());
               if(view!=null){
                   src.add(list.get(i));
                   viewLists.add(view);
               }

            }
        }

    }

    /**
     * The layout is chosen by type: "music", "word" or "article"; any other type gives null, and
     * addList leaves the item out. Every layout must contain
     * fav_count, share_count, fav_img and share_img. Clickable views carry an Integer tag that
     * onClick reads.
     */
    private View getViewByModel(Context context, ReadModel readModel,int position){
        View view = null;
        // readModel.type must be non-null, since equals is called on it.
        if(readModel.type.equals("music")){
            view = LayoutInflater.from(context).inflate(R.layout.module_read_music,null);
            ImageView imageView = (ImageView)view.findViewById(R.id.content_img);
            ImageLoader.getInstance().displayImage(readModel.pic,imageView);
            TextView nameTextView = (TextView)view.findViewById(R.id.name);
            TextView authorTextView = (TextView)view.findViewById(R.id.author);
            nameTextView.setText(readModel.title);
            authorTextView.setText(readModel.author);
            ImageView playImageView = (ImageView)view.findViewById(R.id.play);
            // Only music pages have a play button, so only their tag can reach the play branch of
            // onClick.
            playImageView.setTag(position);
            playImageView.setOnClickListener(this);
        }else if(readModel.type.equals("word")){
            view = LayoutInflater.from(context).inflate(R.layout.module_read_word,null);
            ImageView imageView = (ImageView)view.findViewById(R.id.img);
            ImageLoader.getInstance().displayImage(readModel.pic,imageView);
            TextView contentView = (TextView)view.findViewById(R.id.content);
            TextView authorView = (TextView)view.findViewById(R.id.author);
            contentView.setText(readModel.content);
            authorView.setText(readModel.author);
        }else if(readModel.type.equals("article")){
            view = LayoutInflater.from(context).inflate(R.layout.module_read_article,null);
            ImageView imageView = (ImageView)view.findViewById(R.id.img);
            ImageLoader.getInstance().displayImage(readModel.pic,imageView);
            TextView contentView = (TextView)view.findViewById(R.id.content);
            TextView titleView = (TextView)view.findViewById(R.id.title);
            TextView authorView = (TextView)view.findViewById(R.id.author);
            contentView.setText(readModel.content);
            authorView.setText(readModel.author);
            titleView.setText(readModel.title);

        }
        if(view==null){
            return null;
        }

        TextView favNumView = (TextView)view.findViewById(R.id.fav_count);
        TextView shareNumView = (TextView)view.findViewById(R.id.share_count);
        favNumView.setText(readModel.favCount+"");
        shareNumView.setText(readModel.shareCount+"");


        ImageView favImageView = (ImageView)view.findViewById(R.id.fav_img);
        ImageView shareImageView = (ImageView)view.findViewById(R.id.share_img);
        favImageView.setTag(position);
        shareImageView.setTag(position);
        favImageView.setOnClickListener(this);
        shareImageView.setOnClickListener(this);

        // The favorite icon reflects FavoriteCenter at build time only. After that, onClick sets
        // the icon itself, because pages are never rebuilt.
        if(FavoriteCenter.isFavorite(readModel)==null){
            favImageView.setImageResource(R.drawable.icon_read_fav);
        }else{
            favImageView.setImageResource(R.drawable.icon_read_fav_saved);

        }


        return view;
    }

    @Override
    public int getCount() {
        return viewLists.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, as returned by instantiateItem.
        return view == object;
    }

    /**
     * The view is detached but stays in viewLists, so the same view, with its state, is added back
     * later.
     */
    @Override
    public void destroyItem(View container, int position , Object object) {
        ((ViewPager) container).removeView(viewLists.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(viewLists.get(position),0);
        return viewLists.get(position);
    }

    /**
     * Null when nothing is loaded, otherwise the createdAt of the last item added, the field the
     * list is ordered and paged by.
     */
    public Date getLastDate(){
        // Returning null for an empty list is what makes the first ReadServer request fetch the
        // first batch.
        if(src.size()==0){
            return null;
        }
        return src.get(src.size() - 1).createdAt;
    }


    /**
     * Holds the objectIds already shared through this adapter; only whether a key is present
     * matters. This limits the share-count increment to once per item for the adapter's lifetime.
     */
    private HashMap<String,String> shareMap = new HashMap<>();

    @Override
    public void onClick(View v) {

        // The tag set in getViewByModel, which is the index into both src and viewLists.
        final int position = (Integer)v.getTag();
        final ReadModel readModel = src.get(position);

        if(v.getId()==R.id.play) {
            // The playing page is taken from the pager's current item, not from the tag. A track
            // loaded on another page gives way: that page shows play again and this one loads its own.
            if(playPosition!=-1 && playPosition!=viewPager.getCurrentItem()){
                ((ImageView)viewLists.get(playPosition).findViewById(R.id.play)).setImageResource(R.drawable.icon_read_play);
                viewLists.get(playPosition).findViewById(R.id.play_loading).setVisibility(View.GONE);
                currentPlayMusic = null;
            }
            playPosition = viewPager.getCurrentItem();

            final ImageView imageView = (ImageView)v;
            // A non-empty value means a track is already prepared for this page, so the tap
            // toggles between pause and start.
            if(!TextUtils.isEmpty(currentPlayMusic)){

               if(mp.isPlaying()){
                   mp.pause();
                   imageView.setImageResource(R.drawable.icon_read_play);
               }else{
                   mp.start();
                   imageView.setImageResource(R.drawable.icon_read_pause);
               }
            } else{
                try {
                    final View loadingView = viewLists.get(playPosition).findViewById(R.id.play_loading);
                    loadingView.setVisibility(View.VISIBLE);
                    // reset puts the player back into its idle state so setDataSource is allowed
                    // whatever state it was in before.
                    mp.reset();
                    mp.setDataSource(readModel.attach);
                    // Prepared off the UI thread; the listener starts playback when it is ready.
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            loadingView.setVisibility(View.GONE);
                            mp.start();
                            imageView.setImageResource(R.drawable.icon_read_pause);
                            currentPlayMusic =  readModel.attach;
                        }
                    });
                    // Until onPrepared runs, currentPlayMusic stays null, so another tap during
                    // loading resets the player and starts preparing again.
                    mp.prepareAsync();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }else if(v.getId()==R.id.fav_img){
            final ImageView imageView = (ImageView)v;
            AVUser avUser = AVUser.getCurrentUser();
            // With no signed-in user, the login dialog is shown. Replaying the click sends the
            // same view back through this branch with the new user.
            if(avUser==null){
                BaseApplication.applicationContext.popLoginDialog((Activity)context, (text, index) -> {
                    if (index == 0) {//登录成功后重新触发点击
                        v.performClick();
                    }
                });
            }else{
                // isFavorite returns the saved record, or null when the item is not a favorite.
                if(FavoriteCenter.isFavorite(readModel)!=null){
                    // Deletes the record that isFavorite returns. On success only the icon
                    // changes; the count text is left as it is.
                    FavoriteCenter.deleteFavirateModel(FavoriteCenter.isFavorite(readModel), new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e==null){
                                imageView.setImageResource(R.drawable.icon_read_fav);
                            }
                        }
                    });
                }else{
                    ReadServer.favoriteModel(readModel, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e==null){
                                imageView.setImageResource(R.drawable.icon_read_fav_saved);
                                TextView tv = (TextView)((ViewGroup)imageView.getParent()).findViewById(R.id.fav_count);
                                // Shows readModel.favCount as it stands when the save succeeds.
                                tv.setText(readModel.favCount+"");
                            }
                        }
                    });
                }
            }
        }else if(v.getId()==R.id.share_img){

            // The first share of an item here sends an increment of shareCount for that objectId
            // and saves it in the background with no callback. The local count is raised by 1 so
            // the text updates at once.
            if(shareMap.get(readModel.objectId)==null){
                AVObject avObject = AVObject.createWithoutData("ReadModel",readModel.objectId);
                avObject.increment("shareCount");
                avObject.setFetchWhenSave(true);
                avObject.saveInBackground();
                readModel.shareCount = readModel.shareCount + 1;
                shareMap.put(readModel.objectId,readModel.objectId);
            }

            TextView tv = (TextView)((ViewGroup)v.getParent()).findViewById(R.id.share_count);
            tv.setText(readModel.shareCount+"");

            // Every page layout that can be shared must contain a ScrollView with id
            // scroll_layout. Its content is drawn into the bitmap handed to the share panel.
            ScrollView scrollView = (ScrollView)viewLists.get(position).findViewById(R.id.scroll_layout);
            Bitmap bitmap = ReadDiaryActivity.getBitmapByView(scrollView);

            PopWindowsHelp.popShareImagePanel(scrollView,bitmap);
        }
    }
}
