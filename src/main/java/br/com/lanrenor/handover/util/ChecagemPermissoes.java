/*
 * Asks the user, from an Activity, for the fine location, coarse location and phone-state runtime
 * permissions. The main entry first tries one batch request for all three. Only when that batch is
 * not issued does it go through them one by one: a permission already granted is skipped, one the
 * system wants explained gets a MaterialDialog before the request, and the rest get the native
 * prompt directly. Answers reach the Activity's onRequestPermissionsResult tagged with the request
 * codes declared here, while isPermissoesOk only reads the current state and never prompts.
 */
package br.com.lanrenor.handover.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ChecagemPermissoes {

    /**
     * Distinct request codes let onRequestPermissionsResult tell which request a result belongs
     * to; 2 marks the batch.
     */
    final static int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    final static int MY_PERMISSIONS_READ_PHONE_STATE = 0;
    final static int MY_PERMISSIONS_ALL = 2;
    final static int MY_PERMISSIONS_ACCESS_COARSE_LOCATION = 3;

    final static String [] permissions = new String [] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static void checarTodasAsPermissoes (Activity context){
        // When the batch request goes out, the per-permission requests below are skipped. Example:
        // if fine location is already granted and the others are not, the batch is skipped, fine
        // location is passed over, and coarse location and phone state are requested one after the
        // other.
        if (!checar (context,permissions,MY_PERMISSIONS_ALL)){
            checar ("É preciso a permission ACCESS_FINE_LOCATION para apresentação dos eventos locais.", context, Manifest.permission.ACCESS_FINE_LOCATION,MY_PERMISSIONS_ACCESS_FINE_LOCATION );
            checar ("É preciso a permission ACCESS_COARSE_LOCATION para apresentação dos eventos locais.", context,Manifest.permission.ACCESS_COARSE_LOCATION,MY_PERMISSIONS_ACCESS_COARSE_LOCATION );
            checar ("É preciso a permission READ_PHONE_STATE para apresentação dos eventos locais.", context, Manifest.permission.READ_PHONE_STATE,MY_PERMISSIONS_READ_PHONE_STATE );
        }
    }

    /**
     * True only if all three permissions are granted; the loop stops at the first one that is not.
     */
    public static boolean isPermissoesOk (Activity context){
        boolean checagem = true;
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
                checagem = false;
                break;
            }
        }

        return checagem;

    }

    /**
     * Issues the batch request and returns true only when no permission in the array is granted
     * and none needs a rationale. A single granted or rationale-worthy permission means nothing is
     * requested and false is returned. An empty array passes the loop untouched, so a request is
     * still made and true comes back.
     */
    public static boolean checar (Activity context, String[] permissions,  int requestCode){
        //Boleano se as permissions estão prohibidas
        boolean checagem = true;
        boolean retorno = false;
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {

                checagem = false;
                break;
            }
        }
        if (checagem ) {
                ActivityCompat.requestPermissions(context,permissions,requestCode);
                retorno = true;
        }

      return retorno;
    }

    /**
     * Does nothing when the permission is already granted.
     */
    public static void checar (String mensagem, Activity context, String permission,  int requestCode) {

        if (ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                //exibir diálogo com explicações
                callDialog(mensagem, new String[]{permission}, context,requestCode);
            } else {
                //Senão, invoca diálogo de permissão nativo
                ActivityCompat.requestPermissions(context,
                        new String[]{permission},
                        requestCode);

            }
        }
    }

    /**
     * Same flow as the single-permission checar, fixed to fine location with its message and
     * request code.
     */
    public static void checar (Activity context) {

        if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                //exibir diálogo com explicações
                callDialog("É preciso a permission ACCESS_FINE_LOCATION para apresentação dos eventos locais.", new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, context,MY_PERMISSIONS_ACCESS_FINE_LOCATION);
            } else {
                //Senão, invoca diálogo de permissão nativo
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_ACCESS_FINE_LOCATION);

            }
        }
    }

    /**
     * Ok requests the permissions with the given code; Cancel, or leaving the dialog any other
     * way, requests nothing. The parameters are final so the anonymous callbacks can use them.
     */
    public static void callDialog(String message, final String[] permissions , final Activity context, final int requestCode) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Permissões")
                .content(message)
                .positiveText("Ok")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        ActivityCompat.requestPermissions(context,
                                permissions,
                                requestCode);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                    }
                });

        builder.show();

    }
}
