// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location, not served by any registry).
//
// Where the location comes from: the SharedPreferences file "baidu_location", keys
// "city", "district" and "street". When "city" is set, start()
// reports a BDLocation with that city and the district/street given (empty when not given); when
// it is not set, it reports a failure: a BDLocation whose getCity() is null. A test sets e.g.
//   context.getSharedPreferences("baidu_location", 0).edit().putString("city", "杭州市")
//       .putString("district", "西湖区").putString("street", "文三路").commit();
// Each start() gives one report, posted to the main thread (so it arrives after the caller's
// start() returns); stop() drops a report that has not arrived yet.
package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String SETTINGS = "baidu_location";
    private static final String KEY_CITY = "city";
    private static final String KEY_DISTRICT = "district";
    private static final String KEY_STREET = "street";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            String city = sp.getString(KEY_CITY, null);
            BDLocation location = city == null || city.isEmpty() ? new BDLocation(null, null, null)
                    : new BDLocation(city, sp.getString(KEY_DISTRICT, ""), sp.getString(KEY_STREET, ""));
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** The options change nothing here (see LocationClientOption). */
    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        handler.removeCallbacks(report);
    }
}
