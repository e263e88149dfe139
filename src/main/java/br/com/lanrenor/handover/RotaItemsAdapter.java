/*
 * Adapts a list of visits to route rows, each showing the visit name and an icon colour derived
 * from its documents' registered statuses and its event data. statusDocumento rates each document
 * from 0 to 3, and getView keeps the highest rating across documents and then picks the icon. Row
 * ids come from a map of each visit to its position at construction.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.Visita;

import java.util.HashMap;
import java.util.List;

class RotaItemsAdapter extends ArrayAdapter<Visita> {
	/**
	 * Filled once in the constructor; a visit added later has no entry, and getItemId would fail
	 * unboxing null for it. Visits that are equal keys share the last index.
	 */
	HashMap<Visita, Integer> mIdMap = new HashMap<Visita, Integer>();

	public RotaItemsAdapter(Context context, int textViewResourceId,
			List<Visita> objects) {
		super(context, textViewResourceId, objects);
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}

	@Override
	public Visita getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		Visita item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are tied to the visit object rather than to the row position, which is what this
		// promise relies on.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Visita item = getItem(position);

		// inflate the layout
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.rota_row, parent, false);

		// get the textview
		TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
		TextView secondLine = (TextView) rowView.findViewById(R.id.seconLine);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		
		// A null or empty name falls back to getShortDs.
		if (item.getNome()!=null && item.getNome().equalsIgnoreCase("") || item.getNome()==null) {
			firstLine.setText(item.getShortDs());
		}else{
			firstLine.setText(item.getNome());
		}
		secondLine.setText(""); //Informacoes complementares aparecerão aqui,se houver

		// Ends as the highest value from any document: 1 when only id-1 statuses were seen, 2 for
		// a mix, 3 for non-1 statuses with no id 1, and 0 when there is none.
		int status = 0;
		  if (item.getDocumentos() != null){
		      List<Documento> documentos = (List<Documento>) item.getDocumentos();
		      for (Documento doc : documentos) {
		          int statusAtual = statusDocumento(doc);
		          switch (statusAtual) {
		              case 1:
		                  if (status < 1) {
		                      status = 1;
		                  }
		                  break;
		              case 2:
		                  if (status < 2) {
		                      status = 2;
		                  }
		                  break;
		              case 3:
		                  if (status < 3) {
		                      status = 3;
		                  }
		                  break;
		          }
		      }
		  }

		  boolean checkEvento = false;
		  // An event above zero with an exit recorded counts toward the green icon.
		  if (item.getEvento() != null && item.getEvento() > 0 && item.getSaida() != null){
		      checkEvento = true;
		  }

		// escolhe o icone conforme o status da visita
		if(status == 0 && checkEvento == false){
		    imageView.setImageResource(R.drawable.rota_white);
		} else {
		    if (status == 3) {
		        imageView.setImageResource(R.drawable.rota_red);
		    } else if (status == 1 || checkEvento == true) {
		        imageView.setImageResource(R.drawable.rota_green);
		    } else if (status == 2) {
		        imageView.setImageResource(R.drawable.rota_yellow);
		    }
		}

		return rowView;
	}
	/**
	 * Examples: records [1] give 1; [2] give 2 and then 3, since no id 1 was seen; [1,2] and [2,1]
	 * both give 2. A null or empty list gives 0.
	 */
	public int statusDocumento(Documento doc){
	    int status = 0;
	    boolean delivered = false;
	    List<StatusRegistrado> statusRegDoc = (List<StatusRegistrado>) doc.getStatus();
	    if (statusRegDoc != null){
	        for (StatusRegistrado sd : statusRegDoc) {

	            //entrega efetivada
	            if(sd.getStatus().getId() == 1){
	                delivered = true;
	            }

	            //documento entregue mesmo que parcialmente
	            if(status == 0 && sd.getStatus().getId() == 1){
	                status = 1;
	            }

	            //documento nao entregue
	            if(sd.getStatus().getId() != 1){
	                status = 2;
	            }
	        }
	        
	        // prioridade eh para o documento entregue sobre os demais
	        // se existir uma troca de status
	        if(status == 2 && delivered == false){
	            status = 3;
	        }
	    }
	    return status;

	}
}
