/*
 * Robolectric tests of the screen flow: each test seeds default shared preferences, builds an
 * activity through its lifecycle, then checks the next started intent, toasts, stored keys, the
 * WebView's loaded URL or log lines. Helpers find views by type and tree position, check which
 * class an intent targets, and pass a URL to the page's WebViewClient to see what it starts.
 * Robolectric gives each test a fresh application, so preferences written in one test never reach
 * another.
 */
package net.quadelor.dondeanda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DondeandaTest {

    // Expired on 9/septiembre/2001 at noon; no valid licence is made here
    private static final String VENCIDA = "pppz-zasspsksoiwpp-p";

    private SharedPreferences prefs;

    @Before
    public void dispositivo() {
        Application app = RuntimeEnvironment.getApplication();
        // The page URLs expected below carry imei=123456789012345, which is this id without its
        // first character.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("0123456789012345");
        // Answers every MediaPlayer data source with empty media info, since Robolectric's shadow
        // otherwise rejects a source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // The same default preferences the screens use, so tests seed and read them directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private <T extends Activity> T abrir(Class<T> pantalla, Intent intent) {
        // setup() runs create through resume, so intents started in onCreate are already recorded
        // when this returns.
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    /**
     * The licence is stored before the activity is built so it is in place during setup.
     */
    private Esperandosms esperando(String licencia) {
        prefs.edit().putString("licencia", licencia).apply();
        return abrir(Esperandosms.class, null);
    }

    /**
     * Depth-first, parent before children, so indexes follow layout order: on Setuppage, EditText
     * 0 to 3 are telefono, email, tipodeenvio and password, and Button 0 is Guardar.
     */
    private static <T extends View> List<T> vistas(View vista, Class<T> tipo) {
        List<T> encontradas = new ArrayList<>();
        if (tipo.isInstance(vista)) encontradas.add(tipo.cast(vista));
        // The instanceof test in the loop condition keeps plain views from being cast.
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            encontradas.addAll(vistas(((ViewGroup) vista).getChildAt(i), tipo));
        }
        return encontradas;
    }

    private static <T extends View> T vista(Activity activity, Class<T> tipo, int indice) {
        // android.R.id.content holds what setContentView set; too high an index throws
        // IndexOutOfBoundsException.
        return vistas(activity.findViewById(android.R.id.content), tipo).get(indice);
    }

    private static Intent abre(Class<?> pantalla, Activity activity) {
        // getNextStartedActivity takes the oldest started intent not yet read, so successive calls
        // walk through them in order, and it gives null when none is left.
        return abre(pantalla, shadowOf(activity).getNextStartedActivity());
    }

    private static Intent abre(Class<?> pantalla, Intent intent) {
        // A null intent, or one without a component such as an implicit VIEW intent, fails here
        // with NullPointerException.
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent enlace(Esperandosms activity, String url) {
        WebView pagina = vista(activity, WebView.class, 0);
        // True means the page's client handled the link itself; the returned intent is null when
        // the link starts nothing.
        assertTrue(shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void licenciaVencidaMuestraLaPaginaConFechaEImei() {
        Esperandosms activity = esperando(VENCIDA);

        // assertArrayEquals also checks that the three permissions are requested in this order.
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("si", prefs.getString("sevencio", ""));
        assertEquals("9/septiembre/2001", prefs.getString("fechavence", ""));
        // The query carries the expiry flag, the stored date, the device id as expected above and
        // fin=1.
        assertEquals("file:///android_asset/esperando.htm?vencido=si&fecha=9/septiembre/2001&imei=123456789012345&fin=1",
                shadowOf(vista(activity, WebView.class, 0)).getLastLoadedUrl());
    }

    @Test
    public void sinPermisoOSinImeiLaPaginaSeMuestraSinImei() {
        ShadowTelephonyManager telefono = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // First case denies READ_PHONE_STATE, second grants it but has no device id; both must
        // leave imei empty.
        telefono.setReadPhoneStatePermission(false);
        assertTrue(shadowOf(vista(esperando(VENCIDA), WebView.class, 0)).getLastLoadedUrl().endsWith("&imei=&fin=1"));
        telefono.setReadPhoneStatePermission(true);
        telefono.setDeviceId(null);
        assertTrue(shadowOf(vista(esperando(VENCIDA), WebView.class, 0)).getLastLoadedUrl().endsWith("&imei=&fin=1"));
    }

    @Test
    public void licenciaConCaracteresAjenosSeBorraYVuelveAHome() {
        // A licence the screen rejects: it must show the toast with its two trailing spaces, set
        // licencia to "" rather than remove it, since the null default is not returned, and start
        // Home.
        Esperandosms activity = esperando("pzk-1234");

        assertEquals("La Licencia es Invalida!!  ", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("licencia", null));
        abre(Home.class, activity);
    }

    @Test
    public void enlacesDeLaPagina() {
        Esperandosms activity = esperando(VENCIDA);
        // Drops intents started during setup so each enlace call sees only what its own link
        // started.
        shadowOf(activity).clearNextStartedActivities();

        abre(Inputlicencia.class, enlace(activity, "intent:meterlicencia"));
        abre(Home.class, enlace(activity, "intent:home"));
        abre(Setuppage.class, enlace(activity, "intent:setup"));
        Intent llamada = enlace(activity, "intent:tel:5551234");
        // The intent: prefix is removed and the rest becomes the data of a VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " tel:5551234", llamada.getAction() + " " + llamada.getDataString());
        // A plain web link starts nothing and is loaded into the same WebView instead.
        assertNull(enlace(activity, "http://www.example.com/ayuda.htm"));
        assertEquals("http://www.example.com/ayuda.htm", shadowOf(vista(activity, WebView.class, 0)).getLastLoadedUrl());

        Intent tienda = enlace(activity, "intent:quierecomprarlicencia");
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        // The store link carries the device id as its id query parameter, and the waiting screen
        // closes.
        assertTrue(tienda.getDataString().contains("&id=123456789012345&"));
        assertTrue(activity.isFinishing());
    }

    private static Intent pedirSetup(Esperandosms activity, String escrito) {
        // With a password stored, the setup link shows a dialog instead of starting Setuppage; the
        // helper types into its first EditText and presses the positive button.
        enlace(activity, "intent:setup");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        vistas(dialogo.getWindow().getDecorView(), EditText.class).get(0).setText(escrito);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks as messages on the main looper, so idling runs the
        // listener before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setupConPasswordLaPide() {
        prefs.edit().putString("password", "clave").apply();
        Esperandosms activity = esperando(VENCIDA);
        shadowOf(activity).clearNextStartedActivities();

        // getLatestDialog picks the newest dialog, so the second attempt uses a fresh one; a wrong
        // password starts nothing.
        assertNull(pedirSetup(activity, "otra"));
        abre(Setuppage.class, pedirSetup(activity, "clave"));
    }

    @Test
    public void vayaahomePideLaLicencia() {
        Esperandosms activity = esperando(VENCIDA);

        activity.vayaahome();
        // The check reads the extra off the intent that starts Home, not off the screen Home then
        // opens.
        assertEquals("pidalicen", abre(Home.class, activity).getStringExtra("GET1"));
    }

    @Test
    public void indexaLaPaginaAlEmpezarYAlParar() {
        prefs.edit().putString("licencia", VENCIDA).apply();
        // setup() then stop() must leave exactly one start line and one end line, in that order.
        Robolectric.buildActivity(Esperandosms.class).setup().stop();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppIndex");
        assertEquals(2, logs.size());
        // The stub logs type, title and app URI, so startsWith leaves the URI unchecked.
        assertTrue(logs.get(0).msg.startsWith("start http://schema.org/ViewAction Main Page"));
        assertTrue(logs.get(1).msg.startsWith("end http://schema.org/ViewAction Main Page"));
    }

    @Test
    public void homeLlevaALaLicenciaOALaEspera() {
        // Fresh preferences hold no licence, so Home goes to licence entry.
        abre(Inputlicencia.class, abrir(Home.class, null));
        prefs.edit().putString("licencia", VENCIDA).apply();
        Home home = abrir(Home.class, null);
        abre(Esperandosms.class, home);
        assertTrue(home.isFinishing());
        // GET1=pidalicen wins over the licence stored just above.
        abre(Inputlicencia.class, abrir(Home.class, new Intent().putExtra("GET1", "pidalicen")));
    }

    @Test
    public void inputlicenciaGuardaLaLicenciaYLaHaceRevisar() {
        Inputlicencia activity = abrir(Inputlicencia.class, null);

        // All spaces trim to empty: a toast, no licencia key and no new screen.
        vista(activity, EditText.class, 0).setText("   ");
        vista(activity, Button.class, 0).performClick();
        assertEquals("Ingrese la Licencia!!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("licencia"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Padding is trimmed before saving, so exactly VENCIDA is stored.
        vista(activity, EditText.class, 0).setText(" " + VENCIDA + " ");
        vista(activity, Button.class, 0).performClick();
        assertEquals(VENCIDA, prefs.getString("licencia", ""));
        abre(Esperandosms.class, activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setuppageGuardaLosCuatroCampos() {
        prefs.edit().putString("email", "yo@example.com").apply();
        Setuppage activity = abrir(Setuppage.class, null);

        // Index 1 is the email field, prefilled from the seeded value.
        assertEquals("yo@example.com", vista(activity, EditText.class, 1).getText().toString());
        String[] escritos = {"5551234", "otro@example.com", "sms", "clave"};
        for (int i = 0; i < escritos.length; i++) vista(activity, EditText.class, i).setText(escritos[i]);
        vista(activity, Button.class, 0).performClick();
        // Joining the four values with spaces checks every key in one assertion.
        assertEquals("5551234 otro@example.com sms clave", prefs.getString("telefono", "") + " " + prefs.getString("email", "")
                + " " + prefs.getString("tipodeenvio", "") + " " + prefs.getString("password", ""));
        assertTrue(activity.isFinishing());
    }
}
