/*
 * Binds a list of Corrida objects to list rows, building one corrida_row view per position with
 * two text lines and a background picked from the run's status code. getCount treats a null list
 * as empty, but getItem and getView read the list directly and need one to be present.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Corrida;

import java.text.SimpleDateFormat;
import java.util.List;

class CorridaItemsAdapter extends BaseAdapter{
    private List<Corrida> corridas;
    private Context context;
    public CorridaItemsAdapter(Context context, List<Corrida> corridas){
        this.context = context;
        this.corridas = corridas;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list shows nothing instead of throwing.
        return corridas != null ? corridas.size()  : 0;
    }

    @Override
    public Corrida getItem(int position) {
        return this.corridas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list and not a particular
        // Corrida.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Corrida corrida = getItem(position);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused. Passing parent
        // with attachToRoot false applies the parent's layout params without adding the row to it.
        View row = inflater.inflate(R.layout.corrida_row, parent, false);

        TextView firstLine = (TextView) row.findViewById(R.id.firstLine);
        TextView secondLine = (TextView) row.findViewById(R.id.seconLine);
        RelativeLayout relativeLayout = (RelativeLayout) row.findViewById(R.id.relativeAll);

        // When the status is D, P, A or R in any letter case, the short origin address is shown.
        // Any other status, or a null status, shows the full origin address. A missing address
        // becomes an empty line.
        if(corrida.getStatusCorrida() != null && ("D".equalsIgnoreCase(corrida.getStatusCorrida()) ||
                "P".equalsIgnoreCase(corrida.getStatusCorrida()) || "A".equalsIgnoreCase(corrida.getStatusCorrida()) ||
                "R".equalsIgnoreCase(corrida.getStatusCorrida()) )){
            if(corrida.getEnderecoOrigemResumido() != null)
                firstLine.setText(corrida.getEnderecoOrigemResumido());
            else
                firstLine.setText("");
        }else{
            if(corrida.getEnderecoOrigem() != null)
                firstLine.setText(corrida.getEnderecoOrigem());
            else
                firstLine.setText("");
        }

        if(corrida.getDataCorrida() != null) {
            // The pattern gives day-month-year with 24-hour time, and a new formatter is built for
            // each row.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            secondLine.setText("Horário chamado: "+sdf.format(corrida.getDataCorrida()));
        }else{
            secondLine.setText("");
        }

        // This switch matches case-sensitively, unlike the check above, so a lowercase "d" gets
        // the short address but not the red background. D is red, and E and F are green. C, P and
        // any unlisted code keep the layout's own background, while a null status is painted
        // green.
        if(corrida.getStatusCorrida() != null ){
            switch(corrida.getStatusCorrida()){
                case "C":
                    break;
                case "D":
                    relativeLayout.setBackgroundResource(R.drawable.rowred);
                    break;
                case "E":
                    relativeLayout.setBackgroundResource(R.drawable.rowgreen);
                    break;
                case "F":
                    relativeLayout.setBackgroundResource(R.drawable.rowgreen);
                    break;
                case "P":
                    break;
            }
        }else{
            relativeLayout.setBackgroundResource(R.drawable.rowgreen);
        }

        return row;
    }

}
