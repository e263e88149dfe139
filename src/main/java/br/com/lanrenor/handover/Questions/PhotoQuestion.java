/*
 * Survey question with a label and a Foto button that opens PhotoActivityNaked, passing the answer
 * string as the namephoto extra. The answer is the photo's name, not the image.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.PhotoActivityNaked;

public class PhotoQuestion extends Question {

    String answer;
    Button button;

    /**
     * Leaves answer null, so the activity receives a null namephoto extra.
     */
    public PhotoQuestion(final Activity context) {
        createPhotoQuestion(context);
    }

    public PhotoQuestion(String _question, String nome, final Activity context) {
        createPhotoQuestion(context);
        this.setQuestion(_question);

        // For example, nome 3 gives Foto-question-3.
        this.answer = "Foto-question-" + nome;
    }

    private void createPhotoQuestion(final Activity context) {
        question = new TextView(context);
        question.setTextColor(Color.WHITE);
        button = new Button(context);
        button.setText("Foto");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // answer is read at click time, so its current value is what is sent.
                Intent intent = new Intent(context, PhotoActivityNaked.class);
                intent.putExtra("namephoto", answer);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Appends the label and then the button after the layout's last child.
     */
    @Override
    public void addToLayout(LinearLayout linearLayout) {
        question.setEnabled(enable);
        this.setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
        //Aqui eu estou colocando um View no layout
        linearLayout.addView(question, linearLayout.getChildCount());

        button.setEnabled(enable);
        this.setMargins(button, 5, 0, 5, 10, "MATCH_PARENT");
        //Aqui eu estou colocando um View no layout
        linearLayout.addView(button, linearLayout.getChildCount());
    }

    /**
     * Returns the photo name, which is null for the one-argument constructor.
     */
    public String getAnswer() {
        return this.answer;
    }
}
