package com.torrazo.unipaas.gui;

import android.util.SparseArray;

/**
 * Specifies the order in which items are sorted.
 */
public enum SortOrder {
	/**
	 * The items are sorted in ascending order.
	 */
	ASC(1),

	/**
	 * The items are sorted in descending order.
	 */
	DES(2);

	private int value;

	/**
	 * Each constant registers itself in the lookup map while the enum class is being initialized.
	 */
	private SortOrder(int value) {
		this.value = value;
		getValueMap().put(value, this);
	}

	private static SparseArray<SortOrder> valueMap;

	/**
	 * The static field is still null when the first constant's constructor runs, so the map is
	 * created lazily here instead of in the field initializer.
	 */
	private static SparseArray<SortOrder> getValueMap() {
		if (valueMap == null) {
			synchronized (SortOrder.class) {
				if (valueMap == null) {
					valueMap = new SparseArray<SortOrder>();
				}
			}
		}
		return valueMap;
	}

	public int getValue() {
		return value;
	}
}
