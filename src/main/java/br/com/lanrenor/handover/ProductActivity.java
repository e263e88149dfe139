/*
 * Shows one product from the serialized "produto" extra, with its name, its price and a picture
 * chosen by name, and returns it to the caller as JSON when the add button is tapped.
 */
package br.com.lanrenor.handover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanrenor.handover.util.Produto;

import com.google.gson.Gson;

public class ProductActivity extends ActionBarActivity {

	TextView nome;
	ImageView imagem;
	TextView preco;
	Button addProduct;
	Produto produto;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.produto_layout);
		  produto = (Produto) getIntent().getSerializableExtra("produto");
		  nome = (TextView) findViewById(R.id.nome);
		  imagem = (ImageView) findViewById(R.id.image_photo);
		  preco = (TextView) findViewById(R.id.preco);
		  addProduct = (Button) findViewById(R.id.add_produto);
		  
		  nome.setText(produto.getNome());
		  // Float.toString decides the digits, so a price of 12.5 shows as R$ 12.5.
		  preco.setText("R$ " + Float.toString(produto.getPreco()));
		  
		  // Names other than the three listed fall back to the harmony picture; a null name throws
		  // here, since a String switch dereferences its value.
		  switch(produto.getNome()){
	  		case "Millenium":
	  			imagem.setImageResource(R.drawable.millenium);
	  			break;
	  		case "Ibiza":
	  			imagem.setImageResource(R.drawable.ibiza);
	  			break;
	  		case "Harmony":
	  			imagem.setImageResource(R.drawable.harmony);
	  			break;
  			default:
  				imagem.setImageResource(R.drawable.harmony);
  				break;
		  }
		  
		  addProduct.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   Intent data = getIntent();
				   
				   Gson gson = new Gson();
				   // The JSON string replaces the serializable extra under the same key, so the
				   // caller has to read it as a string.
				   data.putExtra("produto", gson.toJson(produto));
				   
				   // The caller's intent is reused, so its other extras are returned too.
				   setResult(RESULT_OK, data);
				   finish();
			   }		 
		  });
	}
	
}
