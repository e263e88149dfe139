package br.com.lanrenor.handover;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SignatureCanvas that draws over a picture (the car or the motorbike). Clearing goes back to
 * the default picture; while the drawing is marked finished, touches are ignored.
 */
public class SurveyCanvas extends SignatureCanvas {
	private Bitmap defaultBitmap;
	private boolean finishSignature;

	public SurveyCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultBitmap(Bitmap defaultBitmap) {
		this.defaultBitmap = defaultBitmap;
	}

	public void setFinishSignature(boolean finishSignature) {
		this.finishSignature = finishSignature;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !finishSignature && super.onTouchEvent(event);
	}

	@Override
	public void clearCanvas() {
		if (defaultBitmap != null) {
			setBitmap(defaultBitmap);
		} else {
			super.clearCanvas();
		}
	}
}
