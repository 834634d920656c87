/*
 * Exposes an array to the wheel starting at baseIndex, hiding the earlier elements. With five
 * items and baseIndex 2, there are 3 positions and position 0 shows items[2].
 */
package com.zentafen.taxi.widget.wheel;

/**
 * 数组数据的滚轮适配器：位置 0 显示下标为 baseIndex 的元素。
 */
public class ArrayWheelAdapter<T> {
	private T[] items;
	private int baseIndex;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public void setBaseIndex(int baseIndex) {
		this.baseIndex = baseIndex;
	}

	public int getBaseIndex() {
		return baseIndex;
	}

	/** 可选的条目数 */
	public int getItemsCount() {
		return items.length - baseIndex;
	}

	/** 位置 index 上的文字，越界时为 null */
	public String getItem(int index) {
		// The bounds check uses the shifted count, so baseIndex + index stays below items.length.
		if (index < 0 || index >= getItemsCount())
			return null;
		return items[baseIndex + index].toString();
	}
}
