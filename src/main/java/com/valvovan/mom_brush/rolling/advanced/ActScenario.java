/*
 * Shows the brushing scenarios as an expandable list and lets each row open a preview dialog.
 * onCreate builds the views, fills m_scenarioList with one collapsed ScenarioItem per name from
 * Globals, and attaches ScenarioAdapter, which holds that same list. Each row's buttons carry
 * their row position as their view id. A content button flips the item's expanded flag and redraws
 * the list, and a preview button starts ActScenarioPreviewDlg with that position. The back key and
 * the left navigation button both close the screen with RESULT_CANCELED.
 */
package com.valvovan.mom_brush.rolling.advanced;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

import java.util.ArrayList;

public class ActScenario extends Activity {
	private final static String TAG = "ActScenario";
	private final static boolean DEBUG = true;

	private TextView 				m_textNavTitle;

	private Button 					m_btnNavLeft;
	private Button 					m_btnNavRight;

	private ListView				m_listScenario;
	/**
	 * Backing list for m_listScenarioAdapter, which holds this same object, so items are changed
	 * in place here and then the adapter is told to redraw.
	 */
	private ArrayList<ScenarioItem>	m_scenarioList;
	private ScenarioAdapter			m_listScenarioAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.getInstance().printLog(DEBUG, TAG, "onCreate @" + TAG);

		// onResume repeats this call, so the context given to DM is this activity again after
		// coming back from the preview dialog.
		DM.getInstance().setContext(this);
		
		// Must run before the adapter setup below: it assigns m_listScenario, which setAdapter
		// dereferences, and it requests the window feature before setContentView.
		initView();

		m_scenarioList = new ArrayList<ScenarioItem>();
		m_listScenarioAdapter = new ScenarioAdapter(this, R.layout.cell_scenario, m_scenarioList);
		m_listScenario.setAdapter(m_listScenarioAdapter);

