/*
 * Lets the user pick one brushing scenario from a list and returns the chosen index to the caller.
 * The caller passes the current index under TAG_SCENARIO_IDX. That index is kept in
 * m_selectedScenarioIdx, which the inner adapter reads to show a check image on the matching row.
 * onCreate creates the adapter before loadScenarioList fills the shared name list. Tapping a row
 * returns RESULT_OK with that row's position under the same key, and the back key returns
 * RESULT_CANCELED with no data.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovan.mom_brush.rolling.advanced.common.DM;
import com.valvovan.mom_brush.rolling.advanced.common.Globals;
import com.valvovan.mom_brush.rolling.advanced.common.Util;

import java.util.ArrayList;

public class ActScenarioSelectionDlg extends Activity {
	private final static String TAG = "ActScenarioSelectionDlg";
	private final static boolean DEBUG = true;

	/**
	 * Key used both for the incoming current index and for the index sent back in the result
	 * intent.
	 */
	public final static String TAG_SCENARIO_IDX = "scenario_idx";

	/**
	 * Shared with ScenarioSelectionAdapter.getView, which marks the row whose position equals this
	 * value.
	 */
	private int m_selectedScenarioIdx;
	private ListView m_listViewScenario;
	private ArrayList<String> m_scenarioList;
	private ScenarioSelectionAdapter m_scenarioSelectionAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

		DM.getInstance().setContext(this);

		initView();

		setBtnClickListener();

		// getExtras must not return null here. getInt gives 0 when the key is absent, so in that
		// case the first row is marked.
		Bundle extras = getIntent().getExtras();
		m_selectedScenarioIdx = extras.getInt(TAG_SCENARIO_IDX);

		m_scenarioList = new ArrayList<String>();
		// The adapter must exist before loadScenarioList runs, because that method calls
		// notifyDataSetChanged on it.
		m_scenarioSelectionAdapter = new ScenarioSelectionAdapter(this,R.layout.cell_scenario_selection, m_scenarioList);
		m_listViewScenario.setAdapter(m_scenarioSelectionAdapter);

		loadScenarioList();

		setScenarioSelectionListItemClickListener();
	}

	protected void onPause() {

		Util.getInstance().printLog(DEBUG, TAG, "[onPause]");

		super.onPause();
	}

	protected void onDestroy() {

		Util.getInstance().printLog(DEBUG, TAG, "[onDestroy]");

		super.onDestroy();
	}

	protected void onResume() {

		Util.getInstance().printLog(DEBUG, TAG, "[onResume]");

		DM.getInstance().setContext(this);

		Globals.getInstance().checkReceivedAlarm(this);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Util.getInstance().printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result carries no intent, so no index is sent back on cancel.
			actFinish(Activity.RESULT_CANCELED);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Util.getInstance().printLog(DEBUG, TAG, "[onActivityResult] requestCode : "+ requestCode + ", resultCode : " + resultCode);

		switch (resultCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void actFinish(int type) {

		Util.getInstance().printLog(DEBUG, TAG, "[actFinish] type : " + type);

		// type : Activity.RESULT_OK / Activity.RESULT_CANCELED
		setResult(type);
		finish();
	}

	private void initView() {

		Util.getInstance().printLog(DEBUG, TAG, "[initView]");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_scenario_selection_dlg);

		m_listViewScenario = (ListView) findViewById(R.id.list_scenario);
	}

	private void setBtnClickListener() {

		Util.getInstance().printLog(DEBUG, TAG, "[setBtnClickListener]");

	}

	private void setScenarioSelectionListItemClickListener() {

		Util.getInstance().printLog(DEBUG, TAG, "[setUserSelectionListItemClickListener]");

		m_listViewScenario
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Util.getInstance()
								.printLog(
										DEBUG,
										TAG,
										"[setScenarioSelectionListItemClickListener] onItemClick : "
												+ position);

						// The tapped row's position becomes the result; tapping the third row
						// returns 2 under TAG_SCENARIO_IDX with RESULT_OK.
						m_selectedScenarioIdx = position;

						loadScenarioList();

						Intent intent = new Intent();
						intent.putExtra(TAG_SCENARIO_IDX, m_selectedScenarioIdx);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
	}

	private void loadScenarioList() {

		Util.getInstance().printLog(DEBUG, TAG, "[loadScenarioList]");

		String[] scenarioList = Globals.getInstance().getBrushingScenarioNames(this);
		// Clearing first keeps repeated loads from adding the names twice.
		m_scenarioList.clear();

		for (int i = 0; i < scenarioList.length; i++) {
			m_scenarioList.add(scenarioList[i]);
		}

		m_scenarioSelectionAdapter.notifyDataSetChanged();
	}

	private class ScenarioSelectionAdapter extends ArrayAdapter<String> {
		private final static String TAG = "ScenarioSelectionAdapter";
		private final static boolean DEBUG = false;

		private Context m_context;
		private ArrayList<String> m_list;

		public ScenarioSelectionAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);

			Util.getInstance().printLog(DEBUG, TAG, "[ScenarioSelectionAdapter]");

			m_context = context;
			m_list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Util.getInstance().printLog(DEBUG, TAG, "[ScenarioSelectionAdapter] getView - position : "+ position);

			View v = convertView;
			LayoutInflater inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			String row = m_list.get(position);

			if (row != null) {
				// A new row view is inflated on every call rather than reusing convertView.
				v = inflater.inflate(R.layout.cell_scenario_selection, null);

				TextView name = (TextView) v
						.findViewById(R.id.text_scenario_name);
				ImageView imgSelected = (ImageView) v.findViewById(R.id.img_selected);
				// INVISIBLE rather than GONE keeps the same row layout whether or not the row is
				// the selected one.
				if (position == m_selectedScenarioIdx) {
					imgSelected.setVisibility(View.VISIBLE);
				} else {
					imgSelected.setVisibility(View.INVISIBLE);
				}

				name.setText(row);
			}

			return v;
		}

	}
}
