/*
 * Shows a fixed list of three products full-screen and, when one is tapped, opens ProductActivity
 * with it for a result. When that activity returns RESULT_OK, its JSON "produto" string and the
 * idQuestion received at launch are put on this activity's own launching intent. That intent goes
 * back to this activity's caller as the result, and the activity finishes.
 */
package br.com.lanrenor.handover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.lanrenor.handover.util.Produto;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ListProductActivity extends AppCompatActivity {
    ListView listProduct;
    SaleItemsAdapter listAdapter;
    long idQuestion;


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher must pass idQuestion as an Integer extra; it is unboxed to int and widened
        // into the long field.
        idQuestion = (int) getIntent().getSerializableExtra("idQuestion");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.list_products);
        listProduct = (ListView) findViewById(R.id.listProduct);
        listProduct.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.tryLoadProducts();
    }

    // Fills the list with a fixed set of products
    void tryLoadProducts() {
        Produto millenium = new Produto();
        millenium.setNome("Millenium");
        millenium.setPreco(600);
        Produto ibiza = new Produto();
        ibiza.setNome("Ibiza");
        ibiza.setPreco(999);
        Produto harmony = new Produto();
        harmony.setNome("Harmony");
        harmony.setPreco(400);
        List<Produto> produtos = new ArrayList<>();
        produtos.add(millenium);
        produtos.add(ibiza);
        produtos.add(harmony);
        // The activated item layout, with single choice mode set in onCreate, highlights the
        // tapped row.
        listAdapter = new SaleItemsAdapter(getApplicationContext(), android.R.layout.simple_list_item_activated_1, produtos);
        listProduct.setAdapter(listAdapter);
        listProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a real row position leads to a lookup in the adapter.
                if (position != ListView.INVALID_POSITION) {
                    Produto produto = listAdapter.getItem(position);
                    Intent intent = new Intent(getApplicationContext(), ProductActivity.class);
                    intent.putExtra("produto", produto);
                    // The request code 0 is not checked when the result arrives.
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves this list open so another product can be picked.
        if (resultCode == Activity.RESULT_OK) {
            Gson gson = new Gson();
            // The extra holds the product as JSON; it is parsed here only to log the name, and the
            // raw string is what gets forwarded.
            Log.d("Produto Result: ", gson.fromJson(data.getStringExtra("produto"), Produto.class).getNome());
            // Reusing the launching intent returns its original extras together with the chosen
            // product and the question id.
            Intent intent = getIntent();
            intent.putExtra("produto", data.getStringExtra("produto"));
            intent.putExtra("idQuestion", idQuestion);
            ListProductActivity.this.setResult(resultCode, intent);
            finish();
        }
    }

}
