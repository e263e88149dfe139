/*
 * Satisfaction question with three icon buttons. Each click stores its key in answer and calls
 * highlightSelected, which keeps the chosen icon opaque and dims the other two. addToLayout places
 * the label, then a horizontal row of the buttons under it.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.R;

public class CsatQuestion extends Question {

    /**
     * Kept as fields so highlightSelected can change their alpha after the buttons are built.
     */
    private Drawable imgHappy;
    private Drawable imgIndifferent;
    private Drawable imgSad;
    /**
     * Null until a button is clicked, then one of happy, indifferent or sad.
     */
    String answer;
    private Button btnHappy;
    private Button btnIndifferent;
    private Button btnSad;

    /**
     * The buttons are created here but reach the screen only when addToLayout is called.
     */
    public CsatQuestion(String _question, Activity activity) {

        question = new TextView(activity);
        this.setQuestion(_question);
        question.setTextColor(Color.WHITE);

        this.surveyHappy(activity);
        this.surveyIndifferent(activity);
        this.surveySad(activity);

    }

    /**
     * The transparent background leaves only the icon visible as the button.
     */
    private void surveyHappy(final Activity activity) {
        btnHappy = new Button(activity);
        btnHappy.setBackgroundColor(Color.TRANSPARENT);

        // mutate gives this drawable its own state, so setAlpha here does not change other views
        // that load the same resource.
        imgHappy = activity.getBaseContext().getResources().getDrawable(R.drawable.ic_happiness).mutate();
        btnHappy.setCompoundDrawablesWithIntrinsicBounds(imgHappy, null, null, null);
        btnHappy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // answer is set first and then passed to highlightSelected, so the stored key and
                // the highlighted icon always match.
                answer = "happy";
                CsatQuestion.this.highlightSelected(answer);
                Log.d("Satisfação: ", "happy");

            }
        });

    }

    private void surveyIndifferent(final Activity activity) {
        btnIndifferent = new Button(activity);
        btnIndifferent.setBackgroundColor(Color.TRANSPARENT);

        imgIndifferent = activity.getBaseContext().getResources().getDrawable(R.drawable.ic_indifferent).mutate();
        btnIndifferent.setCompoundDrawablesWithIntrinsicBounds(imgIndifferent, null, null, null);
        btnIndifferent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                answer = "indifferent";
                CsatQuestion.this.highlightSelected(answer);
                Log.d("Satisfação: ", "indifferent");

            }
        });

    }

    private void surveySad(final Activity activity) {
        btnSad = new Button(activity);
        btnSad.setBackgroundColor(Color.TRANSPARENT);

        imgSad = activity.getBaseContext().getResources().getDrawable(R.drawable.ic_sad).mutate();
        btnSad.setCompoundDrawablesWithIntrinsicBounds(imgSad, null, null, null);
        btnSad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                answer = "sad";
                CsatQuestion.this.highlightSelected(answer);
                Log.d("Satisfação: ", "sad");

            }
        });

    }

    @Override
    public void addToLayout(LinearLayout linearLayout) {
        question.setEnabled(enable);
        this.setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
        //Aqui eu estou colocando os View no layout
        linearLayout.addView(question, linearLayout.getChildCount());
        // The cast requires the layout to be built with an Activity context; any other context
        // throws ClassCastException here.
        Activity context = (Activity) linearLayout.getContext();
        LinearLayout layoutSatisfation = new LinearLayout(context);
        layoutSatisfation.setOrientation(linearLayout.HORIZONTAL);

        // Adding sad, indifferent and then happy orders the row from left to right in that order.
        btnSad.setEnabled(enable);
        btnSad.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        //Aqui eu estou colocando os View no layout
        layoutSatisfation.addView(btnSad);

        btnIndifferent.setEnabled(enable);
        btnIndifferent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        //Aqui eu estou colocando os View no layout
        layoutSatisfation.addView(btnIndifferent);

        btnHappy.setEnabled(enable);
        btnHappy.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        //Aqui eu estou colocando os View no layout
        layoutSatisfation.addView(btnHappy);

        //Aqui eu estou colocando os View no layout
        linearLayout.addView(layoutSatisfation, linearLayout.getChildCount());

    }

    /**
     * Sets full alpha 255 on the chosen icon and 64, about a quarter opacity, on the others. For
     * example, sad gives sad 255, happy 64 and indifferent 64. Any other string leaves all three
     * unchanged.
     */
    private void highlightSelected(String option) {

        switch (option) {
            case "happy":
                imgHappy.setAlpha(255);
                imgIndifferent.setAlpha(64);
                imgSad.setAlpha(64);
                break;
            case "indifferent":
                imgHappy.setAlpha(64);
                imgIndifferent.setAlpha(255);
                imgSad.setAlpha(64);
                break;
            case "sad":
                imgHappy.setAlpha(64);
                imgIndifferent.setAlpha(64);
                imgSad.setAlpha(255);
                break;
        }
    }

    /**
     * Null when no button has been clicked.
     */
    public String getAnswer() {
        return this.answer;
    }
}
