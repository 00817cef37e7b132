/*
 * Runs the diary export screen: a preview list from ExportPreViewAdapter, a bottom dialog for
 * choosing one category or all diaries, and a label that says whether the PDF file exists. Picking
 * a row in the dialog stores the choice in the category field, and exportToPdf reads that field to
 * filter its query. exportToPdf draws each diary's header, text and local pictures onto pages
 * through drawPdfText and drawPdfPicture. These share the open page, the page counter and the
 * vertical cursor in pdfPage, pdfPageNumber and pdfY, and newPdfPage finishes the old page before
 * it starts a new one. The finished document is written to the album's export folder, and then the
 * label is updated.
 */
package com.beldenia.diary.activity.function;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.beldenia.diary.activity.function.adapter.ExportPreViewAdapter;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.diary.utils.DataParser;
import com.beldenia.diary.view.DiaryCategoryView;
import com.beldenia.topic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExportToPdfActivity extends BaseSwipeBackActivity implements View.OnClickListener{
	private ImageView imgBack;
	private TextView export;
	/**
	 * The category picked in the dialog. Null means all diaries, and exportToPdf then adds no
	 * category condition.
	 */
	private DiaryCategoryModel category;
	private ListView listView;
	private ExportPreViewAdapter adapter;
	private LinearLayout layoutCategory, layoutDate, layoutOpenPdf, layoutDictionary;
	private TextView categoryText, dateText, pdfText;
	/**
	 * Teal marks the "exists" status, a chosen category name and the PDF diary headers. The gray
	 * marks the "all diaries" choice.
	 */
	private static final int TEXT_COLOR = 0xff3ab1b9;
	private static final int TEXT_COLOR_GRAY = 0xffd0cece;
	private static final String PATH = "export/";
	private static final String FILENAME = "diary.pdf";
	/**
	 * Shared with categoryListener, which dismisses it. It is replaced each time the dialog opens.
	 */
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_to_pdf);
		initView();
		bindListener();
	}

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		export = (TextView) findViewById(R.id.export);	
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter = new ExportPreViewAdapter());
		
		layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
		layoutCategory.setBackgroundDrawable(SelectorHelp.newSeletor(Color.WHITE,
				0xffe0e0e0));
		layoutDate = (LinearLayout) findViewById(R.id.layoutDate);
		layoutDate.setBackgroundDrawable(SelectorHelp.newSeletor(Color.WHITE,
				0xffe0e0e0));
		layoutOpenPdf = (LinearLayout) findViewById(R.id.layoutOpenPdf);
		layoutOpenPdf.setBackgroundDrawable(SelectorHelp.newSeletor(Color.WHITE,
				0xffe0e0e0));
		layoutDictionary = (LinearLayout) findViewById(R.id.layoutDictionary);
		layoutDictionary.setBackgroundDrawable(SelectorHelp.newSeletor(Color.WHITE,
				0xffe0e0e0));
		
		categoryText = (TextView) findViewById(R.id.categoryText);
		dateText = (TextView) findViewById(R.id.dateText);
		pdfText = (TextView) findViewById(R.id.excelText);
		 
		// The status label reflects whether CommonData.ALBUM_PATH + "export/diary.pdf" exists when
		// the view is built; exportToPdf sets it again after writing the file.
		if (new File(CommonData.ALBUM_PATH + PATH + FILENAME).exists()) {
			pdfText.setText("已存在");
			pdfText.setTextColor(TEXT_COLOR);
		} else {
			pdfText.setText("未生成Pdf");
			pdfText.setTextColor(getResources().getColor(R.color.main_text_color_gray));
		}
	}

	private void bindListener() {
		layoutCategory.setOnClickListener(this);
		layoutDate.setOnClickListener(this);
		layoutOpenPdf.setOnClickListener(this);
		layoutDictionary.setOnClickListener(this);
		export.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == layoutCategory) {
			popChooseCategoryDialog();
		} else if (v == layoutDate) {

		} else if (v == layoutOpenPdf) {

		} else if (v == layoutDictionary) {

		} else if (v == export) {
			exportToPdf();
		}		
	}

	private void popChooseCategoryDialog() {
		dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		View customView = getLayoutInflater().inflate(
				R.layout.pop_choose_category_layout, null);
		dialog.setContentView(customView);
		
		ImageView cancel = (ImageView) customView.findViewById(R.id.cancel);
		((TextView)customView.findViewById(R.id.edit_category)).setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		// Pins the dialog to the bottom of the screen at full screen width, with its height
		// wrapping the rows.
		params.gravity = Gravity.BOTTOM;
		params.width = CommonData.screenWidth;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);

		dialogWindow.setWindowAnimations(R.style.PopupAnimation); // 添加动画

		LinearLayout container = (LinearLayout) customView.findViewById(R.id.container);

		// The first row stands for all diaries. It gets no tag, which categoryListener reads as no
		// category, and its count is every stored DiaryModel.
		View view = LayoutInflater.from(this).inflate(R.layout.pop_choose_category_item, null);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView sum = (TextView) view.findViewById(R.id.sum);

		container.addView(view);
		view.setBackgroundDrawable(SelectorHelp
				.newSeletor(Color.WHITE, 0xffe0e0e0));
		view.setOnClickListener(categoryListener);
		name.setText("全部");
		sum.setText((int) CommDao.queryCount(DiaryModel.class) + "篇");

		List<DiaryCategoryModel> list = DiaryCategoryManagerCenter.getAllAccount();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				View v = LayoutInflater.from(this).inflate(
						R.layout.pop_choose_category_item, null);
				TextView itemName = (TextView) v.findViewById(R.id.name);
				TextView itemSum = (TextView) v.findViewById(R.id.sum);

				container.addView(v);
				itemName.setText(list.get(i).name);
				DiaryCategoryView.queryDiaryByCategory(list.get(i), itemSum);
				// The tag carries this category back to categoryListener.
				v.setTag(list.get(i));
				v.setBackgroundDrawable(SelectorHelp.newSeletor(Color.WHITE,
						0xffe0e0e0));
				v.setOnClickListener(categoryListener);
			}
		}

		// The dialog is shown after 200 ms, and not at all if the activity is finishing by then.
		BaseApplication.runOnUiThreadDelay(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					dialog.show();
				}
			}
		}, 200);
	}
	
	private View.OnClickListener categoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The null check covers a click arriving before any dialog was built. The row's tag
			// decides between all diaries and one category.
			if (dialog != null) {
				dialog.dismiss();
				if (v.getTag() == null) {
					category = null;
					categoryText.setText("全部日记");
					categoryText.setTextColor(TEXT_COLOR_GRAY);
				} else {
					category = (DiaryCategoryModel) v.getTag();
					categoryText.setText(category.name);
					categoryText.setTextColor(TEXT_COLOR);
				}
			}
		}

	};
		
	/**
	 * Page size is in PDF points of 1/72 inch. With a 40-point margin on every side, the drawable
	 * area is 515 wide and runs from y 40 to y 802.
	 */
	private static final int PAGE_WIDTH = 595;
	private static final int PAGE_HEIGHT = 842;
	private static final int MARGIN = 40;

	/**
	 * Writes the chosen category's diaries (all when none is chosen), newest first as in the preview, to
	 * CommonData.ALBUM_PATH + "export/diary.pdf" on A4 pages: for each diary its date, weather and
	 * place, its words and its local pictures.
	 */
	private void exportToPdf() {
		try {
			QueryBuilder<DiaryModel, ?> qb = CommDao.queryWhere(DiaryModel.class);
			// Only rows whose delete column is 0 are exported. A chosen category is joined to that
			// condition with and.
			Where<DiaryModel, ?> where = qb.where().eq("delete", 0);
			if (category != null) {
				where.and().eq("category", category);
			}
			List<DiaryModel> list = qb.orderBy("time", false).query();

			PdfDocument document = new PdfDocument();
			// Resets the shared layout state so that each export starts at page 1. pdfY is reset
			// later by newPdfPage.
			pdfPageNumber = 0;
			pdfPage = null;
			TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			titlePaint.setTextSize(14);
			titlePaint.setColor(TEXT_COLOR);
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(12);
			textPaint.setColor(Color.BLACK);
			// Each header is the date as yyyy/MM/dd HH:mm, followed by the weather and then the
			// address, each after two spaces and only when not empty.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			for (int i = 0; i < list.size(); i++) {
				DiaryModel diary = list.get(i);
				StringBuilder title = new StringBuilder(format.format(new Date(diary.time)));
				if (!TextUtils.isEmpty(diary.weather)) {
					title.append("  ").append(diary.weather);
				}
				if (!TextUtils.isEmpty(diary.address)) {
					title.append("  ").append(diary.address);
				}
				drawPdfText(document, title.toString(), titlePaint);
				drawPdfText(document, WriteDiaryPicHelper.pickContent(diary.content).trim(), textPaint);
				List<String> pics = DataParser.pickPicList(diary.content);
				for (int j = 0; j < pics.size(); j++) {
					if (pics.get(j).startsWith("file://")) {
						drawPdfPicture(document, BitmapFactory.decodeFile(pics.get(j).substring("file://".length())));
					}
				}
				// Adds a 20-point gap between diaries. This can push pdfY past the bottom; the
				// next draw call then starts a new page.
				pdfY += 20;
			}
			// With no diaries no page was started, so a blank one is made. This gives finishPage a
			// page to close and leaves the file with one page.
			if (pdfPage == null) {
				newPdfPage(document);
			}
			// The last page is still open after the loop and must be finished before writeTo.
			document.finishPage(pdfPage);

			File dir = new File(CommonData.ALBUM_PATH + PATH);
			// The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
			// throws and the catch shows the failure toast.
			dir.mkdirs();
			File file = new File(dir, FILENAME);
			FileOutputStream out = new FileOutputStream(file);
			document.writeTo(out);
			out.close();
			document.close();

			pdfText.setText("已存在");
			pdfText.setTextColor(TEXT_COLOR);
			ToastTool.showToast("已导出" + list.size() + "篇日记至：" + file.getAbsolutePath());
		} catch (Exception e) {
			// Any failure, from the query through the write, ends here with a toast that carries
			// the exception message. The status label keeps its old text.
			e.printStackTrace();
			ToastTool.showToast("导出失败：" + e.getMessage());
		}
	}

	private PdfDocument.Page pdfPage;
	private int pdfPageNumber;
	private int pdfY;

	/**
	 * Finishes the open page, if there is one, before starting the next, because PdfDocument
	 * allows only one open page at a time. Pages are numbered 1, 2 and so on, and the cursor
	 * returns to the top margin.
	 */
	private void newPdfPage(PdfDocument document) {
		if (pdfPage != null) {
			document.finishPage(pdfPage);
		}
		pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++pdfPageNumber).create());
		pdfY = MARGIN;
	}

	private void drawPdfText(PdfDocument document, String text, TextPaint paint) {
		if (pdfPage == null) {
			newPdfPage(document);
		}
		// Wraps the text to the 515-point width with 1.2 line spacing. Each line is drawn
		// separately, so a long text can break across pages.
		StaticLayout layout = new StaticLayout(text, paint, PAGE_WIDTH - MARGIN * 2,
				Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
		for (int i = 0; i < layout.getLineCount(); i++) {
			int lineHeight = layout.getLineBottom(i) - layout.getLineTop(i);
			// A line that would pass y 802 goes to a new page. For example, with pdfY at 790, a
			// 17-point line moves to the next page.
			if (pdfY + lineHeight > PAGE_HEIGHT - MARGIN) {
				newPdfPage(document);
			}
			// Draws this line's character range at its baseline, which is the cursor plus the
			// baseline's distance below the line top.
			pdfPage.getCanvas().drawText(text, layout.getLineStart(i), layout.getLineEnd(i),
					MARGIN, pdfY + layout.getLineBaseline(i) - layout.getLineTop(i), paint);
			pdfY += lineHeight;
		}
		// Leaves an 8-point gap after each text block.
		pdfY += 8;
	}

	private void drawPdfPicture(PdfDocument document, Bitmap bitmap) {
		// Skips a null bitmap from a failed decode, and also a zero width, which the scaling below
		// would divide by.
		if (bitmap == null || bitmap.getWidth() == 0) {
			return;
		}
		// Width is limited to 515 and height scaled by the same ratio, then capped at 762. For
		// example, a 1030×800 bitmap becomes 515×400.
		int width = Math.min(bitmap.getWidth(), PAGE_WIDTH - MARGIN * 2);
		int height = Math.min(bitmap.getHeight() * width / bitmap.getWidth(), PAGE_HEIGHT - MARGIN * 2);
		// A picture that does not fit below the cursor starts a new page. Because its height is at
		// most 762, it fits on a fresh page starting at y 40.
		if (pdfPage == null || pdfY + height > PAGE_HEIGHT - MARGIN) {
			newPdfPage(document);
		}
		pdfPage.getCanvas().drawBitmap(bitmap, null, new Rect(MARGIN, pdfY, MARGIN + width, pdfY + height), null);
		pdfY += height + 8;
	}
}
