/*
 * Shows a ride offer received in the launching Intent under "corrida" and lets the driver accept
 * it before a countdown runs out. onCreate fills the labels from the Corrida, loads the first
 * stored Pessoa from the local ORMLite database, starts an asynchronous distance request and
 * cancels the ride's notification. onResume starts the countdown from a start time kept in shared
 * preferences. Accepting writes the ride locally and then sends it to the web service. On success
 * it marks the Pessoa busy, deletes the pending NotificaCorrida row and opens RotaListActivity; on
 * failure it restores the ride's previous status and closes.
 */
package br.com.lanrenor.handover;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.DistMotoCorrida;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.FirebaseUtil;

import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class AceitarActivity extends AppCompatActivity {

	TextView tipoPagamento, bau, motoGrande, os, obs, endereco, distancia, hora, counter;
	Button btAceitar, btRegeitar;
	/**
	 * Ride from the Intent; aceitaCorrida changes this same object in place, and that object is
	 * what gets persisted, sent and passed on to RotaListActivity.
	 */
	Corrida corrida;
	/**
	 * First Pessoa row in the local database, or null when the table is empty or the query throws;
	 * with null, aceitaCorrida does nothing.
	 */
	Pessoa pessoa;
	/**
	 * Set only when a distance load succeeds with a non-null body.
	 */
	DistMotoCorrida dist;
	CountDownTimer countDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_aceitar);

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
		bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + bar.getTitle() + "</font>"));


		// Kept as the label when tipoPagamento falls outside 1 to 5.
		String formaPagamento = "Dinheiro";

		// Every later line dereferences corrida, so the Intent must carry it.
		corrida = (Corrida) getIntent().getSerializableExtra("corrida");

		endereco = (TextView) findViewById(R.id.endereco);
		if (corrida.getEnderecoOrigemResumido() != null) {
			endereco.setText(corrida.getEnderecoOrigemResumido());
		}
		hora = (TextView) findViewById(R.id.hora);
		if (corrida.getDataCorrida() != null) {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			hora.setText("Pedido para " + format.format(corrida.getDataCorrida()));
		}
		distancia = (TextView) findViewById(R.id.distancia);
		os = (TextView) findViewById(R.id.os);
		os.setText("OS: " + corrida.getId());
		obs = (TextView) findViewById(R.id.obs);
		if (corrida.getObservacao() != null) {
			obs.setText("Observação: " + corrida.getObservacao());
		}

		// Maps the numeric payment code to a label; for example, 3 gives "Forma de pagamento:
		// Débito".
		switch (corrida.getTipoPagamento()) {
			case 1:
				formaPagamento = "Dinheiro";
				break;
			case 2:
				formaPagamento = "Crédito";
				break;
			case 3:
				formaPagamento = "Débito";
				break;
			case 4:
				formaPagamento = "Voucher";
				break;
			case 5:
				formaPagamento = "E-Ticket";
				break;
		}

		tipoPagamento = (TextView) findViewById(R.id.tipoPag);
		tipoPagamento.setText("Forma de pagamento: " + formaPagamento);
		// The payment label is filled in but not shown.
		tipoPagamento.setVisibility(View.GONE);

		bau = (TextView) findViewById(R.id.bau);
		if (corrida.isBau()) {
			bau.setText("Baú: Sim");
		} else {
			bau.setText("Baú: Não");
		}

		motoGrande = (TextView) findViewById(R.id.motoGrande);
		if (corrida.isMotoGrande()) {
			motoGrande.setText("Moto grande: Sim");
		} else {
			motoGrande.setText("Moto grande: Não");
		}

		counter = (TextView) findViewById(R.id.counter);

		btAceitar = (Button) findViewById(R.id.aceitar);
		btAceitar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aceitaCorrida();
			}
		});

		btRegeitar = (Button) findViewById(R.id.regeitar);
		btRegeitar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AceitarActivity.this.finish();
			}
		});
		// The reject button stays hidden, so the screen closes only through the timer, a finished
		// accept call or navigation.
		btRegeitar.setVisibility(View.GONE);

		RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
		QueryBuilder<Pessoa, Integer> queryBuilder = pessoaDao.queryBuilder();
		pessoa = null;
		try {
			// An empty query builder makes queryForFirst return whichever row comes first; any
			// exception is printed and pessoa stays null.
			pessoa = pessoaDao.queryForFirst(queryBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs asynchronously behind a progress dialog, so the distance label fills in later.
		loadDistMotoCorrida(corrida.getId());

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notifications for a ride use the ride id as their id, so this removes the one that led
		// here.
		nm.cancel(corrida.getId());
	}

	/**
	 * Builds the path notificacao-corrida/userKey/corridas/idCorrida. When the DEBUG integer resource
	 * is 1, the node name gets "-" plus db_company appended, for example notificacao-corrida-X for
	 * company X.
	 */
	private DatabaseReference getUserNotifyCorridaRef(String userKey, String idCorrida) {
		DatabaseReference notifyRef;
		if (getApplicationContext().getResources().getInteger(R.integer.DEBUG) == 1) {
			notifyRef = FirebaseUtil.getReference("notificacao-corrida-"+getApplicationContext().getString(R.string.db_company)).child(userKey).child("corridas").child(idCorrida);
		} else {
			notifyRef = FirebaseUtil.getReference("notificacao-corrida").child(userKey).child("corridas").child(idCorrida);
		}
		return notifyRef;
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Reads the start time saved under "timerNotify" plus the ride id; if it is missing, the
		// current time is used, so the full maxTimeRun remains.
		long startTimer = sharedPreferences.getLong("timerNotify"+corrida.getId(), SystemClock.elapsedRealtime());
		long agora = SystemClock.elapsedRealtime();
		// Both values come from elapsedRealtime, so maxTimeRun is read as milliseconds. For
		// example, with maxTimeRun 30000 and a start 12000 ms ago, time is 18000 and the counter
		// begins near "(18)".
		long time = getResources().getInteger(R.integer.maxTimeRun) - (agora - startTimer);
		// No timer is started when the time is used up or the status is "D"; the counter is hidden
		// instead. A timer from an earlier resume is cancelled first.
		if (countDown != null) {
			countDown.cancel();
		}
		if (time > 0 && !"D".equalsIgnoreCase(corrida.getStatusCorrida())) {
			countDown = new CountDownTimer(time, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					counter.setText("(" + (millisUntilFinished / 1000) + ")");
				}

				@Override
				public void onFinish() {
					// On expiry, writing null deletes this driver's notification node for the
					// ride, when a driver is stored, then the screen closes.
					if (AceitarActivity.this.pessoa != null) {
						AceitarActivity.this.getUserNotifyCorridaRef(Integer.toString(AceitarActivity.this.pessoa.getId()), Integer.toString(AceitarActivity.this.corrida.getId())).setValue(null);
					}
					finish();
				}
			}.start();
		} else {
			counter.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (countDown != null) {
			countDown.cancel();
		}
		super.onDestroy();
	}

	void aceitaCorrida() {

		// Accepting goes ahead only when a Pessoa exists and its status is anything other than
		// "OCUPADO" (case-insensitive), including null.
		if (pessoa != null && (pessoa.getStatusApp() == null || !"OCUPADO".equalsIgnoreCase(pessoa.getStatusApp()))) {

			// The previous status is kept so the failure callback can restore it.
			final String statusAnterior = corrida.getStatusCorrida();

			corrida.setStatusCorrida("C");
			corrida.setIdMotorista(pessoa.getId());

			final RuntimeExceptionDao<Corrida, Integer> corridaDao = ORMDBHelper.getHelper(getApplicationContext()).getCorridaDao();
			// The local row is updated before the server answers; failure undoes it with update.
			corridaDao.createOrUpdate(corrida);

			final ProgressDialog dialog = ProgressDialog.show(AceitarActivity.this, "", "Sending. Please wait...", true);

			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).setConverter(new GsonConverter(gson)).build();

			HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

			// Sends the company, the device IMEI and the modified ride; the server's reply decides
			// whether the acceptance holds.
			service.setMotoristaNaCorrida(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), corrida, new Callback<Response>() {
				@Override
				public void success(Response response, Response response2) {

					dialog.dismiss();
					Log.d("Corrida Enviada", "TRUE");
					// Sets the Pessoa to "OCUPADO" locally and on the server, which blocks further
					// accepts here.
					sendPessoaStatus();

					RuntimeExceptionDao<NotificaCorrida, Integer> notificaCorridaDao = ORMDBHelper.getHelper(getApplicationContext()).getNotificaCorridaDao();
					notificaCorridaDao.deleteById(corrida.getId());

					Intent intent = new Intent(getApplicationContext(), RotaListActivity.class);
					intent.putExtra("corrida", corrida);
					// CLEAR_TOP removes activities above an existing RotaListActivity in its task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				@Override
				public void failure(RetrofitError error) {
					dialog.dismiss();
					Log.d("Corrida Enviada", "FAlSE");
					corrida.setStatusCorrida(statusAnterior);
					// Driver id 0 is the value written back when the acceptance fails.
					corrida.setIdMotorista(0);
					corridaDao.update(corrida);
					if (error.getUrl() != null) {
						Log.d("Aceita Corrida Error", error.getUrl());
					}
					if (error.getMessage() != null) {
						Log.d("Aceita Corrida Error", error.getMessage());
					}
					Toast.makeText(getApplicationContext(), "Falha ao aceitar corrida. Outro motorista pegou ou você foi punido.", Toast.LENGTH_LONG).show();
					AceitarActivity.this.finish();
				}
			});

		} else if (pessoa != null && pessoa.getStatusApp() != null && "OCUPADO".equalsIgnoreCase(pessoa.getStatusApp())) {
			// Reached only when the stored Pessoa is already "OCUPADO"; no request is made.
			Toast.makeText(getApplicationContext(), "Você não pode aceitar uma nova corrida sem ter terminado a que está em andamento.", Toast.LENGTH_LONG).show();
		}
	}

	void loadDistMotoCorrida(int idCorrida) {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		OkHttpClient okHttpClient = new OkHttpClient();
		// Long timeouts of 120 seconds keep the progress dialog up until the request finishes.
		okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
		okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).setConverter(new GsonConverter(gson)).setClient(new OkClient(okHttpClient)).build();

		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
		service.getDistMotoCorrida(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), idCorrida, new retrofit.Callback<DistMotoCorrida>() {
			@Override
			public void success(DistMotoCorrida distServer, Response response2) {

				dialog.dismiss();

				if (distServer != null) {
					AceitarActivity.this.dist = distServer;
					// A distance of 0 or a null body leaves the label blank. Otherwise it uses two
					// decimals in the device locale, so 1234.5 shows as "Distância: 1234.50m" or
					// "1234,50m".
					if (AceitarActivity.this.dist.getDistancia() == 0) {
						AceitarActivity.this.distancia.setText("");
					} else {
						AceitarActivity.this.distancia.setText("Distância: " + String.format("%.2f", AceitarActivity.this.dist.getDistancia()) + "m");
					}
				} else {
					AceitarActivity.this.distancia.setText("");
				}
				Log.d("DistMotoCorrida", "load");
			}

			@Override
			public void failure(RetrofitError error) {

				dialog.dismiss();
				// On failure the distance label keeps its layout text.
				Log.d("DistMotoCorrida", "error load");
				if (error.getMessage() != null) {
					Log.d("DistMotoCorrida", error.getMessage());
				}
			}
		});
	}

	private void sendPessoaStatus() {
		RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name));
		RestAdapter restAdapter = builder.build();
		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
		RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
		// The local row becomes "OCUPADO" before the request, and a failed request only logs, so
		// the local status stays busy either way.
		pessoa.setStatusApp("OCUPADO");
		pessoaDao.createOrUpdate(pessoa);
		service.setStatusPessoa(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), "OCUPADO", new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				Log.d("Envio de Status", " success ");
			}

			@Override
			public void failure(RetrofitError error) {

				if (error.getMessage() != null) {
					Log.d("Envio de Status", error.getMessage());
				}
			}
		});
	}
}
