/*
 * Shows the twelve zodiac signs in a grid and hands the tapped one back to the caller. The back
 * button only calls finish() without setting a result, so the caller gets RESULT_CANCELED. An item
 * tap returns the grid position under the extra "star". StarAdapter reads the three public arrays,
 * which share one index: a sign's name, date range and key all sit at the same position.
 * StarDetailView and the tests depend on that order.
 */
package com.quavatra.starts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

/**
 * Zodiac picker: a tap on one of the 12 signs finishes with RESULT_OK and the int extra "star" (0..11).
 */
public class ChooseStarActivity extends BaseSwipeBackActivity {

    /**
     * Entry i here belongs with STAR_DATES[i] and STAR_KEYS[i]. Reordering one array without the
     * others mislabels signs or saves the wrong key.
     */
    public static final String[] STAR_NAMES = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};
    /**
     * Each range is display text only and is never parsed. The tenth entry spans the year end, so
     * the ranges cannot be compared as numbers.
     */
    public static final String[] STAR_DATES = {"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22", "7.23-8.22", "8.23-9.22",
            "9.23-10.23", "10.24-11.22", "11.23-12.21", "12.22-1.19", "1.20-2.18", "2.19-3.20"};
    /** Keys the fortune service and the "stars_key" setting use, in the order of STAR_NAMES. */
    public static final String[] STAR_KEYS = {"baiyang", "jinniu", "shuangzi", "juxie", "shizi", "chunv",
            "tiancheng", "tianxie", "sheshou", "mojie", "shuiping", "shuangyu"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_star);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new StarAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position equals the sign index because the adapter lists tiles in STAR_NAMES
                // order. For example, tapping the fourth tile returns 3, which is "juxie" in
                // STAR_KEYS.
                data.putExtra("star", position);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private static class StarAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return STAR_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return STAR_NAMES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused unchanged, so the image and text below are set on every
            // call to keep a reused row from showing an earlier sign.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_discover_item, null);
            }
            ((ImageView) convertView.findViewById(R.id.img)).setImageResource(R.drawable.discovery_star);
            ((TextView) convertView.findViewById(R.id.text)).setText(STAR_NAMES[position] + "\n" + STAR_DATES[position]);
            return convertView;
        }
    }
}
