/*
 * Lets the user enter a new bill or edit one passed in the intent extra "bill": an amount, a
 * category from a grid, a date and a note, then stores it through CommDao. The amount field is fed
 * only by an in-layout NumberKeyBoard that works as a small adding machine. Its listener keeps a
 * running total and a pending operator in four fields declared at the end of the class. Key 11 of
 * the keyboard doubles as a save key and an equals key, and its label is the only record of which
 * role it has. Saving first folds any pending operation into the total, so a typed sum such as
 * "12+5" is stored as its result.
 */
package com.quavatra.bill.module.bill;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.bill.tool.KeyboardPatch;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryManager;
import com.quavatra.bill.module.settings.category.CategoryModel;
import com.umeng.analytics.MobclickAgent;
import com.zhy.changeskin.SkinManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Mode values double as the category list key for CategoryManager and as the type stored in
 * BillModel.
 */
public class WriteBillActivity extends BaseSwipeBackActivity implements OnClickListener {

	public static final int MODE_ZHICHU = 0;
	public static final int MODE_SHOURU = 1;

	private Context mContext;
	private NumberKeyBoard numberKeyboard;
	private Keyboard keyboard;
	private LinearLayout layoutKeyboard;
	private TextView zhichuTitle;
	private TextView shouruTitle;
	private ImageView cancel;
	private ImageView imgCalendar;
	private TextView tvDate;
	private TextView save;
	private EditText valueEditText;
	private TextView tvEmpty;
	private EditText extraEditText;
	private GridView gridView;
	private BillItemAdpater billItemAdpater;
	/**
	 * Starts at -1 so the first switchTitle call never matches and always loads the category list.
	 */
	private int currentMode = -1;
	/**
	 * Index into the adapter list, or -1 when nothing is chosen; the trailing custom cell is never
	 * a valid selection.
	 */
	private int selectIndex = -1;
	private UIDatePicker datePicker;
	private RelativeLayout layoutDate;
	/**
	 * Formats only the day of the month, which is all the date button shows.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd");
	private BillModel model;

	public static final String[] ZHICHU_TEXT = new String[] { "餐饮", "交通", "住房", "美容", "服饰", "运动", "旅行", "娱乐", "生活", "医疗",
			"通讯", "学习", "礼物", "母婴", "数码", "零食", "买菜", "水电", "网费", "游戏", "宠物", "人情", "棋牌", "其他" };
	public static final String[] SHOURU_TEXT = new String[] { "工资", "兼职", "礼金", "奖金 ", "红包", "其他" };

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Editing keeps the passed model, including its _id, so save updates it; otherwise a fresh
		// model is dated now.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("bill") != null) {
			model = (BillModel) getIntent().getExtras().get("bill");
		} else {
			model = new BillModel();
			model.time = System.currentTimeMillis();
		}
		View view = getLayoutInflater().inflate(R.layout.activity_write_bill, null);
		setContentView(view);
		zhichuTitle = (TextView) findViewById(R.id.zhichu);
		zhichuTitle.setOnClickListener(this);
		shouruTitle = (TextView) findViewById(R.id.shouru);
		shouruTitle.setOnClickListener(this);
		cancel = (ImageView) findViewById(R.id.cancel);
		save = (TextView) findViewById(R.id.save);

		cancel.setOnClickListener(this);
		save.setOnClickListener(this);

		layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
		layoutDate.setOnClickListener(this);

		imgCalendar = (ImageView) findViewById(R.id.img_calendar);
		// The calendar icon is mutated before tinting so the tint with the skin's title colour
		// does not leak to other users of the same drawable.
		imgCalendar.setImageDrawable(BillAdapter.tintDrawable(getResources().getDrawable(R.drawable.icon_bill_calendar).mutate(),
				ColorStateList.valueOf(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"))));
		tvDate = (TextView) findViewById(R.id.tvDayOfMonth);
		tvDate.setText(sdf.format(new Date()));

		gridView = (GridView) findViewById(R.id.gridview);
		billItemAdpater = new BillItemAdpater();
		gridView.setAdapter(billItemAdpater);

		extraEditText = (EditText) findViewById(R.id.edit);
		extraEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				extraEditText.requestFocus();
				InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputMethodManager.showSoftInput(extraEditText, 0);
			}
		});

		findViewById(R.id.text).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				extraEditText.performClick();
			}
		});
		valueEditText = (EditText) findViewById(R.id.value);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter adds one extra cell after the categories, so the last position opens
				// CategoryActivity for the current mode instead of selecting.
				if (position == billItemAdpater.getCount() - 1) { //跳转到设置
					Intent intent = new Intent(WriteBillActivity.this, CategoryActivity.class);
					intent.putExtra("mode", currentMode);
					startActivity(intent);
				} else {
					selectIndex = position;
					billItemAdpater.notifyDataSetChanged();

					// After selecting a category, focus returns to the amount field and tvEmpty's
					// click handler brings the number keyboard back if the note field had hidden
					// it.
					AppContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							valueEditText.requestFocus();
							tvEmpty.callOnClick();
						}
					});
				}
			}
		});

		Date d = new Date(model.time);
		tvDate.setText(sdf.format(d));
		extraEditText.setText(model.extra);
		// switchTitle runs here so the adapter list exists before the category lookup below;
		// currentMode is still -1, so selectIndex is not reset.
		switchTitle(model.type);
		AppContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Resetting currentMode to -1 keeps switchTitle from returning early, so the tab
				// styling is applied again without losing the selected category.
				currentMode = -1;
				switchTitle(model.type);
			}
		}, 100);
		// Older bills hold a nameIndex instead of a name; converting it lets the name match below
		// find their category.
		if (BillAdapter.isOldModel(model)) {
			model.name = BillAdapter.getNameByIndex(model.type, model.nameIndex);
		}
		// Stops before the last cell because getItem has no model for it; if no name matches,
		// selectIndex stays -1 and save asks for a category.
		for (int i = 0; i < billItemAdpater.getCount() - 1; i++) {
			CategoryModel m = billItemAdpater.getItem(i);
			if (m.name.equals(model.name)) {
				selectIndex = i;
				break;
			}
		}

		// Seeding totalNum keeps the calculator consistent with the prefilled text, so an edit
		// like typing "+5" adds to the stored amount.
		if (model.value != 0) {
			totalNum = model.value;
			valueEditText.setText(model.value + "");
			valueEditText.setSelection(valueEditText.getText().length());
		}

		AppContext.runOnUiThreadDelay(new Runnable() { 
			@Override public void run() {
				valueEditText.requestFocus();
				tvEmpty.callOnClick();
			}
		}, 100);
		
		new KeyboardPatch(this,findViewById(R.id.extralayout)).enable();
		
		
		// The amount field must not summon the system keyboard: very old platforms get no input
		// type, newer ones call setShowSoftInputOnFocus(false) by reflection, and if that call
		// throws the error is only printed.
		if (Build.VERSION.SDK_INT <= 10) {
			valueEditText.setInputType(InputType.TYPE_NULL);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus;
				setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(valueEditText, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initNumberKeyboard();

	}

	/*
	 * switch between expense and income mode
	 */
	private void switchTitle(int mode) {
		// Clicking the tab that is already active does nothing, so the grid and selection stay as
		// they are.
		if (currentMode == mode) {
			return;
		}
		// A tab switch starts at the new list's first category, as a new bill does; the calls
		// from onCreate (mode -1) keep the bill's own category.
		if (currentMode != -1) {
			selectIndex = 0;
		}
		currentMode = mode;
		// Must come after currentMode is set, because switchMode reads the list for currentMode.
		billItemAdpater.switchMode();
		if (currentMode == MODE_SHOURU) {
			shouruTitle.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_choose"));
			shouruTitle.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));

