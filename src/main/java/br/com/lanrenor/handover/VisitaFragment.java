/*
 * Shows one visit received in the "visita" extra and records arrival and departure for it. Each
 * time is stamped from a location fix stored in default SharedPreferences. onCreate builds one
 * DrawDocument panel per document and wires the main button, which calls registrarChegada when
 * there is no arrival. Once an arrival exists and every document has a status, the button confirms
 * and then calls registrarSaida. Both registrations save the visit through the ORMLite DAO, marked
 * unsynced, and refresh the labels via proximaVisita. A departure also returns the visit under
 * "rcliente" with RESULT_OK. onActivityResult swaps in the visit updated by the signature or photo
 * screens while keeping the in-memory documents.
 */
package br.com.lanrenor.handover;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;

import com.google.gson.Gson;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VisitaFragment extends ActionBarActivity {
		
	Button btFinalizarEntrega;
	
	Visita cliente;
	/**
	 * Assigned only in onCreate from whether a departure exists; later registrations do not change
	 * it.
	 */
	boolean entregaFinalizada;
	
	TextView nomeCliente;
	TextView inicioVisita;
	TextView fimVisita;
	LinearLayout layoutChegada;
	LinearLayout layoutSaida;
	
	/**
	 * One entry per document in creation order; allDocumentsSend and registrarSaida read the
	 * status spinners through it.
	 */
	List<DrawDocument> listDrawDocument = new ArrayList<DrawDocument>();
	
	public boolean isEntregaFinalizada() {
		return entregaFinalizada;
	}
	
	public Visita getCliente() {
		return cliente;
	}
	
	public void setCliente(Visita cliente) {
		this.cliente = cliente;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_iniciar_visita_1);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		
		// Every later change and save targets this deserialized copy, not the caller's object.
		cliente = (Visita) getIntent().getSerializableExtra("visita");
		Log.d("Rota da visita", String.valueOf(cliente.getRota()));
		Log.d("Documentos da visita", String.valueOf(cliente.getDocumentos()));
		entregaFinalizada = cliente.getSaida() != null;
		
		nomeCliente = (TextView) findViewById(R.id.nome);
		inicioVisita = (TextView) findViewById(R.id.inicioVisita);
		fimVisita = (TextView) findViewById(R.id.fimVisita);
		layoutChegada = (LinearLayout) findViewById(R.id.linearLayoutChegada);
		layoutSaida = (LinearLayout) findViewById(R.id.linearLayoutSaida);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			layoutChegada.setBackgroundResource(R.drawable.form_stroke);
			layoutSaida.setBackgroundResource(R.drawable.form_stroke);
        }
		
		// All status options are loaded once and shared by every document panel.
		RuntimeExceptionDao<StatusDocumento, Integer> statusDocumentosDao = ORMDBHelper.getHelper(getApplicationContext()).getStatusDocumentoDao();
		List<StatusDocumento> listStatus = statusDocumentosDao.queryForAll();
		for (Documento doc : cliente.getDocumentos()) {
			Log.d("Document id", "" + doc.getId());
			createDocuments(doc, listStatus);
		}
		
		btFinalizarEntrega = (Button) findViewById(R.id.btFinalizarEntrega);
		// A visit that already has a departure opens with the button disabled.
		btFinalizarEntrega.setEnabled(!entregaFinalizada);
		btFinalizarEntrega.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean temChegada = cliente.getChegada() != null;
				
				if (!temChegada) {
					registrarChegada();
				} else {
					
					// Departure needs a status on every panel; the dialog acts only on the
					// positive button, so "Não" just closes it.
					if (allDocumentsSend()) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						            registrarSaida();
						            break;
						        }
						    }
						};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(VisitaFragment.this);
						builder.setPositiveButton("Sim", dialogClickListener)
						    .setNegativeButton("Não", dialogClickListener);
						builder.setMessage("Registrar saida do cliente?").show();
					} else {
						Toast.makeText(getApplicationContext(), "Adicione status a todos os seus documentos", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// Fills the name, time labels and button text from the current visit state.
		proximaVisita();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.visita_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		boolean temChegada = cliente.getChegada() != null;
		boolean temSaida   = cliente.getSaida()	  != null;
		
		// Signature and photo screens open only between arrival and departure; their results come
		// back through onActivityResult with request code 0.
		if (temChegada && !temSaida) {
			
			switch(item.getItemId()) {
			
				case R.id.go_to_signature:
					Intent intent = new Intent(getApplicationContext(), SignatureActivity.class);
					intent.putExtra("visita", cliente);
					startActivityForResult(intent, 0);
					break;
					
				case R.id.go_to_photo:
					Intent photoIntent = new Intent(getApplicationContext(), PhotoActivity.class);
					photoIntent.putExtra("visita", cliente);
					startActivityForResult(photoIntent, 0);
					break;
			
			}
			
		} else if (!temChegada) {
			
			Toast.makeText(getApplicationContext(), "Registre chegada primeiro.", Toast.LENGTH_LONG).show();
			
		} else if (temSaida) {
			
			Toast.makeText(getApplicationContext(), "Esta atividade já está encerrada.", Toast.LENGTH_LONG).show();
			
		}
		
		// Returns true for every item, even when the state checks block the action.
		return true;
	}
	
	/**
	 * Applies margins only when the view's params support them; otherwise the view is left
	 * unchanged.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof MarginLayoutParams) {
	        MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.setLayoutParams(p);
	    }
	}
	
	/**
	 * Adds a bordered vertical panel titled with the document id to the R.id.document container;
	 * DrawDocument fills the panel, which is attached afterwards.
	 */
	void createDocuments(Documento doc, List<StatusDocumento> listStatus) {
		LinearLayout root = (LinearLayout) findViewById(R.id.document);
		LinearLayout.LayoutParams param;
		
		LinearLayout newDocumentLayout = new LinearLayout(this);
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 20, 0, 20);
		newDocumentLayout.setLayoutParams(param);

		newDocumentLayout.setOrientation(LinearLayout.VERTICAL);
		newDocumentLayout.setBackgroundResource(R.drawable.form_stroke);
		
		TextView documentTitle = new TextView(this);
		documentTitle.setText("Documento número: " + doc.getId());
		documentTitle.setTextColor(Color.WHITE);
		documentTitle.setTextSize(21);
		
		newDocumentLayout.addView(documentTitle);
		
		DrawDocument drawDocument = new DrawDocument(this, doc, newDocumentLayout, listStatus);
		listDrawDocument.add(drawDocument);
		
		
		root.addView(newDocumentLayout);	
	}

	void registrarChegada() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A fix counts as present only when previousTimestamp is non-zero and a statusTracker JSON
        // string has been saved.
        if (sharedPreferences.getLong("previousTimestamp", 0) == 0 || 
        		sharedPreferences.getString("statusTracker", "default").equals("default")) {
			//Nao tem localizacao/nao funcionou
        	Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
        } else {
        	long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", 0);
        	long currentTime = SystemClock.elapsedRealtime();
        	
        	// A saved elapsedTime of 0 skips this age check; otherwise the fix is refused when
        	// elapsedRealtime has moved beyond R.integer.delay_indefinido since it was saved.
        	if (trustedElapsedTime > 0 && currentTime - trustedElapsedTime > R.integer.delay_indefinido) {
        		//localizacao salva antiga demais
        		Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
        	} else {
        		Gson gson = new Gson();
        		StatusTracker statusTracker = gson.fromJson(sharedPreferences.getString("statusTracker", "default"), StatusTracker.class);
        		
        		long nowInPreferences = sharedPreferences.getLong("timestamp", -1);
        		// Projects the stored wall time forward by the elapsed time since it was saved:
        		// timestamp 1,000,000, elapsedTime 50,000 and current elapsed 53,000 give
        		// 1,003,000.
        		statusTracker.setTimestamp(currentTime - trustedElapsedTime + nowInPreferences);
							
        		RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
        		
        		//Salva registro no banco
        		this.cliente.setChegada(statusTracker);
        		// Cleared sync flag marks the changed visit as pending before it is written back.
        		this.cliente.setSynced(false);
        		visitaDao.update(this.cliente);
        		
        		// The label refresh switches the button text to the departure action.
        		proximaVisita();
        	}
        }
	}

	void registrarSaida() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences.getLong("previousTimestamp", 0) == 0 || 
        		sharedPreferences.getString("statusTracker", "default").equals("default")) {
			//Nao tem localizacao/nao funcionou
        	Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
        } else {
        	boolean timestampJaRegistrado = false;
        	// Every panel with a selected status gets a StatusRegistrado stamped with
        	// previousTimestamp, and its spinner is locked. This happens before the checks below,
        	// so a refused departure still leaves these statuses added in memory.
        	for (DrawDocument drawDocument : listDrawDocument) {
        		
        		if (drawDocument.getStatus().getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
        			int selectedItemPos = drawDocument.getStatus().getSelectedItemPosition();
            			
        			Log.d("SendButton", String.valueOf(selectedItemPos));
            			
        			StatusDocumento statusDocumento = drawDocument.getAdapter().getItem(selectedItemPos);
        			long previousTimestamp = sharedPreferences.getLong("previousTimestamp", 0);
            			
        			StatusRegistrado statusRegistrado = new StatusRegistrado(statusDocumento, previousTimestamp);
        			drawDocument.getDoc().addStatus(statusRegistrado);
        			drawDocument.getStatus().setEnabled(false);

        			RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao;
        			statusRegistradoDao = ORMDBHelper.getHelper(getApplicationContext()).getStatusRegistradoDao();
        			// Any stored status row with the same timestamp makes the departure be refused
        			// with the location message.
        			List<StatusRegistrado> statusRegistradoList = statusRegistradoDao.queryForEq("timestamp", statusRegistrado.getTimestamp());
        			if (statusRegistradoList != null && statusRegistradoList.size() > 0) {
        				timestampJaRegistrado = true;
        			}
        		}
        	}
        	if (timestampJaRegistrado) {
        		Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
        	} else {
        		long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", 0);
        		long currentTime = SystemClock.elapsedRealtime();

        		if (trustedElapsedTime > 0 && currentTime - trustedElapsedTime > R.integer.delay_indefinido) {
        			//localizacao salva antiga demais
        			Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
        		} else {
        			Gson gson = new Gson();
        			
        			StatusTracker statusTracker = gson.fromJson(sharedPreferences.getString("statusTracker", "default"), StatusTracker.class);        			
        			long realNow = sharedPreferences.getLong("timestamp", -1);
        			// Same projection as the arrival: stored wall time plus elapsed time since
        			// elapsedTime was saved.
        			statusTracker.setTimestamp(currentTime - trustedElapsedTime + realNow);
        			
        			long now   = statusTracker.getTimestamp();
        			long start = cliente.getChegada().getTimestamp();
        			// Departure may not precede arrival: an arrival at 1,003,000 and a computed
        			// departure at 1,002,500 give the retry toast instead of a save.
        			if (now >= start) {
        				RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
        				
        				//Salva registro no banco
        				cliente.setSaida(statusTracker);
        				cliente.setSynced(false);
        				visitaDao.update(cliente);
        				
        				proximaVisita();
        				
        				// Reuses the launching intent as the result, carrying the updated visit
        				// back to the caller.
        				Intent intent = getIntent();
        				intent.putExtra("rcliente", cliente);
        				
        				setResult(RESULT_OK, intent);
        				finish();
        			} else {
        				Toast.makeText(getApplicationContext(), "Espere um momento pela atualização de datas e tente novamente.", Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        }
	}
	
	private void proximaVisita() {
		// With no visit, the activity finishes with RESULT_OK and a null "rcliente".
		if (cliente != null) {
			nomeCliente.setText(cliente.getNome());
			boolean temChegada = cliente.getChegada() != null;
			boolean temSaida   = cliente.getSaida()	  != null;
			
			if (temChegada) {
				// Times are shown with the default locale's time-only format, without the date.
				inicioVisita.setText("Chegada: " + SimpleDateFormat.getTimeInstance().format(new Date(cliente.getChegada().getTimestamp())));
			} else {
				inicioVisita.setText("Chegada:");
			}
			
			if (temSaida) {
				fimVisita.setText("Saída: " + SimpleDateFormat.getTimeInstance().format(new Date(cliente.getSaida().getTimestamp())));
			} else {
				fimVisita.setText("Saída:");
			}
			
			// The enabled state still comes from the onCreate value, so after an arrival the
			// button stays enabled and only its label changes.
			btFinalizarEntrega.setEnabled(!entregaFinalizada);
			btFinalizarEntrega.setText(!temChegada ? "Chegada no Cliente" : "Saida do Cliente");
		} else {
			Toast.makeText(getApplicationContext(), "Plano de atividades finalizado", Toast.LENGTH_LONG).show();
			
			Intent intent = getIntent();
			intent.putExtra("rcliente", cliente);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Returns true for an empty document list, so a visit without documents can always register
	 * departure.
	 */
	public boolean allDocumentsSend(){
		for (DrawDocument drawDocument : listDrawDocument) {
			if (!drawDocument.isOneStatusSend()) return false;
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are handled, and requestCode is not checked, so the signature and
		// photo results share this path.
		if (resultCode == RESULT_OK) {
			
			if (cliente != null) {
				RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
				QueryBuilder<Visita, Integer> queryVisitaBuilder = visitaDao.queryBuilder();
				
				// With no data, the visit is reloaded by id; a failed query or missing row keeps
				// the current object, and the in-memory documents replace the loaded ones before
				// saving.
				if (data == null) { //sem dados: recarrega a visita do banco
				
					Visita clienteDB = null;
					try {
						clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", cliente.getId()).prepare());
					} catch (Exception e) {e.printStackTrace();}
					
					clienteDB = clienteDB != null ? clienteDB : cliente;
					clienteDB.setDocumentos(cliente.getDocumentos());
					
					cliente = clienteDB;
					cliente.setSynced(false);
					
					visitaDao.update(cliente);
				
				} else {  //usa a visita devolvida com a foto
					
					// The photo screen returns the whole visit under "visitaPhoto"; it replaces
					// the current one but keeps the current document list.
					Visita clienteResult = (Visita) data.getSerializableExtra("visitaPhoto");
					clienteResult.setDocumentos(cliente.getDocumentos());
					
					cliente = clienteResult;
					cliente.setSynced(false);
					
					visitaDao.update(cliente);
				
				}
				
			}
			
		}
	}
	
}
