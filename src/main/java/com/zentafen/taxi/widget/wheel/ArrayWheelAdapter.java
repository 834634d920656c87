package com.zentafen.taxi.widget.wheel;

/* skeleton, to be completed */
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
}
