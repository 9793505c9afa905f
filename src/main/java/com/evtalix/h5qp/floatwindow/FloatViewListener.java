/*
 * Callbacks a floating button uses to report a tap, a move and a drag to its owner.
 */
package com.evtalix.h5qp.floatwindow;

/**
 * 悬浮按钮的点击与拖动回调
 */
public interface FloatViewListener {
	void onClick();

	void onMoved();

	void onDragged();
}
