/*
 * A free-text question backed by an EditText; the answer is whatever has been typed.
 */
package br.com.lanrenor.handover.Questions;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.R;

public class SubjectiveQuestion extends Question {
	EditText answer;
	/**
	 * Kept so that addToLayout can load the background drawable.
	 */
	Context context;

	public SubjectiveQuestion(Context context) {
		this.context = context;
		createSubjectiveQuestion(context);
	}

	public SubjectiveQuestion(String _question, Context context) {
		this.context = context;
		createSubjectiveQuestion(context);
		setQuestion(_question);
	}

	private void createSubjectiveQuestion(Context context) {
		question = new TextView(context);
		answer = new EditText(context);
		// Starting with empty text means getAnswer returns "" rather than failing when nothing has
		// been typed.
		answer.setText("");
		answerColor = Color.BLACK;
		answer.setTextColor(answerColor);
		answer.setTextSize(16);
		question.setTextColor(Color.WHITE);
	}

	@Override
	public void addToLayout(LinearLayout linearLayout) {
		question.setEnabled(enable);
		setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
		linearLayout.addView(question, linearLayout.getChildCount());

		answer.setEnabled(enable);
		// The condition holds from API 23 onward; earlier versions get a plain white background
		// instead of the edit_text drawable.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			answer.setBackground(context.getDrawable(R.drawable.edit_text));
		else
			answer.setBackgroundColor(Color.WHITE);
		setMargins(answer, 5, 0, 5, 30, "MATCH_PARENT");
		linearLayout.addView(answer, linearLayout.getChildCount());
	}

	@Override
	public String getAnswer() {
		return answer.getText().toString();
	}
}
