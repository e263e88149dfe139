/*
 * Loads the ride history of this device's driver from the web service, keyed by the company and
 * the IMEI, and shows it in a list. The list belongs to the activity and is shared with
 * CorridaItemsAdapter, so the callback refills it in place and then calls notifyDataSetChanged.
 * Until an answer arrives, or when none comes, the empty view is shown.
 */
package br.com.lanrenor.handover;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.program.ComparatorCorrida;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The driver's past rides, newest first, shown as the ride list shows them.
 */
public class HistoricoCorridasActivity extends AppCompatActivity {

    /**
     * Shared with the adapter, so it must stay the same instance; only its contents are replaced.
     */
    private final List<Corrida> listCorridaV = new ArrayList<>();
    private CorridaItemsAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historico_corridas);
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
        bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">Histórico de corridas</font>"));

        ListView listCorrida = (ListView) findViewById(R.id.listRota);
        // R.id.empty shows while the adapter has no rows: before the answer, after a failure, or
        // when the server sends none.
        listCorrida.setEmptyView(findViewById(R.id.empty));
        listAdapter = new CorridaItemsAdapter(this, listCorridaV);
        listCorrida.setAdapter(listAdapter);
        loadHistorico();
    }

    void loadHistorico() {
        // Server dates come without a zone in this pattern, so they are read in the device's
        // default time zone.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .build();
        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        // Retrofit delivers this callback on the main thread, so the list and adapter can be
        // changed here directly.
        service.getHistoricoCorridas(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<Corrida>>() {
            @Override
            public void success(Collection<Corrida> corridas, Response response) {
                // Clearing first means a null body leaves an empty list rather than the rides of
                // an earlier load.
                listCorridaV.clear();
                if (corridas != null) {
                    listCorridaV.addAll(corridas);
                    // Sorted after all rides are added, so the adapter is notified only once the
                    // order is final.
                    Collections.sort(listCorridaV, new ComparatorCorrida());
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure leaves the list as it was and only logs and shows a toast.
                Log.d("GetHistorico", "" + error.getMessage());
                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();
            }
        });
    }
}
