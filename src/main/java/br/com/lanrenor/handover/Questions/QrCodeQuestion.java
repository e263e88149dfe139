/*
 * A question with a button that starts a QR-code scan through the ZXing IntentIntegrator. The
 * button's click handler calls qrCodeScanStart. That method configures the scan and hands this
 * question to the Survey before launching the scanner, so the activity that hosts it can find the
 * question later. The answer string is never filled in here: it stays null until some caller uses
 * setAnswer.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.R;
import br.com.lanrenor.handover.Survey;

import com.google.zxing.integration.android.IntentIntegrator;

public class QrCodeQuestion extends Question {
	String answer;
	IntentIntegrator intentIntegrator;
	Button button;
	/**
	 * Stays null when the constructing activity is not a Survey, and then qrCodeScanStart skips
	 * the hand-off.
	 */
	Survey context = null;

	public QrCodeQuestion(final String _question, final Activity activity) {
		if(activity instanceof Survey)
			this.context = (Survey) activity;

		// The prompt is shown on the scanner screen; it is set once here, while the other scan
		// options are set again on every click.
		intentIntegrator = new IntentIntegrator(activity)
			.setPrompt(activity.getResources().getString(R.string.txtQrCodeScan));
		question = new TextView(activity);
		setQuestion(_question);
		question.setTextColor(Color.WHITE);
		button = new Button(activity);
		button.setText(activity.getResources().getString(R.string.txtQrBtn));
		button.setTextColor(Color.WHITE);
		// The icon is drawn to the left of the label, since it is the first of the four compound
		// drawables (left, top, right, bottom).
		Drawable img = activity.getBaseContext().getResources().getDrawable( R.drawable.qr_code );
		button.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				qrCodeScanStart();
			}
		});
	}

	public void qrCodeScanStart() {
		// Limits decoding to QR codes and uses camera id 0; the beep and the barcode image are
		// enabled for the result.
		intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
		intentIntegrator.setCameraId(0);
		intentIntegrator.setBeepEnabled(true);
		intentIntegrator.setBarcodeImageEnabled(true);
		// Registration comes before initiateScan, so the Survey already holds this question when
		// the scan result reaches it.
		if(context != null)
			context.setScanQuestion(this);
		intentIntegrator.initiateScan();
	}

	@Override
	public void addToLayout(LinearLayout linearLayout) {
		question.setEnabled(enable);
		setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
		linearLayout.addView(question, linearLayout.getChildCount());

		button.setEnabled(enable);
		setMargins(button, 5, 0, 5, 10, "MATCH_PARENT");
		linearLayout.addView(button, linearLayout.getChildCount());
	}

	@Override
	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
