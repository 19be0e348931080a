/*
 * Eight screen transition types coded 1 to 8, with a code-to-type lookup and a mapping from a type
 * and direction to an animation resource id.
 */
package com.torrazo.unipaas.gui;

import android.util.SparseArray;

import com.torrazo.core.R;

public enum TransitionType {
	DEFAULT (1),
	LEFT (2),
	RIGHT (3),
	TOP (4),
	BOTTOM (5),
	FLIP (6),
	FADE (7),
	NONE (8);

	private static SparseArray<TransitionType> valueMap;
	
	private TransitionType(int value) {
		getValueMap().put(value, this);
	}
	
	private static SparseArray<TransitionType> getValueMap() {
		if (valueMap == null) 
			synchronized (TransitionType.class) {
				if (valueMap == null) 
					valueMap = new SparseArray<TransitionType>();
			}
		return valueMap;
	} 	
	
	/**
	 * Null for codes outside 1 to 8.
	 */
	public static TransitionType fromValue(int value) {
		return getValueMap().get(value);
	}
	
	/**
	 * The enter flag picks the enter or exit animation for LEFT, RIGHT, TOP, BOTTOM and FADE; NONE
	 * returns 0, while DEFAULT and FLIP fall to -1, and a null type throws NullPointerException at
	 * the switch.
	 */
	public static int getAnimationResource(TransitionType transitionType, boolean enter){
		if (enter){
			switch (transitionType){
			case LEFT:
				return R.anim.left_enter;
				case RIGHT:
					return R.anim.right_enter;
				case TOP:
					return R.anim.top_enter;
				case BOTTOM:
					return R.anim.bottom_enter;
				case FADE:
					return R.anim.abc_fade_in;
				case NONE:
					return 0;
				default:
					return -1; 
			}
		}
		else {
			switch (transitionType){
			case LEFT:
				return R.anim.left_exit;
				case RIGHT:
					return R.anim.right_exit;
				case TOP:
					return R.anim.top_exit;
				case BOTTOM:
					return R.anim.bottom_exit;
				case FADE:
					return R.anim.abc_fade_out;
				case NONE:
					return 0;
				default:
					return -1; 
			}
		}
	}
}
