/*
 * Adapts a list of forms for a list view, one row per form showing its name, a required marker and
 * an icon that turns green once the form is applied. Item ids come from each form's position at
 * construction. They stay fixed as long as the same objects are shown.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.survey.Formulario;

import java.util.HashMap;
import java.util.List;

class FormItemsAdapter extends ArrayAdapter<Formulario> {

    /**
     * Keys rely on Formulario equality; of two equal forms only the later index is kept.
     */
    HashMap<Formulario, Integer> mIdMap = new HashMap<Formulario, Integer>();
    public FormItemsAdapter(Context context, int textViewResourceId, List<Formulario> objects) {
        super(context, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public Formulario getItem( int position ) {
        return super.getItem( position );
    }
    @Override
    public long getItemId(int position) {
        Formulario item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        Formulario item = getItem( position );

        // Each call inflates a fresh row for the given position.
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.forms_row2, parent, false);

        TextView firstLine = (TextView) v.findViewById(R.id.firstElement);
        TextView secondLine = (TextView) v.findViewById(R.id.secondElement);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        firstLine.setText( item.getNome() );

        // A null required flag counts as not required.
        if( item.getObrigatorio() != null && item.getObrigatorio() )
            secondLine.setText("Obrigatório");
        else
            secondLine.setText("");

        if(!item.isAplicado())
            icon.setImageResource( R.drawable.rota_white );
        else
            icon.setImageResource( R.drawable.rota_green );

        return v;
    }
}
