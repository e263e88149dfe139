/*
 * Multiple-choice question backed by a Spinner: options are appended one by one through
 * addAnswerOption into the adapter's list, and getAnswer returns the text of the selected item.
 * The two-argument constructor also styles the item views with answerColor and a dark background.
 */
package br.com.lanrenor.handover.Questions;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.lanrenor.handover.R;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveQuestion extends Question {

    Spinner answer;
    ArrayAdapter<String> adapter;

    /**
     * Uses the stock adapter views, with no text colour, size or background styling.
     */
    public ObjectiveQuestion(Context context) {
        question = new TextView(context);
        answer = new Spinner(context);
        question.setTextColor(Color.WHITE);
        List<String> list = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        answer.setAdapter(adapter);
    }

    public ObjectiveQuestion(String _question, Context context) {
        question = new TextView(context);
        answer = new Spinner(context);

        this.setQuestion(_question);
        question.setTextColor(Color.WHITE);
        List<String> list = new ArrayList<String>();
        // The casts hold because the simple_spinner_item and dropdown layouts each have a TextView
        // as root.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The closed spinner shows the selection at size 16 in answerColor.
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setTextColor(answerColor);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows get only the colour and keep the layout's default size.
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTextColor(answerColor);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        answer.setAdapter(adapter);
        answer.setBackgroundResource(R.color.material_blue_grey_950);
        // setPopupBackgroundResource exists from API 16, so older devices keep the default popup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            answer.setPopupBackgroundResource(R.color.material_blue_grey_950);
        }
    }

    public void addAnswerOption(String option) {
        Log.d("Option", option);
        adapter.add(option);
        // Each add reselects the first option, so any choice made earlier is reset to option 0.
        answer.setSelection(0);
    }

    @Override
    public void addToLayout(LinearLayout linearLayout) {
        question.setEnabled(enable);
        this.setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
        linearLayout.addView(question, linearLayout.getChildCount());

        answer.setEnabled(enable);
        this.setMargins(answer, 5, 0, 5, 30, "MATCH_PARENT");
        linearLayout.addView(answer, linearLayout.getChildCount());
    }

    public String getAnswer() {
        // With no options added, getSelectedItem returns null and this call throws
        // NullPointerException.
        return answer.getSelectedItem().toString();
    }
}
