package com.branenor.imported;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView whose tiles can be reordered. startEditMode(position) picks up the tile at position;
 * while the finger moves, the tile swaps places with the tile under it through the adapter's
 * reorderItems. Lifting the finger drops it; edit mode lasts until stopEditMode. The first tile
 * stays in place: no tile is ever moved onto position 0. The adapter must implement
 * DynamicGridAdapterInterface.
 */
public class DynamicGridView extends GridView {

	private boolean mIsEditMode = false;
	/**
	 * Position of the tile being dragged, or INVALID_POSITION when none is.
	 */
	private int mDragPosition = INVALID_POSITION;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startEditMode(int position) {
		mIsEditMode = true;
		mDragPosition = position;
	}

	public void stopEditMode() {
		mIsEditMode = false;
		mDragPosition = INVALID_POSITION;
	}

	public boolean isEditMode() {
		return mIsEditMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsEditMode && mDragPosition != INVALID_POSITION) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				if (position != INVALID_POSITION && position != 0 && position != mDragPosition) {
					((DynamicGridAdapterInterface) getAdapter()).reorderItems(mDragPosition, position);
					mDragPosition = position;
				}
				// Consumed, so the grid does not scroll while a tile is dragged.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragPosition = INVALID_POSITION;
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
