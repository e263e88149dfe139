/*
 * Fetches a statement of expenses and revenues from the web service for this device's IMEI and
 * company, lists them in one date-ordered column and shows the resulting balance. onCreate binds
 * the balance view and starts the request. The success callback merges both lists, adding one row
 * per entry through addRowDespesa or addRowReceita while summing two running totals held in
 * fields. It then formats the difference of those totals. A progress dialog covers the wait and is
 * dismissed on both success and failure.
 */
package br.com.lanrenor.handover;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Extrato;
import br.com.lanrenor.handover.bean.Receita;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ExtratoActivity extends AppCompatActivity {

    /**
     * Running totals filled only by the success callback. They are never reset, so a second call
     * to onLoadExtrato would add on top of the first.
     */
    float saldoDespesa=0;
    float saldoReceita=0;

    /**
     * Route passed in by the caller as a serializable extra under the key "rota".
     */
    Rota rota;

    TextView saldo;

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.extrato );
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        rota = (Rota) getIntent().getSerializableExtra("rota");

        // Must be bound before onLoadExtrato, whose callback writes the balance into it.
        saldo = (TextView)findViewById(R.id.txtSaldo);

        onLoadExtrato();

        ORMDBHelper dbHelper = ORMDBHelper.getHelper(getApplicationContext());
        dbHelper.getExtratosDao();
    }

    /**
     * Appends one expense row to the master layout, dated by its status timestamp, described as
     * description plus place, with its cost in red.
     */
    void addRowDespesa(br.com.lanrenor.handover.bean.Despesas despesa )
    {

        // Currency formatting follows the device's default locale.
        NumberFormat mNF = NumberFormat.getCurrencyInstance();

        LinearLayout layoutExtrato = (LinearLayout) findViewById( R.id.master );
        Log.d("EXTRATO DE DESPESA", despesa.getDescricao());

        RelativeLayout parent = new RelativeLayout(getApplicationContext());
        // Inflating against a detached RelativeLayout lets the row's layout parameters resolve
        // without attaching it; it is attached to the master layout at the end.
        View row = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.extrato_row2, parent, false);

        TextView txtData = (TextView) row.findViewById(R.id.firstElement);
        txtData.setText( getDate(despesa.getStatus().getTimestamp()) );

        TextView txtDescricao = (TextView) row.findViewById(R.id.secondElement);
        txtDescricao.setText(despesa.getDescricao()+", "+despesa.getLocal());

        TextView txtValor = (TextView) row.findViewById(R.id.thirdElement);
        txtValor.setText(mNF.format(despesa.getCustos()));

        // Logs the total before this row's cost is counted, since the caller adds it after this
        // method returns.
        Log.d("EXTRATO DE DESPESA",String.valueOf(saldoDespesa));

        txtValor.setTextColor( Color.RED );
        layoutExtrato.addView(row);
    }

    /**
     * Uses the same row layout as expenses, but is dated by the revenue's own timestamp, described
     * by its description alone and valued in green.
     */
    void addRowReceita(Receita receita)
    {

        NumberFormat mNF = NumberFormat.getCurrencyInstance();

        LinearLayout layoutExtrato = (LinearLayout) findViewById( R.id.master );
        Log.d("EXTRATO DE RECEITA", receita.getDescricao());

        RelativeLayout parent = new RelativeLayout(getApplicationContext());
        View row = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.extrato_row2, parent, false);

        TextView txtData = (TextView) row.findViewById(R.id.firstElement);
        txtData.setText(getDate(receita.getTimestamp()));

        TextView txtDescricao = (TextView) row.findViewById(R.id.secondElement);
        txtDescricao.setText(String.valueOf(receita.getDescricao()));

        TextView txtValor = (TextView) row.findViewById(R.id.thirdElement);
        txtValor.setText(mNF.format(receita.getValor()));

        Log.d("EXTRATO DE RECEITA",String.valueOf(saldoReceita));

        txtValor.setTextColor( Color.GREEN );
        layoutExtrato.addView(row);
    }

    /**
     * Builds a Retrofit client and requests the statement asynchronously; rows and the balance are
     * filled in by the callback.
     */
    void onLoadExtrato(){

        final ProgressDialog dialog = ProgressDialog.show(ExtratoActivity.this, "", "Loading. Please wait...", true);

        // Date fields in the JSON response are parsed with this pattern, which carries no time
        // zone.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        OkHttpClient okHttpClient = new OkHttpClient();
        // Connecting and reading may each take up to two minutes before failure() is called.
        okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        service.getExtrato(
                getString(R.string.db_company),
                Utils.getInstance().getImei(getApplicationContext()),
                new Callback<Extrato>() {
                    @Override
                    public void success(Extrato extrato, Response response) {

                        List<br.com.lanrenor.handover.bean.Despesas> despesas = (List<br.com.lanrenor.handover.bean.Despesas>) extrato.getDespesa();
                        List<Receita> receitas = (List<Receita>) extrato.getReceita();

                        // merge both lists in timestamp order
                        int i=0;
                        int j=0;
                        // Two-pointer merge that assumes each list arrives in ascending timestamp
                        // order; on equal timestamps the revenue goes first. Example: expenses at
                        // 10 and 30 and revenue at 20 give rows 10 then 20, and the loop ends with
                        // the expense at 30 still pending.
                        for( ; i<despesas.size() && j<receitas.size(); )
                        {
                            if(despesas.get(i).getStatus().getTimestamp()<receitas.get(j).getTimestamp()){
                                addRowDespesa(despesas.get(i));
                                saldoDespesa+=despesas.get(i).getCustos();
                                i++;
                            }
                            else {
                                addRowReceita(receitas.get(j));
                                saldoReceita += receitas.get(j).getValor();
                                j++;
                            }
                        }

                        // At most one of these tail loops has work left; it appends the rest of
                        // that list, like the expense at 30 above.
                        for( ; i<despesas.size(); i++){
                            addRowDespesa(despesas.get(i));
                            saldoDespesa+=despesas.get(i).getCustos();}
                        for( ; j<receitas.size(); j++){
                            addRowReceita(receitas.get(j));
                            saldoReceita+=receitas.get(j).getValor();}

                        NumberFormat mNF = NumberFormat.getCurrencyInstance();

                        // Example: revenues of 100 and expenses of 40 give 60, shown in green; a
                        // balance of exactly zero is shown in red.
                        float saldoTotal = (saldoReceita-saldoDespesa);

                        Log.d("EXTRATO SALDO",String.valueOf(saldoTotal));

                        if(saldoTotal<=0)
                            saldo.setTextColor(Color.RED);
                        else
                            saldo.setTextColor(Color.GREEN);

                        saldo.setText(mNF.format(saldoTotal));

                        dialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialog.dismiss();
                        Log.d("DESPESAS MOTIVO ERROR", "Falha");
                        if (error.getMessage() != null)
                            Log.d("DESPESAS MOTIVO ERROR", error.getMessage());
                    }
                }

        );
    }

    /**
     * Treats the timestamp as milliseconds since the epoch and formats it as day/month/year in the
     * default time zone; any exception yields "xx".
     */
    private String getDate(long timestamp){

        try{
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(new Date(timestamp));
        }
        catch(Exception ex){
            return "xx";
        }
    }
}
