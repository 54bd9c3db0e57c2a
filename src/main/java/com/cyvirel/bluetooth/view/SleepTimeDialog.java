/*
 * Shows a centred dialog listing five sleep time choices. Tapping one records its position and
 * dismisses the dialog. getSelectedIndex then reports the choice, or -1 if the dialog closed
 * without one.
 */
package com.cyvirel.bluetooth.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvirel.app.R;

@SuppressLint("RtlHardcoded")
public class SleepTimeDialog extends Dialog{

	/**
	 * -1 until a row is tapped, then 0 to 4 in the order of the times array.
	 */
	private int selectedIndex = -1;
	private Context context;
	
	public SleepTimeDialog(Context context){
		super(context, R.style.DeviceChooseDialog);
		this.context = context;
		this.setContentView(R.layout.third_sleep_mode_time_dialog);
		Window window = this.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialog_sleep_timeanimation);
		// Runs after setContentView, since findViewById needs the layout in place.
		this.initTimeList();
	}
	
	private void initTimeList() {
		Resources res = getContext().getResources();
		// The order of this array fixes what each index means to callers of getSelectedIndex.
		String[] times = new String[] { res.getString(R.string.sleep_mode_10_min)
				, res.getString(R.string.sleep_mode_20_min)
				, res.getString(R.string.sleep_mode_30_min)
				, res.getString(R.string.sleep_mode_60_min)
				, res.getString(R.string.sleep_mode_90_min)};

		ListView list = (ListView) findViewById(R.id.time_list);       
        ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
        		R.layout.third_sleep_mode_time_list_item, times);
        list.setAdapter(arrayadapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {
						selectedIndex = position;
						// The index is stored before dismiss, so an OnDismissListener the caller
						// sets can already read the choice.
						SleepTimeDialog.this.dismiss();
					}
				});
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
