/*
 * Builds the status section of one document inside a given layout: a stack of spinners and an add
 * button below them. The context is cast to VisitaFragment, which supplies the visit, its arrival
 * and whether delivery is finished. Statuses already registered appear as disabled spinners set to
 * their status, and while delivery is not finished an enabled spinner is added for a new choice.
 * Pressing the button turns the latest spinner's choice into a StatusRegistrado, attaches it to
 * the document, saves document, visit and status, then adds a fresh spinner. The status field
 * always refers to the spinner most recently created.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.Visita;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;
import java.util.List;

public class DrawDocument {
    Spinner status;
    Button sendButton;
    Context context;
    StableArrayAdapter<StatusDocumento> adapter;
    Documento doc;
    VisitaFragment visitaFragment;

    public DrawDocument(final Context context, final Documento doc, final LinearLayout lay, List<StatusDocumento> listStatus){
        status = new Spinner(context);
        sendButton = new Button(context);

        this.context = context;
        this.doc = doc;
        // The context must be a VisitaFragment or this cast throws.
        visitaFragment = (VisitaFragment)context;

        sendButton.setText("Adcionar status");
        // One adapter is shared by every spinner this object creates, so all of them list the same
        // statuses.
        adapter = new StableArrayAdapter<StatusDocumento>(context, android.R.layout.simple_list_item_activated_1, listStatus){
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.WHITE);

                return tv;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (doc!=null && doc.getStatus()!=null){
            for(StatusRegistrado s : doc.getStatus()){
                // Each registered status gets its own new spinner, and the inner loop selects and
                // locks the first matching entry.
                createNewStatusForm(lay);
                for(int i=0;i<status.getCount();i++){
                    if (s.getStatus().getId() == adapter.getItem(i).getId()){
                        status.setSelection(i);
                        status.setEnabled(false);
                        // Setting i to the count ends the search after the first match.
                        i = status.getCount();
                    }
                }
            }
        }
        // Once delivery is finished, only the locked spinners remain, and the button is disabled
        // below.
        if (!visitaFragment.isEntregaFinalizada())
            createNewStatusForm(lay);

        sendButton.setEnabled(!visitaFragment.isEntregaFinalizada());
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A status can only be added after arrival has been registered for the
                        // visit.
                        if (visitaFragment.getCliente().getChegada()==null){
                            Toast.makeText(context, "Precisa registrar chegada primeiro", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reads the newest spinner, since createNewStatusForm reassigns status
                        // each time.
                        int selectedItemPos = status.getSelectedItemPosition();
                        Log.d("SendButton", String.valueOf(selectedItemPos));
                        Log.d("SendButton", String.valueOf(adapter.getCount()));

                        // With no item selected, nothing is saved.
                        if (selectedItemPos!=AdapterView.INVALID_POSITION){
                            StatusDocumento statusSelecionado = adapter.getItem(selectedItemPos);
                            StatusRegistrado novoStatus = new StatusRegistrado(statusSelecionado, new Date().getTime());

                            final RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = ORMDBHelper.getHelper(context).getStatusRegistradoDao();

                            if (doc != null){
                                novoStatus.setDocumento(doc.getId());
                                doc.addStatus(novoStatus);
                            }
                            // Locks the spinner just used; a fresh one is added at the end of this
                            // click.
                            status.setEnabled(false);

                            final RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(context).getVisitaDao();
                            final RuntimeExceptionDao<Documento, Integer> documentoDao = ORMDBHelper.getHelper(context).getDocumentoDao();
                            documentoDao.update(doc);
                            // Reloads the visit before marking it unsynced, so the saved visit
                            // comes from the database but keeps the in-memory document list that
                            // now holds the new status.
                            reloadVisita();
                            visitaFragment.getCliente().setSynced(false);
                            visitaDao.update(visitaFragment.getCliente());

                            statusRegistradoDao.create(novoStatus);

                            createNewStatusForm(lay);
                        }

                    }
                });


        sendButton.setBackgroundResource(R.drawable.default_button);

        lay.addView(sendButton);
    }

    public Spinner getStatus() {
        return status;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public StableArrayAdapter<StatusDocumento> getAdapter() {
        return adapter;
    }

    public Documento getDoc() {
        return doc;
    }

    /**
     * True when the document has at least one status; doc must not be null.
     */
    public boolean isOneStatusSend() {
        return doc.getStatus().size()>0;
    }

    public static void setMargins (View v, int l, int t, int r, int b){
        // LinearLayout.LayoutParams are margin params, so spinners built in createNewStatusForm
        // get their bottom margin.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.setLayoutParams(p);
        }
    }

    void reloadVisita(){

        RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getVisitaDao();
        QueryBuilder<Visita, Integer> queryVisitaBuilder = visitaDao.queryBuilder();
        Visita clienteDB = null;
        try {
            clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", visitaFragment.getCliente().getId()).prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (clienteDB == null) {
            clienteDB = visitaFragment.getCliente();
        }
        // The in-memory documents replace those read from the database, so statuses added but not
        // yet reloaded are kept.
        clienteDB.setDocumentos(visitaFragment.getCliente().getDocumentos());
        visitaFragment.setCliente(clienteDB);
    }

    void createNewStatusForm(final LinearLayout lay){
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        status = new Spinner(context);
        status.setBackgroundResource(R.color.material_blue_grey_950);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            status.setPopupBackgroundResource(R.color.material_blue_grey_950);
        }
        status.setPrompt(context.getString(R.string.spinner_prompt));
        status.setAdapter(adapter);

        status.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMargins(status, 0, 0, 0, 50);

        // Index 1 places each new spinner directly after the layout's first child, so later
        // spinners appear above earlier ones, while the button added in the constructor stays
        // below them.
        lay.addView(status, 1);
    }
}
