/*
 * Lets the user create a new expense or income category by typing a name and picking an icon from
 * a grid. The "mode" extra decides the title, the number of icons and the drawable prefix. Save
 * returns a CategoryModel in the result Intent with RESULT_OK, and cancel returns RESULT_CANCELED.
 * The grid click handler stores the chosen position in selectIndex, and the grid adapter reads it
 * to highlight that cell.
 */
package com.quavatra.bill.module.settings.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.KeyboardPatch;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;

public class AddCategoryActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{

    private GridView gridView;
    private CategoryItemAdapter adapter;
    private TextView title;
    private TextView cancel, save;
    private EditText editText;
    private RelativeLayout addedit_layout;

    /**
     * Stays -1 until onCreate reads the intent. The grid adapter's getCount and getView depend on
     * it, so it must be set before the adapter is attached.
     */
    private int mode = -1;
    /**
     * Zero-based grid position of the chosen icon; the first icon is chosen by default.
     */
    private int selectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An intent with no "mode" extra is treated as an expense category.
        mode = getIntent().getIntExtra("mode", WriteBillActivity.MODE_ZHICHU);
        setContentView(R.layout.activity_add_category);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter = new CategoryItemAdapter());
        title = (TextView) findViewById(R.id.title);
        if (mode == WriteBillActivity.MODE_ZHICHU)
        {
            title.setText("新增支出类别");
        }
        else
        {
            title.setText("新增收入类别");
        }
        cancel = (TextView) findViewById(R.id.cancel);
        save = (TextView) findViewById(R.id.save);
        cancel.setOnClickListener(this);
        save.setOnClickListener(this);

        editText = (EditText) findViewById(R.id.edit);
        addedit_layout = (RelativeLayout) findViewById(R.id.addedit_layout);
        addedit_layout.setOnClickListener(this);

        KeyboardPatch keyboardPatch = new KeyboardPatch(this, findViewById(R.id.space));
        keyboardPatch.enable();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectIndex = position;
        // Redraws every cell, so the previously selected cell loses its highlight and the new one
        // gains it.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        if (v == cancel)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (v == save)
        {
            String text = editText.getText().toString();
            // Only an empty name is rejected; a name made of spaces passes this check.
            if (TextUtils.isEmpty(text))
            {
                ToastTool.showToast("请输入类别名称");
                return;
            }

            Intent intent = new Intent();
            CategoryModel categoryModel = new CategoryModel();
            categoryModel.mode = mode;
            categoryModel.name = text;
            // Drawable names are one-based, so grid position 0 becomes picIndex 1, which
            // CategoryAdapter resolves to jz_1_normal or sr_1_normal. Duplicate names are not
            // checked here; CategoryActivity.onActivityResult rejects them.
            categoryModel.picIndex = selectIndex + 1;
            categoryModel.use = true;
            // CategoryActivity reads this back with getSerializableExtra under the same "model"
            // key.
            intent.putExtra("model", categoryModel);
            setResult(RESULT_OK, intent);
            finish();

        }
        else if (v == addedit_layout)
        {
            // Tapping anywhere on the surrounding layout asks the input method to show the
            // keyboard for the name field, with no extra flags.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    private class CategoryItemAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // The grid has a fixed size of 18 expense icons or 5 income icons. A cell with no
            // matching drawable name gets resource id 0.
            if (mode == WriteBillActivity.MODE_ZHICHU)
            {
                return 18;
            }
            else
            {
                return 5;
            }

        }

        @Override
        public Object getItem(int position)
        {
            // Click handling uses only the position, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a fresh view on every call without reusing convertView. The text label is
            // hidden so that only the icon shows.
            View view = getLayoutInflater().inflate(R.layout.weather_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setVisibility(View.GONE);

            int normalId = 0;
            int clickId = 0;
            if (mode == WriteBillActivity.MODE_ZHICHU)
            {
                // The position is shifted to the one-based drawable numbering: cell 0 uses
                // jz_1_normal and jz_1_click.
                normalId = parent.getResources().getIdentifier("jz_" + (position + 1) + "_normal", "drawable", parent.getContext().getPackageName());
                clickId = parent.getResources().getIdentifier("jz_" + (position + 1) + "_click", "drawable", parent.getContext().getPackageName());
            }
            else
            {
                normalId = parent.getResources().getIdentifier("sr_" + (position + 1) + "_normal", "drawable", parent.getContext().getPackageName());
                clickId = parent.getResources().getIdentifier("sr_" + (position + 1) + "_click", "drawable", parent.getContext().getPackageName());
            }

            if (selectIndex == position)
            {

                // The selected cell passes its click drawable for both selector arguments, while
                // other cells pass the normal drawable first and the click drawable second.
                imageView.setImageDrawable(SelectorHelp.newSeletor(AddCategoryActivity.this, clickId, clickId));
            }
            else
            {
                imageView.setImageDrawable(SelectorHelp.newSeletor(AddCategoryActivity.this, normalId, clickId));
            }

            return view;
        }

    }
}
