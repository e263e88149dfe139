/*
 * Survey question made of a label and a scan button. A click configures the ZXing IntentIntegrator
 * and launches the scanner. When the host activity is a Survey, the question first registers
 * itself through setScanQuestion, and the scanned text reaches it only through setAnswer.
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

public class BarCodeQuestion extends Question {

    String answer;
    IntentIntegrator intentIntegrator;
    Button button;
    /**
     * Stays null when the activity is not a Survey; scans still start in that case, but no
     * question is registered.
     */
    Survey context = null;

    public BarCodeQuestion(String _question, Activity activity) {

        if (activity instanceof Survey) {
            this.context = (Survey) activity;
        }

        // The integrator is bound to the constructing activity, so that activity launches the scan
        // and receives its result.
        intentIntegrator = new IntentIntegrator(activity).setPrompt(activity.getResources().getString(R.string.txtBarCodeScan));
        question = new TextView(activity);
        this.setQuestion(_question);
        question.setTextColor(Color.WHITE);
        button = new Button(activity);
        button.setText(activity.getResources().getString(R.string.txtBarBtn));
        button.setTextColor(Color.WHITE);

        //Aqui eu estou carregando o icone para exibir no botão
        Drawable img = activity.getBaseContext().getResources().getDrawable(R.drawable.barcode);
        button.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Chama a função de scan
                barCodeScanStart();
            }
        });
    }


    /**
     * The scanner settings are reapplied on every click: product code formats only, camera 0, beep
     * on, barcode image kept.
     */
    public void barCodeScanStart() {
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.PRODUCT_CODE_TYPES);
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setBarcodeImageEnabled(true);
        // Registration comes before initiateScan, so the Survey already holds this question when
        // the scan begins.
        if (context != null) {
            context.setScanQuestion(this);
        }
        //Inicia o Scan
        intentIntegrator.initiateScan();
    }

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
     * Null until setAnswer is called.
     */
    public String getAnswer() {
        return this.answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
