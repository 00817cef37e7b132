/*
 * Builds the discovery screen: a forum list whose header is a grid of feature tiles, plus an
 * unread-comment badge and two header icons. The constructor runs the whole setup in order. It
 * inflates the layout, creates views, attaches listeners, shows cached forums and fetches from the
 * network only when the cache is empty. It then queries the unread count, trims the local read and
 * vote tables, and starts a background download of per-version channel and ad settings. Background
 * threads write forumList and persisted settings and hand UI work back to the main thread. The tag
 * field remembers which action asked for a login so onLogin can resume it.
 */
package com.quavatra.bill.module.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.quavatra.addam.AdHelper;
import com.quavatra.answer.QandATool;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.HttpClientHelper;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.module.book.BookActivity;
import com.quavatra.bill.module.stars.StarDetailActivity;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.CreateForumActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.cache.ForumCache;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.network.ForumServer;
import com.sign.Base64;
import com.beldenia.astro.AstroCoupleActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header icons, item listener for forum rows and login
 * listener for the tile and comment flows; every navigation path casts getContext() to Activity,
 * so the view must be created with an Activity context.
 */
public class DiscoveryMainView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener,ILoginListener {
    /**
     * The grid click handler compares each tile's text with these constants, so a tile's label
     * also selects its action; changing one of them changes which tile gets the native screen
     * instead of the web page.
     */
    private static final String MEIRIQIAN = "\u6bcf\u65e5\u4e00\u8a00";
    private static final String XINGPAN = "\u661f\u5ea7\u5408\u76d8";
    private static final String XINGZUO = "\u661f\u5ea7\u8fd0\u52bf";
    private static final String XIAOSHUO = "\u5c0f\u8bf4";
    private GridView gridView;
    private ListView listView;
    private DiscoveryAdapter adapter;
    private ImageView imgLeft, imgRight;
    /**
     * Null or empty means nothing is loaded yet; filled from the cache on the UI thread or by the
     * thread-pool task in getForumFromNet, and shown through showForum.
     */
    private List<ForumModel> forumList;
    /**
     * Blank spacer added as the list's footer; its height is set only through resetSpaceHeight.
     */
    private View footView;
    private View headerView = null;
    private TextView unread;
    /**
     * Holds "comment" or "book" while a login dialog may be open, so onLogin knows which screen to
     * open afterwards; empty until one of those actions is tapped.
     */
    private String tag = "";
    private DiscoverItemAdapter discoverItemAdapter;

