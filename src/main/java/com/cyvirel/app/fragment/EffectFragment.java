/*
 * Shows five effect rows and keeps one of them selected. Tapping a row calls selectMode, which
 * highlights that row's icon and label and asks navigator to select the matching effect tag.
 * modeLayouts, iconNormal, iconPressed and effectTags are all indexed by the mode constants, so
 * they must stay in the same order. Visibility changes are forwarded to the selected effect's
 * fragment, and back returns to "tag.control".
 */
package com.cyvirel.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvirel.app.R;

public class EffectFragment extends BaseFragment implements View.OnClickListener{
	// Indices of the effect modes
	private final int modeFlicker = 0;
	private final int modePulsation = 1;
	private final int modeRainbow = 2;
	private final int modeGradient = 3;
	private final int modeBougie = 4;
	private int selectedMode = modeFlicker;
	/**
	 * Filled in bindViews. selectMode walks every entry, so all five rows must be bound before it
	 * runs.
	 */
	private LinearLayout[] modeLayouts = new LinearLayout[5];
	private int [] iconNormal = {
		R.drawable.third_icon_flicker_default,
		R.drawable.third_icon_pulsation_default,
		R.drawable.third_icon_rainbow_default,
		R.drawable.third_icon_gradient_default,
		R.drawable.third_icon_bougie_default,
	};
	private int [] iconPressed = {
		R.drawable.third_icon_flicker_pressed,
		R.drawable.third_icon_pulsation_pressed,
		R.drawable.third_icon_rainbow_pressed,
		R.drawable.third_icon_gradient_pressed,
		R.drawable.third_icon_bougie_pressed,
	};
	private String [] effectTags = {
			"tag.effect.flicker",
			"tag.effect.pulsation",
			"tag.effect.rainbow",
			"tag.effect.gradient",
			"tag.effect.bougie",
		};
	private void bindViews (View v) {
		setupTitle (v, R.string.title_effect, true, false);
		modeLayouts[modeFlicker] = (LinearLayout) v.findViewById (R.id.layout_flicker);
		modeLayouts[modeFlicker].setOnClickListener (this);
		modeLayouts[modePulsation] = (LinearLayout) v.findViewById (R.id.layout_pulsation);
		modeLayouts[modePulsation].setOnClickListener (this);
		modeLayouts[modeRainbow] = (LinearLayout) v.findViewById (R.id.layout_rainbow);
		modeLayouts[modeRainbow].setOnClickListener (this);
		modeLayouts[modeGradient] = (LinearLayout) v.findViewById (R.id.layout_gradient);
		modeLayouts[modeGradient].setOnClickListener (this);
		modeLayouts[modeBougie] = (LinearLayout) v.findViewById (R.id.layout_bougie);
		modeLayouts[modeBougie].setOnClickListener (this);
	}
	
	/**
	 * Walks each row's children, setting ImageView backgrounds to the pressed or default icon and
	 * TextView colours to the selected or default title colour. Children of any other type are
	 * left alone.
	 */
	private void selectMode(int mode) {
		for (int i =0; i<modeLayouts.length; i++){
			for(int j=0; j<modeLayouts[i].getChildCount();j++){
				View v = modeLayouts[i].getChildAt(j);
				if(v instanceof ImageView){
					((ImageView) v).setBackgroundResource(i==mode?iconPressed[i]:iconNormal[i]);
				}
				if(v instanceof TextView){
					((TextView) v).setTextColor(getResources().getColor(i==mode?R.color.color_tab_title_selected:R.color.color_tab_title_defalut));
					
				}
			}
		}
		// onHiddenChanged reads selectedMode to find which effect fragment to notify.
		selectedMode = mode;
		navigator.selectTag (effectTags[mode], 1, false);
	}
	@Override
	protected boolean onInterceptBack(){
		// Consumes back and returns to the control screen instead.
		navigator.showTag ("tag.control", 1, false);
		return true;
	}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.third_fragment_effect, container, false);
        bindViews (v);
        return v;
    }

	@Override
	public void onHiddenChanged (boolean hidden) {
		// Forwards the change to the selected effect's fragment so it can react; for example,
		// FlickerFragment resends its command when shown. Nothing happens if that fragment is not
		// found.
		BaseFragment fragment = navigator.findFragment (effectTags[selectedMode]);
		if (fragment != null) {
			fragment.onHiddenChanged (hidden);
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);
        // Each run of onActivityCreated resets the selection to flicker.
        selectMode(modeFlicker);
	}

	@Override
	public void onClick(View v) {
		// Unknown ids fall through without changing the selection.
		switch(v.getId()){
		case R.id.layout_flicker:
			selectMode(modeFlicker);
			break;
		case R.id.layout_pulsation:
			selectMode(modePulsation);
			break;
		case R.id.layout_rainbow:
			selectMode(modeRainbow);
			break;
		case R.id.layout_gradient:
			selectMode(modeGradient);
			break;
		case R.id.layout_bougie:
			selectMode(modeBougie);
			break;
		default:
			break;
		}
	}
}
