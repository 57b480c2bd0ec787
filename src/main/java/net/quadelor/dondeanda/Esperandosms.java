/*
 * Shows a waiting screen in a WebView from a bundled HTML page, after checking a stored licence
 * string and working out whether its expiry time has passed. onCreate reads the licence from
 * default SharedPreferences, checks its characters, and decodes three dash-separated numeric
 * fields. It saves the expiry state and formatted date back to preferences, reads the device ID,
 * and passes the expiry flag, date and ID to the page as query parameters. Links the page opens
 * with the intent: prefix are sent by CustomWebViewClient to other activities, a password-guarded
 * setup screen, or external apps. A static instance set in onCreate is the Context for all these
 * routes.
 */
package net.quadelor.dondeanda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Esperandosms extends AppCompatActivity {

    /**
     * Set in onCreate and returned by getInstace; the web client and vayaahome use it as the
     * Context for intents and dialogs, so it is null until onCreate has run.
     */
    private static Esperandosms ins;
    private MediaPlayer laRola;
    /**
     * Device ID reduced to digits with leading zeros removed; sent to the page and appended as id
     * to the licence request link.
     */
    String elimei="";
    /**
     * First licence field after dropping its first three characters and dividing by 1949.
     */
    String imeis="";
    /**
     * Holds "si" when the current time is later than the expiry time, otherwise "no".
     */
    String sevencio="";

    private static final int PERMISSION_REQUEST_CODE = 2;
    public static String[] getPERMISSIONS() {
        return PERMISSIONS;
    }

    /**
     * All three are requested together by requestSmsPermission under PERMISSION_REQUEST_CODE.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_PHONE_STATE};

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Runtime prompts exist only from API 23; the request is asynchronous, so the rest of
        // onCreate runs before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestSmsPermission();
        }

        String licencia = sharedPreferences.getString("licencia","");
        sharedPreferences.getString("telefono","");
        sharedPreferences.getString("email","");
        sharedPreferences.getString("tipodeenvio","");
        sharedPreferences.getString("password","");

        ins=this;

        String dato1 = licencia;
        // Spaces are removed everywhere in the string, not only at the ends, before the character
        // check.
        dato1 = dato1.trim().replace(" ","");
        String verifica = dato1;
        // Keeps only the letters p z k i l o w s t a plus literal '.' and '-'; if anything was
        // removed the licence is rejected. For example "pz-k" passes unchanged, while "pz-k9"
        // loses the 9 and no longer equals the copy.
        dato1 = dato1.replaceAll("[^pzkilowsta.-]","");
        if (!dato1.equals(verifica))
        {
            // On rejection the stored licence is cleared and Home is started, but onCreate keeps
            // running: venceunix stays 0, so the page is later told the licence has expired.
            laRola = MediaPlayer.create(getBaseContext(), R.raw.error);
            laRola.start();
            Toast.makeText(getBaseContext(),"La Licencia es Invalida!!  ",Toast.LENGTH_LONG).show();
            editor.putString("licencia","");
            editor.apply();
            startActivity(new Intent(getBaseContext(),Home.class));
        }

        long venceunix=0;
        if (dato1.equals(verifica)) {
            // Licence letters stand for digits; the fields are separated by '-'
            dato1 = dato1.replace("p", "0");
            // After the mapping the string is split on '-'. Fewer than three fields makes get(2)
            // throw, a first field shorter than three characters makes substring throw, and any
            // field that does not parse as a long, such as one still holding a '.', throws
            // NumberFormatException out of onCreate.
            List<String> items = Arrays.asList(dato1.replace("z", "1").replace("k", "2").replace("i", "3").replace("l", "4").replace("o", "5").replace("w", "6").replace("s", "7").replace("t", "8").replace("a", "9").split("\\-"));
            imeis = items.get(0).substring(3, items.get(0).length());
            String venceunixs = items.get(1);
            String latests = items.get(2);
            // Integer division truncates: a first field "0001949" becomes "1949" after
            // substring(3), then 1949 / 1949 gives "1".
            imeis = String.valueOf(Long.parseLong(imeis) / 1949);
            // Expiry in Unix seconds is the second field divided by 1977 with truncation, so
            // "3954" gives 2.
            venceunix = (Long.parseLong(venceunixs) / 1977);

            // Seconds, not milliseconds, to match venceunix.
            Long hoyunix = System.currentTimeMillis() / 1000L;
            hoyunix.toString();

            long latest = Long.parseLong(latests);
            long l = (latest - venceunix) / 2007;

            // Exactly one of these two branches runs, and the flag is also saved under "sevencio".
            if (hoyunix > venceunix) {
                sevencio = "si";
                editor.putString("sevencio","si");
                editor.apply();
            }


            if (hoyunix <= venceunix) {
                sevencio = "no";
                editor.putString("sevencio","no");
                editor.apply();
            }
        }

        // Creating the LinearLayout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);


        WebView iframe1 = new WebView(this);
        iframe1.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        // The client must be set before loadUrl so that links from the first page are already
        // intercepted.
        iframe1.setWebViewClient(new CustomWebViewClient());
        WebSettings webSetting = iframe1.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDisplayZoomControls(true);
        layout.addView(iframe1);

        setContentView(layout);

        // Recomputes the flag for the page; with venceunix left at 0 by a rejected licence, any
        // current time is later, so the page gets vencido=si.
        Long hoyunix = System.currentTimeMillis()/1000L;
        sevencio="no";
        if (hoyunix > venceunix) {sevencio="si";}


        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);


        // getDeviceId throws SecurityException without READ_PHONE_STATE, which may not be granted
        // yet because the request above is asynchronous; a null result is handled just below, and
        // both cases leave an empty ID.
        try {
            elimei=tm.getDeviceId();
        } catch (SecurityException e) {
            elimei="";
        }
        if (elimei==null) {elimei="";}
        // Non-digits are dropped, then leading zeros are stripped while keeping at least one
        // character: "00123" becomes "123", and "0" stays "0".
        elimei=elimei.replaceAll("[^0-9]","");
        // Strip leading zeros
        while (elimei.length()>1 && elimei.substring(0,1).equals("0")) {elimei=elimei.substring(1,elimei.length());}
        // The same conversion feeds both the saved "fechavence" value and the fecha query
        // parameter, so they always agree.
        editor.putString("fechavence", unixtime2fecha(venceunix));
        editor.apply();
        iframe1.loadUrl("file:///android_asset/esperando.htm?vencido=" + sevencio + "&fecha=" + unixtime2fecha(venceunix) + "&imei=" + elimei + "&fin=1");

        // Built here and connected in onStart, which the activity lifecycle always runs after
        // onCreate.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    public static Esperandosms getInstace() {
        return ins;
    }

    private GoogleApiClient client;

    @Override
    public void onStart() {
        super.onStart();

        // connect and start are paired with end and disconnect in onStop, which builds an
        // identical Action from the same title and URIs.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.quadelor.dondeanda/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.quadelor.dondeanda/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
    /**
     * Converts Unix seconds to a local-time date with a Spanish month name. The value is
     * multiplied by 1000 because Calendar expects milliseconds and then formatted as d/MM/yyyy.
     * The two-digit month between slashes is then replaced, so "5/03/yyyy" becomes "5/marzo/yyyy".
     * The day has no slash before it, so a replacement only ever matches the month.
     */
    private String unixtime2fecha (long venceunix)
    {
        DateFormat formatter = new SimpleDateFormat("d/MM/yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(venceunix*1000);
        return formatter.format(calendar.getTime()).replace("/01/","/enero/").replace("/1/","/enero/").replace("/02/","/febrero/").replace("/2/","/febrero/").replace("/03/","/marzo/").replace("/3/","/marzo/").replace("/04/","/abril/").replace("/4/","/abril/").replace("/05/","/mayo/").replace("/5/","/mayo/").replace("/06/","/junio/").replace("/6/","/junio/").replace("/07/","/julio/").replace("/7/","/julio/").replace("/08/","/agosto/").replace("/8/","/agosto/").replace("/09/","/septiembre/").replace("/9/","/septiembre/").replace("/10/","/octubre/").replace("/11/","/noviembre/").replace("/12/","/diciembre/");
    }

    /**
     * Opens Home with the extra "GET1" set to "pidalicen", using the static instance as the
     * Context.
     */
    public void vayaahome()
    {
        Intent i  =  new Intent(getInstace(), Home.class);
        Bundle bundle = new Bundle();
        bundle.putString("GET1" ,  "pidalicen");
        i.putExtras(bundle);
        startActivity(i);
    }





    /**
     * Intercepts every navigation and always returns true, so the WebView never follows a link on
     * its own. URLs without the intent: prefix are loaded back into the same view, and intent:
     * URLs are matched by case-insensitive substrings. The checks are independent, so one URL can
     * trigger several actions: "intent:home" starts Home and is then also tested for external
     * schemes.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.toLowerCase().startsWith("intent:")) {
                try {
                    if (url.toLowerCase().contains("quierecomprarlicencia"))
                    {
                        // Opens the licence request page in an external viewer with the device ID
                        // as id, then finishes this activity.
                        String urlx ="http://www.tienda.example/requestlicence.php?hash=hash_kdfgkjdhyuhkdsjhfkjsdhjhgjhgjhhfrdtretyktdjkkjdfg.1087683.glkdfjhlkfjhltrlykjlfkbjgf6e3147d07996727.36237ef23c3cb3792.72ce3247.07a96f27a36637.72.b2672.f2.c3.e3a37fa6de21f5.16ae6.96476.16d078566464566960070f59f5fc6a56ad3.36&id="+elimei+"&hash2=63.3da65a6cf5f95f070069665464665870d61.67469.6ea61.5f12ed6af73a3e.3c.2f.2762b.27.73663a72f69a70.7423ec27.2973bc3c32fe73263.72769970d7413e6fgjbkfljkylrtlhjfklhjfdklg.3867801.gfdjkkjdtkytertdrfhhjghjghjhdsjkfhjsdkhuyhdjkgfdk";
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlx));
                        startActivity(intent);
                        finish();
                    }
                    if (url.toLowerCase().contains("meterlicencia"))
                        startActivity(new Intent(Esperandosms.getInstace(), Inputlicencia.class));
                    if (url.toLowerCase().contains("home"))
                        startActivity(new Intent(Esperandosms.getInstace(), Home.class));
                    if (url.toLowerCase().contains("intent:setup")) {

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Esperandosms.getInstace());
                        sharedPreferences.getString("licencia", "");
                        sharedPreferences.getString("telefono", "");
                        sharedPreferences.getString("email", "");
                        sharedPreferences.getString("tipodeenvio", "");
                        String password = sharedPreferences.getString("password", "");

                        // With a stored password the user must type it, and a wrong entry closes
                        // the dialog with no action. An empty stored password skips the dialog and
                        // opens Setuppage directly below.
                        if (!password.equals("") && password != null){


                            // Prompt for password
                            final String lepsw = password;
                            AlertDialog.Builder builder = new AlertDialog.Builder(Esperandosms.getInstace());
                            builder.setTitle("Ingrese su Password");

                            // Set up the input
                            final EditText input = new EditText(Esperandosms.getInstace());
                            // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String elpsw = input.getText().toString();
                                    if (elpsw.equals(lepsw)) {
                                        startActivity(new Intent(Esperandosms.getInstace(), Setuppage.class));
                                    }

                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();


                        }
                        if (password.equals("") || password ==null){ startActivity(new Intent(Esperandosms.getInstace(), Setuppage.class));}


                    }



                    // Whatever the branches above did, the prefix is then removed. The rest is
                    // opened externally if it contains http:, https:, sms:, tel: or mailto:
                    // anywhere, so "intent:tel:123" is viewed as tel:123.
                    String url1 =  url.replace("intent:","");


                    int eslink=0;
                    if (url1.toLowerCase().contains("http:") || url1.toLowerCase().contains("https:") || url1.toLowerCase().contains("sms:") || url1.toLowerCase().contains("tel:") || url1.toLowerCase().contains("mailto:")) {eslink=1;}




                    if (eslink == 1) {

                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url1));
                        startActivity(intent);
                    }


                } catch (Exception e) {
                    // Failures such as a missing handler for ACTION_VIEW are logged under JSLogs,
                    // and the URL is still reported as handled.
                    Log.d("JSLogs", "Webview Error:"+e.getMessage());
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }


    /**
     * Requests the SMS, location and phone-state permissions.
     */
    private void requestSmsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Asks for all three permissions in one call under request code 2.
        requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    private void requestPermissions() {
        // Only SEND_SMS is checked; when it is already granted a toast is shown and the other two
        // permissions are not checked.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {

            // Permission is not granted
            requestSmsPermission();
        } else {
            // Permission has already been granted
            Toast.makeText(this, "Fragment: Permission Already Granted!",
                    Toast.LENGTH_LONG).show();
        }
    }




    /**
     * Requests the permissions again.
     */
    private void showRationale() {
        // Asks again for the full set, not only the SMS permission.
        requestSmsPermission();
    }


}