    public DiscoveryMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.module_forum, this);
        BaseSwipeBackActivity.setColor((Activity) getContext(), this);
        // getViews must run before initListeners because it creates gridView, imgLeft and
        // imgRight, which initListeners dereferences.
        getViews();
        initListeners();
        // A failed cache read is only printed, so the check below still sees an empty list and
        // falls back to the network.
        try {
            loadLocalData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (forumList == null || forumList.size() == 0) {
            getForumFromNet();
        }
        getUnReadFromNet();
        // Runs the database count and delete on the constructing thread, before checkChannel
        // starts its background work.
        clearData();

        checkChannel();
    }

    // Loads the remote config for this app version and stores the entries matching the current channel
    private void checkChannel() {
        // The four ad channel keys are blanked before the request, so they end up set only if this
        // run's matching entry lists the current channel; check_info is not blanked here, so a
        // value saved by an earlier run stays.
        RhythmUtil.saveValue("gdt_channel", "");
        RhythmUtil.saveValue("gdt_banner_channel", "");
        RhythmUtil.saveValue("tou_channel", "");
        RhythmUtil.saveValue("tou_banner_channel", "");
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String appIndexUrl = null;
                try {
                    // The file name includes the installed versionName; if the package lookup
                    // fails, appIndexUrl stays null.
                    appIndexUrl = "http://conf.vendor.example/app/android/com.yima.dayima/xbwl/" + getContext().getPackageName() + "/check_" + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName + ".txt";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                HttpGet httpGet = new HttpGet(appIndexUrl);

                HttpClient httpClient = HttpClientHelper.getHttpClient();
                try {
                    // The body is expected to be a JSON array of objects, each with at least
                    // string fields version and channel; a missing field throws and ends the loop.
                    HttpResponse response = httpClient.execute(httpGet);
                    String json = EntityUtils.toString(response.getEntity(), "utf-8");
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String version = jsonObject.getString("version");
                        String channel = jsonObject.getString("channel");
                        // Only the first entry whose version equals LOCAL_VERSION is applied,
                        // because the break below stops the scan; with entries for "1.0" then
                        // "2.0" and LOCAL_VERSION "2.0", only the second is used.
                        if (CommonData.LOCAL_VERSION.equals(version)) {
                            // This is a substring test on the whole list string, and the whole
                            // list is stored rather than the id: channelId "abc" matches "abc,def"
                            // and check_info becomes "abc,def".
                            if (channel.contains(CommonData.channelId)) {
                                RhythmUtil.saveValue("check_info", channel);
                            }
                            // Each ad channel list is stored only when it mentions the current
                            // channel; otherwise the key keeps the empty value from the reset
                            // above.
                            if (jsonObject.has("gdt_channel") && jsonObject.getString("gdt_channel").contains(CommonData.channelId)) {
                                RhythmUtil.saveValue("gdt_channel", jsonObject.getString("gdt_channel"));
                            }
                            if (jsonObject.has("gdt_banner_channel") && jsonObject.getString("gdt_banner_channel").contains(CommonData.channelId)) {
                                RhythmUtil.saveValue("gdt_banner_channel", jsonObject.getString("gdt_banner_channel"));
                            }
                            if (jsonObject.has("tou_channel") && jsonObject.getString("tou_channel").contains(CommonData.channelId)) {
                                RhythmUtil.saveValue("tou_channel", jsonObject.getString("tou_channel"));
                            }
                            if (jsonObject.has("tou_banner_channel") && jsonObject.getString("tou_banner_channel").contains(CommonData.channelId)) {
                                RhythmUtil.saveValue("tou_banner_channel", jsonObject.getString("tou_banner_channel"));
                            }
                            // Unlike the channel lists, the values from here on are stored
                            // whenever the key is present, with no channel test.
                            if (jsonObject.has("delay_time")) {
                                RhythmUtil.saveValue("delay_time", jsonObject.getString("delay_time"));
                            }

                            if (jsonObject.has("vip1")) {
                                RhythmUtil.saveValue("vip1", jsonObject.getString("vip1"));

                            }
                            if (jsonObject.has("vip2")) {
                                RhythmUtil.saveValue("vip2", jsonObject.getString("vip2"));

                            }
                            if (jsonObject.has("vip3")) {
                                RhythmUtil.saveValue("vip3", jsonObject.getString("vip3"));

                            }
                            // Ad ids are both persisted and copied into AdHelper's static fields,
                            // so they take effect in this process without rereading storage.
                            if (jsonObject.has("gdt_splash_id")) {
                                RhythmUtil.saveValue("gdt_splash_id", jsonObject.getString("gdt_splash_id"));
                                AdHelper.gdt_splash_id = jsonObject.getString("gdt_splash_id");
                            }
                            if (jsonObject.has("gdt_banner_id")) {
                                RhythmUtil.saveValue("gdt_banner_id", jsonObject.getString("gdt_banner_id"));
                                AdHelper.gdt_banner_id = jsonObject.getString("gdt_banner_id");
                            }
                            if (jsonObject.has("gdt_appkey")) {
                                RhythmUtil.saveValue("gdt_appkey", jsonObject.getString("gdt_appkey"));
                                AdHelper.gdt_appkey = jsonObject.getString("gdt_appkey");
                            }
                            if (jsonObject.has("toutiao_splash_id")) {
                                RhythmUtil.saveValue("toutiao_splash_id", jsonObject.getString("toutiao_splash_id"));
                                AdHelper.toutiao_splash_id = jsonObject.getString("toutiao_splash_id");
                            }
                            if (jsonObject.has("toutiao_banner_id")) {
                                RhythmUtil.saveValue("toutiao_banner_id", jsonObject.getString("toutiao_banner_id"));
                                AdHelper.toutiao_banner_id = jsonObject.getString("toutiao_banner_id");
                            }

                            if (jsonObject.has("toutiao_app_key")) {
                                RhythmUtil.saveValue("toutiao_app_key", jsonObject.getString("toutiao_app_key"));
                                AdHelper.toutiao_app_key = jsonObject.getString("toutiao_app_key");
                            }

                            // The server setting is saved before initAVOSCloud is called, and that
                            // call runs on this pool thread rather than the UI thread.
                            if (jsonObject.has("avoscloud_server_api")) {
                                RhythmUtil.saveValue("avoscloud_server_api", jsonObject.getString("avoscloud_server_api"));

                                //初始化Server
                                AppContext.initAVOSCloud(getContext());
                            }
                            break;

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The shared client is shut down and released after every attempt, whether or not
                // the request succeeded.
                httpClient.getConnectionManager().shutdown();
                HttpClientHelper.release();

                // check_info may come from this run or an earlier one; the adapter call is posted
                // to the UI thread because this code runs on a pool thread.
                if (!TextUtils.isEmpty(RhythmUtil.getValue("check_info"))) {
                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            discoverItemAdapter.showYouhuiquan();
                        }
                    });
                }
            }
        });

    }

    private void loadLocalData() {
        // ForumCache.load can return null, in which case nothing is shown and the constructor
        // falls back to the network.
        forumList = ForumCache.load(ForumCache.FORUM_CACHE);
        if (forumList != null) {
            showForum();
        }
    }

    private void getViews() {
        imgLeft = (ImageView) findViewById(com.quavatra.forum.R.id.tvLeft);
        findViewById(R.id.search_layout).setVisibility(View.GONE);
        imgRight = (ImageView) findViewById(com.quavatra.forum.R.id.imgRight);
        unread = (TextView) findViewById(com.quavatra.forum.R.id.unread);

        listView = (ListView) findViewById(com.quavatra.forum.R.id.listview);
        // Inflated without a parent and added as the list's header, so list positions are shifted
        // by one relative to the forum adapter; onItemClick undoes that shift.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.module_discovery_top, null);
        gridView = (GridView) headerView.findViewById(R.id.grid);
        gridView.setAdapter(discoverItemAdapter = new DiscoverItemAdapter());
        listView.addHeaderView(headerView);
        // Header and footer are both added before setAdapter, which older Android versions require
        // for ListView headers and footers.
        listView.addFooterView(footView = new View(getContext()));
        footView.setBackgroundColor(Color.WHITE);
        // The footer swallows touches so the spacer cannot be clicked
        footView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listView.setAdapter(adapter = new DiscoveryAdapter());
        listView.setOnItemClickListener(this);
        listView.setSelector(SelectorHelp.newSeletor(Color.WHITE, 0xFFE0E0E0));
        listView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Uses AbsListView.LayoutParams because the footer is a ListView child; the height is in
     * pixels, for example 120 gives a 120-pixel blank strip after the last forum.
     */
    public void resetSpaceHeight(int height) {
        android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        footView.setLayoutParams(layoutParams);
    }

    private void initListeners() {
        gridView.setSelector(SelectorHelp.newSeletor(Color.WHITE, 0xFFE0E0E0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The four named tiles open native screens; every other tile reaches the final
                // branch, which opens a web page with the tile's text as title and its url as the
                // page.
                if (discoverItemAdapter.getItem(position).text.equals(XINGZUO)) {
                    Intent intent = new Intent(getContext(), StarDetailActivity.class);
                    intent.putExtra("more_item_type", "0");
                    getContext().startActivity(intent);
                } else if(discoverItemAdapter.getItem(position).text.equals(MEIRIQIAN)) {
                    Intent intent = new Intent(getContext(), OneActivity.class);
                    getContext().startActivity(intent);
                }else if(discoverItemAdapter.getItem(position).text.equals(XINGPAN)) {
                    Intent intent = new Intent(getContext(), AstroCoupleActivity.class);
                    getContext().startActivity(intent);
                }else if(discoverItemAdapter.getItem(position).text.equals(XIAOSHUO)) {
                    // A true result from showLoginDialog leaves the work to a later onLogin call,
                    // which reads tag; a false result calls onLogin at once with the current user
                    // id and type 0.
                    tag = "book";
                    if (!QandATool.showLoginDialog((Activity) getContext(), DiscoveryMainView.this)) {
                        onLogin(BillUserCenter.getInstance().getUserId(), 0);
                    }
                }else {
                    Intent intent = new Intent(getContext(), WebH5Activity.class);
                    intent.putExtra("title",discoverItemAdapter.getItem(position).text );
                    intent.putExtra("url",discoverItemAdapter.getItem(position).url );
                    getContext().startActivity(intent);
                }
            }
        });



        imgRight.setOnClickListener(this);
        imgLeft.setOnClickListener(this);
    }

    /**
     * The empty check is repeated because this method is public; the fetched list is cached before
     * being shown, and a null result leaves the current list and screen unchanged.
     */
    public void getForumFromNet() {
        if (forumList == null || forumList.size() == 0) {
            ThreadPool.execute(new Runnable() {
                public void run() {
                    forumList = ForumServer.getPublishedForum(0);
                    if (forumList != null) {
                        ForumCache.save(ForumCache.FORUM_CACHE, forumList);
                        BaseApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showForum();
                            }

                        });

                    }
                }
            });
        }
    }

    /**
     * Touches the adapter, so it must run on the UI thread; the background fetch posts it there.
     */
    public void showForum() {
        adapter.setList(forumList);
        adapter.notifyDataSetChanged();
    }


    public void onClick(View v) {
        // The right icon opens forum creation with no login check; the left icon needs a login and
        // shares the "comment" path with onLogin.
        if (v == imgRight) {
            Activity activity = (Activity) getContext();
            activity.startActivity(new Intent(activity, CreateForumActivity.class));
        } else if (v == imgLeft) {
            tag = "comment";
            // When a dialog is shown, navigation waits for onLogin, which sees tag "comment" and
            // opens the same screen.
            if (QandATool.showLoginDialog((Activity) getContext(), this)) {
                return;
            }
            unread.setVisibility(View.GONE);
            Activity activity = (Activity) getContext();
            activity.startActivity(new Intent(activity, CommentToMeActivity.class));
        }
    }

    /**
     * The tables are not trimmed: once one holds more than 10000 rows, every row of it is deleted,
     * so 10001 read records become 0 while exactly 10000 are kept; a SQL error is printed and
     * skips the rest.
     */
    public void clearData() {
        try {
            if (CommDao.queryWhere(ReadRecord.class).countOf() > 10000) {
                CommDao.deleteBuilder(ReadRecord.class).delete();
            }
            if (CommDao.queryWhere(VoteRecord.class).countOf() > 10000) {
                CommDao.deleteBuilder(VoteRecord.class).delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header tile grid, and forum rows start at 1, so position 3 maps to
        // adapter item 2.
        if (position == 0) {
            return;
        }
        ForumModel model = adapter.getItem(position - 1);
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, PostListActivity.class);
        intent.putExtra("forum", model);
        activity.startActivity(intent);
    }

    public void getUnReadFromNet() {
        // The stored value is a decimal long, and an empty value means 0, which asks for unread
        // comments from the beginning; this method reads the key but never writes it.
        String lastRead = RhythmUtil.getValue("LAST_FORUM_UNREAD");
        long since = 0;
        if (!TextUtils.isEmpty(lastRead)) {
            since = Long.parseLong(lastRead);
        }
        ForumServer.getUnReadComment(since, AVUser.getCurrentUser(), new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                // On error the badge is left as it was; a zero count hides it and a positive count
                // shows it, for example "5".
                if (e == null) {
                    if (count > 0) {
                        unread.setVisibility(VISIBLE);
                        unread.setText(count + "");
                    } else {
                        unread.setVisibility(GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onLogin(String openId, int type) {
        // Only type 0 is handled; the tag set before the login decides which screen opens.
        if(type == 0) {
            unread.setVisibility(View.GONE);
            if("comment".equals(tag)) {
                Activity activity = (Activity) getContext();
                activity.startActivity(new Intent(activity, CommentToMeActivity.class));
            }else if("book".equals(tag)){
                Intent mIntent = new Intent(getContext(), BookActivity.class);
                String json_result = "";
                // LOGIN_STATUS "qq" selects the stored qq result; any other value, including
                // empty, selects the weixin result.
                if("qq".equals(RhythmUtil.getValue("LOGIN_STATUS"))) {
                    json_result = RhythmUtil.getValue("qq_json_result");
                }else {
                    json_result = RhythmUtil.getValue("weixin_json_result");
                }
                // This base address is used when no stored login result exists or when building
                // the signed address throws.
                String url = "http://nsrl.gungunbook.com";
                if(!TextUtils.isEmpty(json_result)) {
                    try {
                        // The timestamp is in seconds; the sign is the MD5 of these same
                        // parameters with the app secret appended, and userinfo is the stored
                        // login JSON as UTF-8 bytes in Base64.
                        String para = "appKey=YOUR_APP_KEY&redirect=http://nsrl.gungunbook.com&timestamp="+System.currentTimeMillis()/1000
                                +"&uid="+BillUserCenter.getInstance().getUserId();
                        url = "http://user.gungunbook.com/index.php/Channel2/NsrlConnect?"+para+"&sign="+RhythmUtil.getMD5(para+"&appSecret=YOUR_APP_SECRET")
                                +"&userinfo="+ Base64.encode(json_result.getBytes("utf-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mIntent.putExtra("url", url);
                getContext().startActivity(mIntent);
            }
        }
    }

    /**
     * A null url marks a tile handled by a native screen in the grid click handler.
     */
    private class DiscoverItemModel  {
        public String url;
        public int resId;
        public String text;
        public DiscoverItemModel(String url,int resId, String text) {
            this.url = url;
            this.resId = resId;
            this.text = text;

        }
    }
    private class DiscoverItemAdapter extends BaseAdapter{
        /**
         * Insertion order is the grid order; positions received by the grid click handler index
         * this list directly.
         */
        private List<DiscoverItemModel> list = new ArrayList<>();

        public DiscoverItemAdapter() {
            list.add(new DiscoverItemModel(null, R.drawable.discovery_star, XINGZUO));
            list.add(new DiscoverItemModel(null, R.drawable.icon_haoyouhepan, XINGPAN));
            list.add(new DiscoverItemModel(null, R.drawable.setting_gongzhonghao, MEIRIQIAN));
            list.add(new DiscoverItemModel(null, R.drawable.discovery_book, XIAOSHUO));
            // Only the tiles from here on carry a url and reach the web-page branch of the grid
            // click handler.
            list.add(new DiscoverItemModel("http://www.vendor.example/xbwl/jzys/haoma.html", R.drawable.discovery_haoma, "号码解析"));
            list.add(new DiscoverItemModel("http://www.vendor.example/xbwl/jzys/xingming.html", R.drawable.discovery_xingming, "姓名测算"));
            list.add(new DiscoverItemModel("http://www.vendor.example/xbwl/jzys/qiming.html", R.drawable.discovery_baobao, "宝宝起名"));
            list.add(new DiscoverItemModel("http://www.vendor.example/xbwl/jzys/yinyuan.html", R.drawable.discovery_yinyuan, "姻缘分析"));
            list.add(new DiscoverItemModel("http://www.vendor.example/xbwl/jzys/hehun.html", R.drawable.discovery_hehun, "八字合婚"));

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public DiscoverItemModel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when given one and rebinds its image and text by id on every
            // call.
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_discover_item,null);
            }
            ((ImageView)convertView.findViewById(R.id.img)).setImageResource(getItem(position).resId);
            ((TextView)convertView.findViewById(R.id.text)).setText(getItem(position).text);
            return convertView;
        }

        public void showYouhuiquan() {
        }
    }
}