		setScenarioItem();
		setBtnClickListener();
	}

	protected void onPause() {

		Util.getInstance().printLog(DEBUG, TAG, "onPause @" + TAG);

		super.onPause();
		
		System.gc();
	}

	protected void onDestroy() {

		Util.getInstance().printLog(DEBUG, TAG, "onDestroy @" + TAG);

		super.onDestroy();
		
		System.gc();
	}

	protected void onResume() {

		Util.getInstance().printLog(DEBUG, TAG, "onResume @" + TAG);

		DM.getInstance().setContext(this);

		// Redraws the rows on each resume so they match the current expanded flags.
		Globals.getInstance().checkReceivedAlarm(this);

		m_listScenarioAdapter.notifyDataSetChanged();

		super.onResume();
		
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Util.getInstance().printLog(DEBUG, TAG, "onKeyDown @" + TAG + " => keyCode : " + keyCode);

		// The back key is consumed (true is returned) and closes the screen the same way as the
		// left navigation button; other keys get the default handling.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			actFinish(Activity.RESULT_CANCELED);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Util.getInstance().printLog(DEBUG, TAG, "onActivityResult @" + TAG + " => requestCode : " + requestCode + ", resultCode : " + resultCode);

		// The preview dialog's result is only logged; no list state changes on return.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void actFinish(int type) {

		Util.getInstance().printLog(DEBUG, TAG, "actFinish @" + TAG + " => type : " + type);

		// type : Activity.RESULT_OK / Activity.RESULT_CANCELED
		setResult(type);
		finish();
	}

	private void initView() {

		Util.getInstance().printLog(DEBUG, TAG, "initView @" + TAG);

		// requestWindowFeature only takes effect before setContentView, so these window settings
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_scenario);

		m_textNavTitle = (TextView) findViewById(R.id.text_nav_title);
		m_btnNavLeft = (Button) findViewById(R.id.nav_btn_left);
		m_btnNavRight = (Button) findViewById(R.id.nav_btn_right);

		m_textNavTitle.setText(getString(R.string.act_scenario_title));

		m_listScenario = (ListView) findViewById(R.id.list_scenario);

		// The right button is hidden but still takes its layout space; its click listener below
		// only logs.
		m_btnNavRight.setVisibility(View.INVISIBLE);
	}

	private void setScenarioItem() {

		Util.getInstance().printLog(DEBUG, TAG, "setScenarioItem @" + TAG);

		// Row index equals the index in this name array, and getView also uses it to index
		// Globals.RES_SCENARIOs.
		String[] scenarioNames = Globals.getInstance().getBrushingScenarioNames(this);
		
		for (int i = 0; i < scenarioNames.length; i++) {
			ScenarioItem item = new ScenarioItem();
			item.setName(scenarioNames[i]);
			item.hideContent();
			m_scenarioList.add(item);
		}
	}

	private void setBtnClickListener() {

		m_btnNavLeft.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				Util.getInstance().printLog(DEBUG, TAG, "m_btnNavLeft pressed @" + TAG);

				actFinish(Activity.RESULT_CANCELED);
			}
		});

		m_btnNavRight.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				Util.getInstance().printLog(DEBUG, TAG, "m_btnNavRight pressed @" + TAG);
			}
		});
	}

	/**
	 * Called from a row's preview button with the position stored as that button's id.
	 */
	private void previewBtnPressed(final int idx) {

		Util.getInstance().printLog(DEBUG, TAG, "previewBtnPressed @" + TAG + " => idx : " + idx);

		showScenarioPreviewDlg(idx);
	}
	
	/**
	 * Request code 0 is only logged when the result comes back in onActivityResult.
	 */
	private void showScenarioPreviewDlg(final int idx) {

		Util.getInstance().printLog(DEBUG, TAG, "showScenarioPreviewDlg @" + TAG + " => idx : " + idx);

		Intent intent = new Intent(this, ActScenarioPreviewDlg.class);
		intent.putExtra(ActScenarioPreviewDlg.TAG_DLG_SCENARIO_IDX, idx);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Toggles one row, then redraws. For example, if row 2 is collapsed it becomes expanded, and
	 * getView then shows its content layout and gives its content button the collapse background.
	 */
	private void contentBtnPressed(final int idx) {

		Util.getInstance().printLog(DEBUG, TAG, "contentBtnPressed @" + TAG + " => idx : " + idx);

		ScenarioItem item = m_scenarioList.get(idx);
		if (item.isContentExpanded()) {
			m_scenarioList.get(idx).hideContent();
		}
		else {
			m_scenarioList.get(idx).showContent();
		}

		m_listScenarioAdapter.notifyDataSetChanged();
	}

	/**
	 * Per-row state: the display name and whether the row's content panel is expanded; the content
	 * string keeps its empty value from the constructor.
	 */
	private class ScenarioItem {
		private String 	m_name;
		private String 	m_content;
		private boolean	m_bShowContent;

		public ScenarioItem() {
			m_name = "";
			m_content = "";
			m_bShowContent = false;
		}

		public void setName(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}

		public String getContent() {
			return m_content;
		}

		public boolean isContentExpanded() {
			return m_bShowContent;
		}

		public void showContent() {
			m_bShowContent = true;
		}

		public void hideContent() {
			m_bShowContent = false;
		}
	}

	private class ScenarioAdapter extends ArrayAdapter<ScenarioItem> {
		private final static String TAG = "ScenarioAdapter";
		private final static boolean DEBUG = true;

		private Context m_context;
		private ArrayList<ScenarioItem> m_list;

		public ScenarioAdapter(Context context, int textViewResourceId, ArrayList<ScenarioItem> objects) {
			super(context, textViewResourceId, objects);

			Util.getInstance().printLog(DEBUG, TAG, "ScenarioAdapter @" + TAG);

			m_context = context;
			// Same list object as the activity's m_scenarioList, so changes made there appear here
			// after notifyDataSetChanged.
			m_list = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			Util.getInstance().printLog(DEBUG, TAG, "getView @" + TAG + " => position : " + position);

			View v = convertView;
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ScenarioItem row = m_list.get(position);

			if (row != null) {
				// A new row view is inflated on every call and convertView is not reused. If the
				// item were null, convertView would be returned unchanged.
				v = inflater.inflate(R.layout.cell_scenario, null);

				TextView textName = (TextView) v.findViewById(R.id.text_scenario_name);
				RelativeLayout layoutContent = (RelativeLayout) v.findViewById(R.id.layout_scenario_content);
				ImageView imgContent = (ImageView) v.findViewById(R.id.img_scenario_content);
				Button btnPreview = (Button) v.findViewById(R.id.btn_preview);
				Button btnContent = (Button) v.findViewById(R.id.btn_content);

				textName.setText(row.getName());
				// The image is picked by position, so RES_SCENARIOs needs at least as many entries
				// as there are scenario names.
				imgContent.setImageResource(Globals.RES_SCENARIOs[position]);
				if (row.isContentExpanded()) {
					btnContent.setBackgroundResource(R.layout.btn_scenario_collapse);
					layoutContent.setVisibility(View.VISIBLE);
				} else {
					btnContent.setBackgroundResource(R.layout.btn_scenario_expand);
					layoutContent.setVisibility(View.GONE);
				}

				// The button id is overwritten with the row position so the click handler can
				// recover the row through v.getId(); the buttons in the third row get id 2.
				btnPreview.setId(position);
				btnPreview.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {

						Util.getInstance().printLog(DEBUG, TAG, "btnPreview pressed"+ " - position : " + v.getId());

						previewBtnPressed(v.getId());
					}
				});

				btnContent.setId(position);
				btnContent.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {

						Util.getInstance().printLog(DEBUG, TAG, "btnContent pressed"+ " - position : " + v.getId());

						contentBtnPressed(v.getId());
					}
				});
			}

			return v;
		}
	}
}
