/*
 * A view the user signs on: touch events build a Path that is drawn live over a backing bitmap,
 * and when the finger lifts, the path is painted into that bitmap and reset. The bitmap is created
 * at the view's first non-zero size and filled with white; getBitmap hands it out for saving.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing surface for a signature: each stroke is drawn with the finger into a bitmap of the
 * view's size, on a white background.
 */
public class SignatureCanvas extends View {
	protected Bitmap bitmap;
	/**
	 * Draws into bitmap; both stay null until the first positive size, so clearCanvas and a lifted
	 * finger need the view to have been laid out.
	 */
	protected Canvas canvas;
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SignatureCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Later size changes keep the existing bitmap, so a resize neither clears nor rescales the
		// signature.
		if (bitmap == null && w > 0 && h > 0) {
			setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
			clearCanvas();
		}
	}

	protected void setBitmap(Bitmap bitmap) {
		// Canvas needs a mutable bitmap, so it draws on a mutable copy and the bitmap passed in is
		// left untouched.
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		canvas = new Canvas(this.bitmap);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		// The path still being drawn is painted over the bitmap so the stroke shows before the
		// finger lifts.
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				// Lifting the finger commits the stroke to the bitmap; resetting the path starts
				// the next stroke empty.
				canvas.drawPath(path, paint);
				path.reset();
				break;
			default:
				// Other actions, such as a cancel, are not consumed and leave the current path in
				// place.
				return false;
		}
		invalidate();
		return true;
	}

	public void clearCanvas() {
		path.reset();
		// Filling the whole bitmap white erases every committed stroke.
		canvas.drawColor(Color.WHITE);
		invalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
