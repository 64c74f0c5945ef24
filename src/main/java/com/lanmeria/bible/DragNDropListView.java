package com.lanmeria.bible;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The My Content list. While draggable, a row pressed on its R.id.move handle follows the finger
 * as a floating image, and on release the drop listener gets the positions it moved from and to.
 * Otherwise it is a plain ListView.
 */
public class DragNDropListView extends ListView {
	boolean _draggable = false;
	DropListener _dropListener = null;
	/**
	 * By default the dragged row is hidden while its image floats, and the list scrolls when the
	 * finger nears its top or bottom edge.
	 */
	DragListener _dragListener = new DragListener() {
		@Override
		public void onDrag(int x, int y, ListView listView) {
			int edge = listView.getHeight() / 6;
			if (y < edge) listView.smoothScrollBy(-edge, 100);
			else if (y > listView.getHeight() - edge) listView.smoothScrollBy(edge, 100);
		}

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
		}
	};

	View _dragItem = null;
	Bitmap _dragImage = null;
	int _dragFrom;
	/**
	 * Finger position, and its distance below the top of the dragged row.
	 */
	int _dragY;
	int _dragOffset;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDraggable(boolean draggable) {
		_draggable = draggable;
	}

	public void setDropListener(DropListener listener) {
		_dropListener = listener;
	}

	public void setDragListener(DragListener listener) {
		_dragListener = listener;
	}

	/**
	 * A press on a row's visible move handle starts a drag, and the list keeps the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (_draggable && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int)ev.getX(), y = (int)ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View item = getChildAt(position - getFirstVisiblePosition());
				View handle = item.findViewById(R.id.move);
				if (handle != null && handle.getVisibility() == View.VISIBLE) {
					int left = item.getLeft();
					for (View v = handle; v != item; v = (View)v.getParent())
						left += v.getLeft();
					if (x >= left && x < left + handle.getWidth()) {
						_dragFrom = position;
						_dragItem = item;
						_dragY = y;
						_dragOffset = y - item.getTop();
						_dragImage = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
						item.draw(new Canvas(_dragImage));
						if (_dragListener != null) _dragListener.onStartDrag(item);
						invalidate();
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_dragItem == null)
			return super.onTouchEvent(ev);

		int x = (int)ev.getX(), y = (int)ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				_dragY = y;
				if (_dragListener != null) _dragListener.onDrag(x, y, this);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_dragListener != null) _dragListener.onStopDrag(_dragItem);
				_dragItem = null;
				_dragImage = null;
				invalidate();
				// Above the first row or below the last one means the first or last visible row.
				int to = pointToPosition(x, y);
				if (to == INVALID_POSITION)
					to = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
				if (ev.getAction() == MotionEvent.ACTION_UP && _dropListener != null && to != _dragFrom)
					_dropListener.onDrop(this, _dragFrom, to);
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (_dragImage != null)
			canvas.drawBitmap(_dragImage, 0, _dragY - _dragOffset, null);
	}
}
