package br.com.lanrenor.handover;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.ChecagemPermissoes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Collection;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The start: it asks for the permissions, starts the tracking, loads the document statuses, finds
 * the driver of this device and checks the access token, then opens the rides. The screens it
 * opens finish back to it.
 */
public class HANDOVER extends AppCompatActivity {

	private static final int REQUEST_TOKEN = 1;
	private static final int REQUEST_CORRIDAS = 2;
	private HandoverRetrofitService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ORMDBHelper.getHelper(getApplicationContext()).createIfNotExistAllTables();
		ChecagemPermissoes.checarTodasAsPermissoes(this);
		// Starts the background work as GpsTrackerBootReceiver does after a boot.
		new GpsTrackerBootReceiver().startAlarmManager(this);
		startService(new Intent(this, LocationServiceMixed.class));

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		service = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name))
				.setConverter(new GsonConverter(gson)).build().create(HandoverRetrofitService.class);
		loadStatusDocumentos();
		loadPessoa();
	}

	private void loadStatusDocumentos() {
		service.getStatusDocumento(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<StatusDocumento>>() {
			@Override
			public void success(Collection<StatusDocumento> statusDocumentos, Response response) {
				RuntimeExceptionDao<StatusDocumento, Integer> statusDao = ORMDBHelper.getHelper(getApplicationContext()).getStatusDocumentoDao();
				for (StatusDocumento status : statusDocumentos) {
					statusDao.createOrUpdate(status);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("GetStatusDocumento", "" + error.getMessage());
			}
		});
	}

	private void loadPessoa() {
		if (ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao().countOf() > 0) {
			checkToken();
			return;
		}
		service.getPessoa(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Pessoa>() {
			@Override
			public void success(Pessoa pessoa, Response response) {
				if (pessoa == null) {
					// This device is not registered: its IMEI is shown so it can be.
					startActivity(new Intent(HANDOVER.this, ActivityAbout.class));
					finish();
				} else {
					ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao().createOrUpdate(pessoa);
					checkToken();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("GetPessoa", "" + error.getMessage());
				Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	private void checkToken() {
		if (hasValidToken()) {
			startActivityForResult(new Intent(this, ActivityCorridas.class), REQUEST_CORRIDAS);
		} else {
			startActivityForResult(new Intent(this, ActivityToken.class), REQUEST_TOKEN);
		}
	}

	/**
	 * A checked token whose validity is later than the trusted time, as ActivityToken tests it.
	 */
	private boolean hasValidToken() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long trustedTimestamp = sharedPreferences.getLong("timestamp", -1);
		long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", -1);
		long fixedTimestamp = trustedTimestamp;
		if (trustedTimestamp > 0 && trustedElapsedTime > 0) {
			fixedTimestamp = trustedTimestamp + (SystemClock.elapsedRealtime() - trustedElapsedTime);
		}
		for (HToken token : ORMDBHelper.getHelper(getApplicationContext()).getHTokenDao().queryForAll()) {
			if (token.isChecked() && token.getValidity() != null && token.getValidity().getTime() > fixedTimestamp) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A token activated goes on to the rides; leaving the token screen or the rides closes the app.
		if (requestCode == REQUEST_TOKEN && hasValidToken()) {
			startActivityForResult(new Intent(this, ActivityCorridas.class), REQUEST_CORRIDAS);
		} else {
			finish();
		}
	}
}
