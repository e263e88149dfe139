/*
 * A question whose button opens SignatureActivityNaked to capture a signature. It passes a name
 * built from the question, and that same name is what getAnswer returns.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.SignatureActivityNaked;

public class SignatureQuestion extends Question {
	Button button;
	String answer;

	/**
	 * Here the question text is not set and answer stays null, so the button passes a null
	 * nameSignature extra.
	 */
	public SignatureQuestion(Activity context) {
		createSignatureQuestion(context);
	}

	public SignatureQuestion(String _question, String nome, Activity context) {
		createSignatureQuestion(context);
		setQuestion(_question);
		// Prefixes nome; for example "7" becomes "Assinatura-question-7", which is sent as
		// the signature name.
		this.answer = "Assinatura-question-" + nome;
	}

	private void createSignatureQuestion(final Activity context) {
		question = new TextView(context);
		question.setTextColor(Color.WHITE);
		button = new Button(context);
		button.setText("Assinatura");

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started without a result, so nothing comes back to this question; answer is read
				// at click time.
				Intent intent = new Intent(context, SignatureActivityNaked.class);
				intent.putExtra("nameSignature", answer);
				context.startActivity(intent);
			}
		});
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
		return this.answer;
	}
}
