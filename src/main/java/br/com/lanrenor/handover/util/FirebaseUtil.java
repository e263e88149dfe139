/*
 * Initializes Firebase once per process and builds database references by appending a relative
 * path to a fixed database URL; setContext must run before getReference.
 */
package br.com.lanrenor.handover.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseUtil {


    private static final String DATABASE ="https://app-database.example/";


    private static boolean inicializado = false;


    public static void setContext (Context context){
        if (!inicializado) {
            FirebaseApp.initializeApp(context);
            // Persistence has to be enabled before the database instance is used for anything
            // else, hence it sits right after initialization.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            inicializado = true;
        }
    }

    public static DatabaseReference getReference (String ref){
        return FirebaseDatabase.getInstance().getReferenceFromUrl(DATABASE + ref);
    }
}