			zhichuTitle.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_normal"));
			zhichuTitle.setTextColor(getResources().getColor(R.color.white));
		} else {
			shouruTitle.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_normal"));
			shouruTitle.setTextColor(getResources().getColor(R.color.white));

			zhichuTitle.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_choose"));
			zhichuTitle.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
		}
		billItemAdpater.notifyDataSetChanged();
	}

	/**
	 * Wires the custom keyboard to the amount field, the note field's focus to the keyboard's
	 * visibility, and tvEmpty as the way to reopen the keyboard.
	 */
	private void initNumberKeyboard() {
		layoutKeyboard = (LinearLayout) findViewById(R.id.layoutKeyboard);
		numberKeyboard = (NumberKeyBoard) findViewById(R.id.numKeyboard);
		keyboard = new Keyboard(mContext, R.xml.keyboard_number);
		numberKeyboard.setKeyboard(keyboard);
		numberKeyboard.setEnabled(true);
		numberKeyboard.setPreviewEnabled(false);
		numberKeyboard.setOnKeyboardActionListener(new OnKeyboardActionListener() {
			@Override
			public void onText(CharSequence text) {
			}

			@Override
			public void swipeUp() {
			}

			@Override
			public void swipeRight() {
			}

			@Override
			public void swipeLeft() {
			}

			@Override
			public void swipeDown() {
			}

			@Override
			public void onRelease(int primaryCode) {
			}

			@Override
			public void onPress(int primaryCode) {
			}

			@Override
			public void onKey(int keyCode, int[] keyCodes) {
				// Only onKey does work; every key edits the text at the cursor and updates
				// totalNum, preStr, preNum and preType.
				final Editable editable = valueEditText.getText();
				String prePrice = editable.toString();
				int start = valueEditText.getSelectionStart();
				// Deleting removes the character before the cursor and drops the last character of
				// any pending operand.
				if (keyCode == Keyboard.KEYCODE_DELETE) {//删除键
					if (editable != null && prePrice.length() > 0) {
						if (start > 0) {
							editable.delete(start - 1, start);
						}
						if (!TextUtils.isEmpty(preStr)) {
							preStr = preStr.substring(0, preStr.length() - 1);
						}
						String resultPrice = valueEditText.getText().toString(); //删除后的剩余金额
						if (TextUtils.isEmpty(resultPrice)) { //金额删完了totalNum=0
							totalNum = 0;
							preType = "";
							preStr = null;
							return;
						} else if (resultPrice.endsWith("+") || resultPrice.endsWith("-") //删完后以+结尾
								|| resultPrice.contains("+")
								|| (resultPrice.contains("-") && !resultPrice.startsWith("-"))) {
							return;
						}
						try {
							totalNum = Double.parseDouble(resultPrice);
						} catch (NumberFormatException e) {
							ToastTool.showToast("金额出错了!");
							totalNum = 0;
							e.printStackTrace();
						}
						// Once the text is a plain number again, no operation is pending.
						preStr = null;
						preNum = 0;
						preType = "";
					}
				} else if (keyCode == -3525) { //保存或者结果
					// The key's label, set by showSaveKey, decides whether it saves or only
					// computes the result.
					if (isSaveKey()) {
						save();
					} else {
						calcuResult();
					}
				} else if (keyCode == 43) {//+号 
					if (TextUtils.isEmpty(prePrice)) {
						return;
					} else if (prePrice.endsWith("+")) {
						return;
					} else if (prePrice.endsWith("-") && start > 0) {
						editable.delete(start - 1, start);
					}
					// A dangling operator followed by a lone "." is removed together with it
					// before the new operator goes in.
					if ((prePrice.endsWith("-.") || prePrice.endsWith("+.")) && start > 2) {
						editable.delete(start - 2, start);
						start = start - 2;
					}

					// A pending subtraction is settled first and the text is rewritten as the
					// formatted total, so the new '+' follows a plain number.
					if ("-".equals(preType)) {//算出减的结果
						if (!TextUtils.isEmpty(preStr) && !".".equals(preStr)) {
							preNum = Double.parseDouble(preStr);
						}
						totalNum = totalNum - preNum;
						preStr = "";
						preNum = 0;
						editable.clear(); //清除金额
						editable.insert(0, RhythmUtil.floatFormatEx((float) totalNum));
						start = RhythmUtil.floatFormatEx((float) totalNum).length();
					}
					if (!TextUtils.isEmpty(preStr) && !".".equals(preStr)) { //算出相加的结果
						preNum = Double.parseDouble(preStr);
					}
					totalNum = totalNum + preNum;
					preType = "+"; //标记相加

					preStr = "";
					preNum = 0;
					// Reached when an earlier '+' is still in the text, e.g. "12+5" then '+':
					// totalNum becomes 17 and the text is rebuilt from it before the new '+' is
					// appended.
					if (editable.toString().contains("+")) {
						editable.clear(); //清除金额
						editable.insert(0, RhythmUtil.floatFormatEx((float) totalNum));
						start = RhythmUtil.floatFormatEx((float) totalNum).length();
					}
					editable.insert(start, Character.toString((char) keyCode));
				} else if (keyCode == 45) {// -号
					if (TextUtils.isEmpty(prePrice)) {
						return;
					} else if (prePrice.endsWith("-")) {
						return;
					} else if (prePrice.endsWith("+") && start > 0) {
						editable.delete(start - 1, start);
					}
					if ((prePrice.endsWith("-.") || prePrice.endsWith("+.")) && start > 2) {
						editable.delete(start - 2, start);
						start = start - 2;
					}

					if ("+".equals(preType)) {//算出加的结果
						if (!TextUtils.isEmpty(preStr) && !".".equals(preStr)) {
							preNum = Double.parseDouble(preStr);
						}
						totalNum = totalNum + preNum;
						preStr = "";
						preNum = 0;
						editable.clear(); //清除金额
						editable.insert(0, RhythmUtil.floatFormatEx((float) totalNum));
						start = RhythmUtil.floatFormatEx((float) totalNum).length();
					}
					if (!TextUtils.isEmpty(preStr) && !".".equals(preStr)) { //算出相减的结果
						preNum = Double.parseDouble(preStr);
					}
					totalNum = totalNum - preNum;
					preType = "-"; //标记相减

					preStr = "";
					preNum = 0;
					if (editable.toString().contains("-")) {
						editable.clear(); //清除金额
						editable.insert(0, RhythmUtil.floatFormatEx((float) totalNum));
						start = RhythmUtil.floatFormatEx((float) totalNum).length();
					}
					editable.insert(start, Character.toString((char) keyCode));
				} else { //数字键盘输入

					String num = Character.toString((char) keyCode);
					if (TextUtils.isEmpty(prePrice) && ".".equals(num)) { //第一个输入不能为.
						return;
					} else if (TextUtils.isEmpty(prePrice) && ("-".equals(num) || "+".equals(num))) { //第一个输入不能为-
						return;
					} else if (prePrice.endsWith(".") && ".".equals(num)) { //已经输入一个.，后面不能再输入.
						return;
					} else if (!TextUtils.isEmpty(preStr) && preStr.contains(".") && ".".equals(num)) { //已经输入一个.，后面不能再输入.
						return;
					} else if (!TextUtils.isEmpty(preStr) && preStr.contains(".") && preStr.split("\\.").length > 1//已经输入小数点后2位
							&& preStr.split("\\.")[1].length() >= 2) {
						return;
					} else if (!TextUtils.isEmpty(prePrice) && prePrice.contains(".") && !prePrice.contains("+") //加减之前输入.
							&& !prePrice.contains("-") && ".".equals(num)) {
						return;
					} else if (!TextUtils.isEmpty(prePrice) && prePrice.contains(".") && !prePrice.contains("+") //加减之前输入.
							&& (!prePrice.contains("-") || (prePrice.contains("-") && prePrice.lastIndexOf("-") == 0))
							&& prePrice.split("\\.").length > 1//已经输入小数点后2位
							&& prePrice.split("\\.")[1].length() >= 2) {
						return;
					}
					// preStr is null while no operator is pending, so digits go only into the
					// total; after an operator it collects the operand, e.g. "5" in "12+5".
					if (preStr != null) {
						preStr = preStr + num; //拼接+，-后输入的数字
					}
					editable.insert(start, num);
					if (TextUtils.isEmpty(prePrice)) { //之前没有数字
						totalNum = 0;
					}
					String currentPrice = valueEditText.getText().toString();
					// totalNum is re-parsed only while the text is a plain, possibly negative
					// number; inside an expression it keeps the value from before the operator.
					if (!TextUtils.isEmpty(currentPrice) && !currentPrice.contains("+") && (!currentPrice.contains("-")
							|| (currentPrice.contains("-") && currentPrice.lastIndexOf("-") == 0))
							&& !".".equals(currentPrice)) {//算出没加减前的totalNum
						totalNum = Double.parseDouble(currentPrice);
					}
				}
				// The dual key shows the save label only when nothing is pending, so it never
				// saves a half-entered sum.
				showSaveKey(TextUtils.isEmpty(preType));
			}
		});

		// The note field and the number keyboard share the screen: focusing the note hides the
		// number keyboard, and leaving it hides the system keyboard.
		extraEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					layoutKeyboard.setVisibility(View.GONE);
				} else {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(extraEditText.getWindowToken(), 0);
					}
				}
			}
		});

		tvEmpty.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				extraEditText.clearFocus();
				valueEditText.requestFocus();
				// The short delay before showing the number keyboard lets the system keyboard go
				// away first.
				if (layoutKeyboard.getVisibility() == View.GONE) {
					v.postDelayed(new Runnable() {
						@Override public void run() {
							layoutKeyboard.setVisibility(View.VISIBLE);
						}
					}, 300);
				}
			}
		});
	}

	/**
	 * Relabels key 11 and sets the keyboard again so the view redraws with the new label.
	 */
	private void showSaveKey(boolean b) {
		if (b) {
			List<Key> keys = keyboard.getKeys();
			Key saveKey = keys.get(11);
			saveKey.label = "保存";
			numberKeyboard.setKeyboard(keyboard);
		} else {
			List<Key> keys = keyboard.getKeys();
			Key saveKey = keys.get(11);
			saveKey.label = "=";
			numberKeyboard.setKeyboard(keyboard);
		}
	}

	/**
	 * Reads key 11's label, so it stays in step with showSaveKey.
	 */
	public boolean isSaveKey() {
		List<Key> keys = keyboard.getKeys();
		Key saveKey = keys.get(11);
		if (saveKey.label.equals("保存")) {
			return true;
		}
		return false;
	}

	/**
	 * 计算加减的结果
	 */
	private void calcuResult() {
		// Continuing the example, "12+5" with totalNum 12 and preType "+" gives preNum 5 and
		// totalNum 17, and the field shows the formatted 17.
		Editable editable = valueEditText.getText();
		String prePrice = editable.toString();
		int start = valueEditText.getSelectionStart();
		// A trailing operator has no operand, so it is dropped and its pending type cleared.
		if (!TextUtils.isEmpty(prePrice)) { //以加减号结尾，果断删掉减号
			if (prePrice.endsWith("-") || prePrice.endsWith("+")) {
				editable.delete(start - 1, start);
				preType = "";
			}
		}
		if ("-".equals(preType)) {
			if (!TextUtils.isEmpty(preStr) && !".".equals(preStr)) {
				preNum = Double.parseDouble(preStr);
			}
			totalNum = totalNum - preNum;
			editable.clear(); //清除金额
			editable.insert(0, RhythmUtil.floatFormatEx((float) totalNum));
		} else if ("+".equals(preType)) {
			if (!TextUtils.isEmpty(preStr) && !".".equals(preStr)) {
				preNum = Double.parseDouble(preStr);
			}
			totalNum = totalNum + preNum;
			editable.clear(); //清除金额
			editable.insert(0, RhythmUtil.floatFormatEx((float) totalNum));
		}
		preStr = null; //reset: no operator pending, so digits typed next belong to the total
		preNum = 0;
		preType = "";
	}
	@Override
	public void finish() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft input tied to the amount field before the screen closes.
		imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.finish();
	}

	@Override
	public void onClick(View view) {
		if (view == cancel) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(extraEditText.getWindowToken(), 0);
			finish();
		} else if (view == save) {
			save();
		} else if (view == layoutDate) {
			// The picker is built once and reused; the date it sets is kept in the model and shown
			// on the date button.
			if (datePicker == null) {
				datePicker = new UIDatePicker(this);
				datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
					@Override
					public void onSelect(View view, int position) {
						int year, month, day;
						year = Integer.parseInt(datePicker.getYear());
						month = Integer.parseInt(datePicker.getMonth());
						day = Integer.parseInt(datePicker.getDay());
						Calendar calendar = Calendar.getInstance();
						// Calendar months start at 0, so the picked month is shifted down by one;
						// hour, minute and second are zeroed.
						calendar.set(year, month - 1, day, 0, 0, 0);
						model.time = calendar.getTimeInMillis();
						tvDate.setText(sdf.format(new Date(model.time)));
					}
				});
			}
			datePicker.show();
		} else if (view == shouruTitle) {
			switchTitle(MODE_SHOURU);
		} else if (view == zhichuTitle) {
			switchTitle(MODE_ZHICHU);
		}
	}

	private void save() {
		// A lone "." counts as empty.
		String text = valueEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text) || (text.contains(".") && text.length() == 1)) {
			ToastTool.showToast("请输入金额");
			return;
		}
		if (currentMode == MODE_ZHICHU) {
			// Both tabs share one rule: the choice must be a real category, not -1 and not the
			// trailing custom cell.
			if (selectIndex == -1 || selectIndex >= billItemAdpater.getCount() - 1) {
				ToastTool.showToast("请选择支出项");
				return;
			}
		} else {
			if (selectIndex == -1 || selectIndex >= billItemAdpater.getCount() - 1) {
				ToastTool.showToast("请选择收入项");
				return;
			}
		}
		model.extra = extraEditText.getText().toString();
		try {
			// Any pending sum is folded into the field first, so "12+5" is stored as 17, and
			// negative results are rejected.
			calcuResult();
			String valueStr = valueEditText.getText().toString().trim();
			model.value = Float.valueOf(valueStr);
			if (model.value < 0) {
				ToastTool.showToast("请输入正确的金额");
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		model.type = currentMode;
		// Category picture and name are copied from the list for the current tab, so switching
		// tabs before saving moves the bill to the other type.
		model.picIndex = billItemAdpater.getItem(selectIndex).picIndex;
		model.name = billItemAdpater.getItem(selectIndex).name;
		// A new bill goes to the current ledger; an edited one keeps its own.
		if (model._id == 0) {
			model.account = AccountManagerCenter.getCurrentAccount();
		}
		// Cleared on every save, new or edited.
		model.hasUpLoaded = false;
		try {
			// The map carries the bill's _id for CommDao.createOrUpdateModel, which gets an id of
			// 0 for a new bill.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("_id", model._id);
			CommDao.createOrUpdateModel(model, map);
			// The result is set before leaving so the calling screen receives RESULT_OK.
			setResult(RESULT_OK);
			onBackPressed();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(extraEditText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The category list is read again on each resume, for example after returning from
		// CategoryActivity, and the grid redraws from it.
		billItemAdpater.switchMode();
		billItemAdpater.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Serves the current mode's categories plus one trailing custom cell, reading currentMode and
	 * selectIndex from the activity.
	 */
	private class BillItemAdpater extends BaseAdapter {

		private List<CategoryModel> mList;

		public void switchMode() {
			mList = CategoryManager.getCategoryList(currentMode);
		}

		@Override
		public int getCount() {
			if (mList != null) {
				// The extra cell is the custom entry; with no list loaded the grid is empty.
				return mList.size() + 1;
			}
			return 0;
		}

		@Override
		public CategoryModel getItem(int position) {
			// Valid only below mList.size(); the trailing cell has no model.
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated for every cell instead of reusing convertView.
			View view = getLayoutInflater().inflate(R.layout.weather_item, null);
			ImageView icon = (ImageView) view.findViewById(R.id.img);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setVisibility(View.VISIBLE);

			// The position > 0 check keeps a lone cell, which appears when the category list is
			// empty, from taking this branch; it then falls through to mList.get(0).
			if (position == getCount() - 1 && position > 0) {
				text.setText("自定义");
				icon.setImageDrawable(SelectorHelp.newSeletor(WriteBillActivity.this, R.drawable.zidingyi_normal, R.drawable.zidingyi_normal));
				return view;
			}

			CategoryModel m = mList.get(position);
			text.setText(m.name);

			int imgId1, imgId2;
			if (currentMode == MODE_ZHICHU) {
				// Icons are looked up by resource name from the mode prefix, picIndex and state;
				// with picIndex 3 in MODE_ZHICHU these are "jz_3_normal" and "jz_3_click".
				imgId1 = parent.getResources().getIdentifier("jz_" + m.picIndex + "_normal", "drawable", parent.getContext().getPackageName());
				imgId2 = parent.getResources().getIdentifier("jz_" + m.picIndex + "_click", "drawable", parent.getContext().getPackageName());
			} else {
				imgId1 = parent.getResources().getIdentifier("sr_" + m.picIndex + "_normal", "drawable", parent.getContext().getPackageName());
				imgId2 = parent.getResources().getIdentifier("sr_" + m.picIndex + "_click", "drawable", parent.getContext().getPackageName());
			}

			// The selected cell shows its click image in both states; the others show the normal
			// image and switch on press.
			if (selectIndex == position) {
				icon.setImageDrawable(SelectorHelp.newSeletor(WriteBillActivity.this, imgId2, imgId2));
			} else {
				icon.setImageDrawable(SelectorHelp.newSeletor(WriteBillActivity.this, imgId1, imgId2));
			}
			return view;
		}
	}

	/**
	 * Calculator state shared by onKey and calcuResult: preNum is the parsed operand, preStr its
	 * text (null when no operator is pending), preType the pending "+" or "-" (empty when none),
	 * and totalNum the running total.
	 */
	private double preNum = 0.0;
	private String preStr = null;
	private String preType = "";
	private double totalNum = 0;
}
