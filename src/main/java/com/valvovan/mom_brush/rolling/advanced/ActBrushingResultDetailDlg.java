/*
 * Shows one brushing result from the shared result list kept by DM in a full-screen landscape
 * view: summary text on top and a list of per-part points below. onCreate reads the caller's
 * extras, builds and wires the views, then fills m_pointList from the selected result and draws
 * the summary. PointAdapter renders m_pointList itself, so every path that changes the list ends
 * with notifyDataSetChanged. Prev and next step through the results with wrap-around, and the two
 * sort buttons switch the rows between a sorted order and the stored order.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.ImageDownloader;
import com.valvovan.mom_brush.rolling.advanced.common.Util;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;

import java.util.ArrayList;
import java.util.Vector;

public class ActBrushingResultDetailDlg extends Activity {

	/**
	 * Intent extra keys the caller must supply; the selected index must be a valid position in
	 * DM's brushing result list, because onCreate indexes that list with it directly.
	 */
	public static final String TAG_APP_TYPE = "app_type";	
	public static final String TAG_DLG_USER_NAME = "dlg_user_name";
	public static final String TAG_DLG_IMG_URL = "dlg_img_url";
	public static final String TAG_SELECTED_RESULT_IDX = "selected_result_idx";

	private static final String TAG = "ActBrushingResultDetailDlg";
	private static final boolean DEBUG = true;
	private TextView m_textTitle;
	private TextView m_textScenarioName;
	private TextView m_textBrushingDate;
	private ImageView m_imgUser;
	private TextView m_textTotalBrushingTime;
	private TextView m_textTotalBrushingPoint;
	private TextView m_textValidBrushingTime;
	private ListView m_listViewPoint;
	private Button m_btnSortPosition;
	private Button m_btnSortPoint;
	private Button m_btnOk;
	private Button m_btnPrev;		
	private Button m_btnNext;
	
	private int m_appType;
	private String m_userName;
	private String m_imgUrl;
	/**
	 * Current position in DM's result list, changed by prev and next and used each time a result's
	 * rows or summary are reloaded.
	 */
	private int m_selectedResultIdx;
	/**
	 * Toggle states of the two sort buttons; true means the rows are currently in that button's
	 * sorted order, and the next press restores the stored order.
	 */
	private boolean m_bSortedPosition = false;
	private boolean m_bSortedPoint = false;
	
	private PointAdapter m_pointAdapter;
	/**
	 * Backing list shared with m_pointAdapter: the adapter keeps this same reference, so changes
	 * here appear only after notifyDataSetChanged.
	 */
	private ArrayList<PointItem> m_pointList;
	
	/**
	 * One display row, holding the 1-based part number and its point value as strings; the sort
	 * handlers parse them back with Integer.valueOf.
	 */
	private class PointItem {
		private String m_partPoint = "";
		private String m_partIdx = "";

		public PointItem() {

		}

		public void setPartIdx(String idx) {
			m_partIdx = idx;
		}

		public String getPartIdx() {
			return m_partIdx;
		}

		public void setPartPoint(String point) {
			m_partPoint = point;			
		}

		public String getPartPoint() {
			return m_partPoint;
		}
	}

	private class PointAdapter extends ArrayAdapter<PointItem> {
		private static final String TAG = "PointAdapter";
		private static final boolean DEBUG = false;
		private Context m_context;
		private ArrayList<PointItem> m_list;

		public PointAdapter(Context context, int layoutResource,
				ArrayList<PointItem> objects) {
			super(context, layoutResource, objects);
			Util.getInstance()
					.printLog(DEBUG, TAG, "[PointAdapter]");
			m_context = context;
			m_list = objects;
		}

		/**
		 * Inflates a fresh cell_brushing_point view on every call instead of reusing convertView,
		 * then fills the part and point texts from the row at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Util.getInstance().printLog(
					DEBUG,
					TAG,
					"[PointAdapter] getView - position : "
							+ position);
			LayoutInflater inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			PointItem row = m_list.get(position);
			if (row != null) {
				convertView = inflater.inflate(R.layout.cell_brushing_point, null);
				TextView textPart = (TextView) convertView
						.findViewById(R.id.text_part);
				TextView textPoint = (TextView) convertView
						.findViewById(R.id.text_point);
				
				textPart.setText(row.getPartIdx());
				textPoint.setText(row.getPartPoint());
			}
			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[onCreate]");
		// Points DM at this activity before any DM data is read below; onResume repeats this so DM
		// is back on this activity when it returns to the foreground.
		DM.getInstance().setContext(this);
		// getExtras() must be non-null and hold all four keys; a missing image URL leaves m_imgUrl
		// null, and initView then calls length() on it.
		m_appType = getIntent().getExtras().getInt(TAG_APP_TYPE);
		m_userName = getIntent().getExtras().getString(TAG_DLG_USER_NAME);
		m_imgUrl = getIntent().getExtras().getString(TAG_DLG_IMG_URL);
		m_selectedResultIdx = getIntent().getExtras().getInt(TAG_SELECTED_RESULT_IDX);
		if (DEBUG) {
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_appType : "
					+ m_appType + ", m_userName : " + m_userName);
			Util.getInstance().printLog(DEBUG, TAG, "[onCreate] m_selectedResultIdx : "
					+ m_selectedResultIdx + ", m_imgUrl : " + m_imgUrl);
		}
		// initView must run first: it calls requestWindowFeature before setContentView, which
		// Android requires, and it looks up the buttons that setBtnClickListener wires.
		initView();
		setBtnClickListener();

		// The list is created after the listeners are set, which works because those listeners
		// only read m_pointList when clicked.
		m_pointList = new ArrayList<PointItem>();
		m_pointAdapter = new PointAdapter(this, R.layout.cell_brushing_point, m_pointList);
		m_listViewPoint.setAdapter(m_pointAdapter);
		setItemList(DM.getInstance().getBrushingResult().get(m_selectedResultIdx).getResultList());
		updateViewText();
		m_pointAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[onPause]");
		super.onPause();		
	}

	@Override
	protected void onDestroy() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[onDestroy]");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[onResume]");
		DM.getInstance().setContext(this);
		super.onResume();
	}
	
	/**
	 * Back is consumed here (returns true) and closes the dialog; all other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = true;
		if (DEBUG)
			Util.getInstance().printLog(
					DEBUG, TAG,
					"[onKeyDown] keyCode : " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			actFinish(RESULT_CANCELED);
			break;
		default:		
			bReturn = super.onKeyDown(keyCode, event);
			break;
		}
		return bReturn;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[onActivityResult] requestCode : " + requestCode
							+ ", resultCode : " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void actFinish(int type) {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[actFinish] type : " + type);
		// Both OK and back pass RESULT_CANCELED, so the caller cannot tell them apart.
		setResult(type);
		finish();
	}

	private void initView() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[initView]");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On Gingerbread and later, the sensor variant allows either landscape direction; older
		// versions get fixed landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_brushing_result_detail_dlg);
		
		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textScenarioName = (TextView) findViewById(R.id.text_scenario_name);
		m_textBrushingDate = (TextView) findViewById(R.id.text_date);
		m_imgUser = (ImageView) findViewById(R.id.img_user);
		m_textBrushingDate = (TextView) findViewById(R.id.text_brushing_date);
		m_textTotalBrushingTime = (TextView) findViewById(R.id.text_total_brushing_time);
		m_textTotalBrushingPoint = (TextView) findViewById(R.id.text_total_brushing_point);
		m_textValidBrushingTime = (TextView) findViewById(R.id.text_valid_brushing_time);
		m_listViewPoint = (ListView) findViewById(R.id.list_result);
		m_btnSortPosition = (Button) findViewById(R.id.btn_sort_position);
		m_btnSortPoint = (Button) findViewById(R.id.btn_sort_point);
		m_btnOk = (Button) findViewById(R.id.btn_ok);
		m_btnPrev = (Button) findViewById(R.id.btn_prev);
		m_btnNext = (Button) findViewById(R.id.btn_next);

		// An empty URL shows the bundled no_picture image; otherwise the user picture is
		// downloaded into m_imgUser at the global user image size.
		if (m_imgUrl.length() > 0)
			ImageDownloader.download(m_imgUrl, m_imgUser, Globals.USER_IMG_SIZE_X, Globals.USER_IMG_SIZE_Y);
		else
			m_imgUser.setImageResource(R.drawable.no_picture);		
	}
	
	private void setBtnClickListener() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[setBtnClickListener]");
		m_btnOk.setOnClickListener(new View.OnClickListener() {							
			@Override
			public void onClick(View v) {				
				if (DEBUG)
					Util.getInstance().printLog(
							DEBUG, TAG,
							"[setBtnClickListener] m_btnOk pressed");
				actFinish(RESULT_CANCELED);
			}
		});
		
		m_btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (DEBUG)
					Util.getInstance().printLog(
							DEBUG, TAG,
							"[setBtnClickListener] m_btnPrev pressed");
				processPrevBtnPressed();
			}
		});
		
		m_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (DEBUG)
					Util.getInstance().printLog(
							DEBUG, TAG,
							"[setBtnClickListener] m_btnNext pressed");
				processNextBtnPressed();
			}
		});
		
		m_btnSortPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (DEBUG)
					Util.getInstance().printLog(
							DEBUG, TAG,
							"[setBtnClickListener] m_btnSortPosition pressed");
				// A second press restores the stored order by rebuilding the rows from DM instead
				// of undoing the swaps.
				if (m_bSortedPosition) {
					m_bSortedPosition = false;
					setItemList(DM.getInstance().getBrushingResult().get(m_selectedResultIdx).getResultList());
				} else {
					m_bSortedPosition = true;
					// Swaps whenever row j's part number is greater than row i's, across all
					// pairs, which ends in ascending order. Example: parts 3,1,2 become 1,3,2 when
					// i=1, then 1,2,3 when i=2.
					for (int i = 0; i < m_pointList.size(); i++) {
						for (int j =0; j < m_pointList.size(); j++) {
							if (Integer.valueOf(m_pointList.get(j).getPartIdx()) > Integer.valueOf(m_pointList.get(i).getPartIdx())) {
								PointItem tmp = m_pointList.get(j);
								m_pointList.set(j, m_pointList.get(i));
								m_pointList.set(i, tmp);
							}							
						}
					}					
				}
				m_pointAdapter.notifyDataSetChanged();
			}
		});

		m_btnSortPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (DEBUG)
					Util.getInstance().printLog(
							DEBUG, TAG,
							"[setBtnClickListener] m_btnSortPoint pressed");
				if (m_bSortedPoint) {
					m_bSortedPoint = false;
					setItemList(DM.getInstance().getBrushingResult().get(m_selectedResultIdx).getResultList());
				} else {
					m_bSortedPoint = true;
					// Same all-pairs swap as the position sort, but the condition is reversed, so
					// the rows end in descending point order (highest points first).
					for (int i = 0; i < m_pointList.size(); i++) {
						for (int j =0; j < m_pointList.size(); j++) {
							if (Integer.valueOf(m_pointList.get(j).getPartPoint()) < Integer.valueOf(m_pointList.get(i).getPartPoint())) {
								PointItem tmp = m_pointList.get(j);
								m_pointList.set(j, m_pointList.get(i));
								m_pointList.set(i, tmp);
							}							
						}
					}					
				}
				m_pointAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void updateViewText() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG, "[updateViewText]");
		String title = "";
		String brushingDate = "";
		String totalBrushingTime = "";
		String totalValidBrushingTime = "";
		String totalBrushingPoint = "";		
		// The total count feeds the "[n/total]" prefix; for example, index 1 of 5 results gives
		// "[2/5]".
		int itemListSize = DM.getInstance().getBrushingResult().size();
		BrushingResult selectedItem = DM.getInstance().getBrushingResult().get(m_selectedResultIdx);
		String staticTitle = getString(R.string.act_brushing_result_detail_dlg_title);
		
		title = "[" + (m_selectedResultIdx + 1) + "/" + itemListSize + "]" + staticTitle + " - " + m_userName;
		brushingDate = Util.getInstance().getDateStringFromMillis(selectedItem.getBrushingDate(), "yyyy-MM-dd, kk:mm");
		totalBrushingTime = getString(R.string.totla_brushing_time) + " : " + Util.getInstance().getDateStringFromMillis(selectedItem.getTotalBrushingTime(), "mm:ss");
		totalValidBrushingTime = getString(R.string.valid_brushing_time) + " : " + Util.getInstance().getDateStringFromMillis(selectedItem.getValidBrushingTime(), "mm:ss");
		totalBrushingPoint = getString(R.string.total_brushing_point) + " : " + selectedItem.getTotalPoint();

		m_textTitle.setText(title);
		
		// Picks the scenario name from the first item's part id, so the result list must not be
		// empty. For ids other than 4 or 22 the text is not changed and keeps whatever it showed
		// before.
		if (selectedItem.getResultList().get(0).getPartId() == 4)
			m_textScenarioName.setText(getResources().getString(R.string.scenario_name_1));
		else if (selectedItem.getResultList().get(0).getPartId() == 22)
			m_textScenarioName.setText(getResources().getString(R.string.scenario_name_2));
		m_textBrushingDate.setText(brushingDate);		
		m_textTotalBrushingTime.setText(totalBrushingTime);
		m_textTotalBrushingPoint.setText(totalBrushingPoint);
		m_textValidBrushingTime.setText(totalValidBrushingTime);
		// A newly shown result arrives in stored order, so both sort toggles start unsorted again.
		m_bSortedPoint = false;
		m_bSortedPosition = false;
	}
	
	private void processPrevBtnPressed() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG, "[processPrevBtnPressed]");
		// Wraps below zero to the last result; with 3 results, pressing prev at index 0 moves to
		// index 2.
		m_selectedResultIdx--;
		if (m_selectedResultIdx < 0)
			m_selectedResultIdx = DM.getInstance().getBrushingResult().size() - 1;
		// The summary is redrawn before the rows are rebuilt; both read the new index, and the
		// adapter is refreshed last.
		updateViewText();
		setItemList(DM.getInstance().getBrushingResult().get(m_selectedResultIdx).getResultList());
		m_pointAdapter.notifyDataSetChanged();
	}
	
	private void processNextBtnPressed() {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG, "[processNextBtnPressed]");
		// Wraps past the end to the first result; with 3 results, pressing next at index 2 moves
		// to index 0.
		m_selectedResultIdx++;
		if (m_selectedResultIdx >= DM.getInstance().getBrushingResult().size())
			m_selectedResultIdx = 0;
		updateViewText();
		setItemList(DM.getInstance().getBrushingResult().get(m_selectedResultIdx).getResultList());
		m_pointAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces every row with the given items in their stored order. It does not refresh the
	 * adapter, so each caller calls notifyDataSetChanged afterwards.
	 */
	private void setItemList(Vector<BrushingItem> itemList) {
		if (DEBUG)
			Util.getInstance().printLog(DEBUG, TAG,
					"[setItemList]");
		m_pointList.clear();
		for (int i = 0; i < itemList.size(); i++) {
			PointItem newItem = new PointItem();
			// Part ids are shown 1-based, so part id 0 appears as "1"; the position sort compares
			// these shifted values.
			newItem.setPartIdx(String.valueOf(itemList.get(i).getPartId() + 1));
			newItem.setPartPoint(String.valueOf(itemList.get(i).getPoint()));
			m_pointList.add(newItem);	
		}
	}
}
