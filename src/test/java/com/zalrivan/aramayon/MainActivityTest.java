/*
 * Robolectric tests that drive MainActivity through its buttons, the shared preferences and a
 * shadowed TelephonyManager. baslat builds a resumed activity, granting permissions when asked.
 * ayarla fills and saves one of the two settings screens. telefonDurumuYayini sends the
 * phone-state broadcast. bekle polls while draining the main looper, so work posted from
 * background threads gets delivered. The web tests start VerdefServer on a free port and point the
 * app at it through the aramayon.web property, which @After clears. The call tests check that
 * incoming numbers reach a local ServerSocket over TCP and the web server's list page over HTTP.
 */
package com.zalrivan.aramayon;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import verdef.VerdefServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HAZIR = "Gerekli İZİNler TAMAM";
    /**
     * Compared with assertEquals, so it must match the app's toast character for character.
     */
    private static final String IZIN_YOK = "Gerekli izinlerin TAMAMI verilmedi, TEKRAR IZINLEREe tıklayın aksi halde çalışmaz";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so values written here are seen by the next
     * activity built.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.MYPREFS, Context.MODE_PRIVATE);
    /**
     * setCallState on this shadow notifies the call-state listeners the app registered on the real
     * service.
     */
    private final ShadowTelephonyManager telefon = shadowOf(app.getSystemService(TelephonyManager.class));
    private HttpServer sunucu;

    /**
     * Port 0 lets the system pick a free port; the property makes inter post to this server
     * instead of the host in its url.
     */
    private void webSunucusu(int surum) throws Exception {
        sunucu = VerdefServer.start(0, surum);
        System.setProperty("aramayon.web", "http://127.0.0.1:" + sunucu.getAddress().getPort());
    }

    /**
     * Runs after every test; the property is cleared only when a server was started, since only
     * webSunucusu sets it.
     */
    @After
    public void webSunucusunuKapat() {
        if (sunucu != null) {
            sunucu.stop(0);
            System.clearProperty("aramayon.web");
        }
    }

    /**
     * Grants are kept on the application, so a later baslat(false) in the same test still has them
     * unless they are denied, as in the last test.
     */
    private ActivityController<MainActivity> baslat(boolean izinli) {
        if (izinli) {
            shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, INTERNET, ACCESS_NETWORK_STATE);
        }
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found at once.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String yazi(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens a settings screen with the ekran button, fills both fields, clicks the checkbox and
     * saves. A click toggles the box, so it must start unticked for forwarding to end up on.
     */
    private static void ayarla(MainActivity a, int ekran, int alan1, String deger1, int alan2, String deger2, int kutu, int kaydet) {
        a.findViewById(ekran).performClick();
        ((EditText) a.findViewById(alan1)).setText(deger1);
        ((EditText) a.findViewById(alan2)).setText(deger2);
        a.findViewById(kutu).performClick();
        a.findViewById(kaydet).performClick();
    }

    private void telefonDurumuYayini() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("simId", 1)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to ten seconds, running posted main-thread work on each pass, and
     * fails the test on timeout.
     */
    private static void bekle(Callable<Boolean> kosul) throws Exception {
        for (long son = System.currentTimeMillis() + 10000; System.currentTimeMillis() < son; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kosul.call()) {
                return;
            }
        }
        fail("beklenen olmadi");
    }

    /**
     * Fetches the stub server's list page over real HTTP.
     */
    private String sayfa() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + sunucu.getAddress().getPort() + "/verdef/arayanigoster.php").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void baslangicGirisEkraniniGosterirVeAliciyiKaydeder() {
        MainActivity a = baslat(false).get();
        assertTrue(yazi(a, R.id.textView8).startsWith("WEBden yönlendirin"));
        assertTrue(yazi(a, R.id.textView9).startsWith("YEREL AĞdan Yönlendirin"));
        assertTrue(ShadowToast.showedToast("Version:4"));
        // Cleared so the assertion below proves that the broadcast set it from the simId extra.
        global.sim = "";
        telefonDurumuYayini();
        assertEquals("1", global.sim);
        telefonDurumuYayini();
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05321234567");
        // Counting starts after the ringing state, so only toasts from the change back to idle are
        // counted.
        ShadowToast.reset();
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(1, ShadowToast.shownToastCount()); // one listener after two broadcasts
    }

    @Test
    public void izinlerTamamsaEtkinYonlendirmeyiGosterir() {
        MainActivity a = baslat(true).get();
        assertTrue(yazi(a, R.id.textView10).startsWith(HAZIR));
        assertTrue(yazi(a, R.id.textView10).contains("HERHANGI BIR YONLEDNIRME AKTIF DEGIL"));
        assertTrue(yazi(a, R.id.textView10).endsWith("Ver:4"));
        // Each new activity reads the stored flags again.
        prefs.edit().putString("WEBAktif", "AKTIF").commit();
        assertTrue(yazi(baslat(true).get(), R.id.textView10).contains("#WEByonl.Aktif"));
        // 0000 is the off value the app itself writes when the other mode is saved (see the
        // settings tests).
        prefs.edit().putString("WEBAktif", "0000").putString("TCPAktif", "AKTIF").commit();
        assertTrue(yazi(baslat(true).get(), R.id.textView10).contains("#YERELyonl.Aktif"));
    }

    @Test
    public void izinEksikseIsterVeAyarlariAcmaz() {
        // With this stored flag, the status line must begin with the update request even though
        // permissions are missing.
        prefs.edit().putString("guncelivar", "EVET").commit();
        MainActivity a = baslat(false).get();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(IZIN_YOK, ShadowToast.getTextOfLatestToast());
        assertTrue(yazi(a, R.id.textView10).startsWith("LUTFEN UYGULAMAYI GUNCELLEYINIZ"));
        // Both settings buttons must be refused without permissions: the main layout stays
        // (textView10 is still found) and the permission toast shows again.
        for (int dugme : new int[] {R.id.button11, R.id.button12}) {
            ShadowToast.reset();
            a.findViewById(dugme).performClick();
            assertNotNull(a.findViewById(R.id.textView10));
            assertEquals(IZIN_YOK, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webAyarlariKaydedilirVeTcpyiKapatir() {
        // TCP forwarding starts on, to check that saving the web settings switches it off.
        prefs.edit().putString("TCPAktif", "AKTIF").commit();
        ActivityController<MainActivity> c = baslat(true);
        MainActivity a = c.get();
        ayarla(a, R.id.button11, R.id.editText4, "F42", R.id.editText5, "Ayşe", R.id.checkBox2, R.id.button4);
        assertEquals("F42", prefs.getString("teraekod", ""));
        assertEquals("Ayşe", prefs.getString("teratanim", ""));
        assertEquals("AKTIF", prefs.getString("WEBAktif", ""));
        assertEquals("0000", prefs.getString("TCPAktif", ""));
        // Leaving the settings screen must bring back a layout that contains button14.
        a.findViewById(R.id.button7).performClick();
        assertNotNull(a.findViewById(R.id.button14));
        // The first activity is destroyed, so the form below is refilled from the stored
        // preferences.
        c.pause().stop().destroy();

        a = baslat(true).get();
        a.findViewById(R.id.button11).performClick();
        assertEquals("F42", yazi(a, R.id.editText4));
        assertEquals("Ayşe", yazi(a, R.id.editText5));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox2)).isChecked());
    }

    @Test
    public void yerelAgAyarlariKaydedilirVeWebiKapatir() {
        // Web forwarding starts on, to check that saving the local-network settings switches it
        // off.
        prefs.edit().putString("WEBAktif", "AKTIF").commit();
        MainActivity a = baslat(true).get();
        ayarla(a, R.id.button12, R.id.editText, "127.0.0.1", R.id.editText3, "5000", R.id.checkBox, R.id.button);
        assertEquals("127.0.0.1", prefs.getString("teraHedefIP", ""));
        assertEquals("5000", prefs.getString("teraPort", ""));
        assertEquals("AKTIF", prefs.getString("TCPAktif", ""));
        assertEquals("0000", prefs.getString("WEBAktif", ""));
        a.findViewById(R.id.button3).performClick();
        assertNotNull(a.findViewById(R.id.button14));
    }

    @Test
    public void yardimSayfayiVeYardimEkraniniAcar() {
        MainActivity a = baslat(true).get();
        // button9 starts an ACTION_VIEW intent for the list page and also shows the help screen
        // checked below.
        a.findViewById(R.id.button9).performClick();
        Intent sayfa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sayfa.getAction());
        assertTrue(sayfa.getDataString().contains("/verdef/arayanigoster.php"));
        EditText yardim = a.findViewById(R.id.editText1);
        // No key listener means the help text can't be edited.
        assertNull(yardim.getKeyListener());
        assertTrue(yardim.getText().toString().contains("YEREL AĞ yönlendirme"));
        a.findViewById(R.id.button1).performClick();
        assertNotNull(a.findViewById(R.id.button14));
    }

    @Test
    public void gelenAramaYerelAgdanPcyeGider() throws Exception {
        // Cleared so the checks below see only connection tasks started in this test.
        ServiceReceiver.cnn = null;
        // A server socket on a free local port plays the PC program; a backlog of 1 is enough for
        // the single connection expected.
        try (ServerSocket pc = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The timeouts make accept and the reads fail after ten seconds instead of hanging the
            // test.
            pc.setSoTimeout(10000);
            MainActivity a = baslat(true).get();
            ayarla(a, R.id.button12, R.id.editText, "127.0.0.1", R.id.editText3, String.valueOf(pc.getLocalPort()), R.id.checkBox, R.id.button);
            telefonDurumuYayini();
            telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05321234567");
            try (Socket baglanti = pc.accept()) {
                baglanti.setSoTimeout(10000);
                BufferedReader gelen = new BufferedReader(new InputStreamReader(baglanti.getInputStream(), StandardCharsets.UTF_8));
                // The app sends the ringing number as one line in the form YENINO:[#number#].
                assertEquals("YENINO:[#05321234567#]", gelen.readLine());
                new PrintWriter(baglanti.getOutputStream(), true).println("MERHABA");
                // A line from the PC must reach the app's listener, which shows it as a GELDI:
                // toast.
                bekle(() -> "GELDI:MERHABA".equals(ShadowToast.getTextOfLatestToast()));

                telefon.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
                // Going idle and then ringing again is a new call, and its number arrives over the
                // same open connection.
                telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05559876543");
                assertEquals("YENINO:[#05559876543#]", gelen.readLine());
            }
        }
        // the PC is gone: the next call starts a new connection, which fails without a crash
        ConnectTask ilk = ServiceReceiver.cnn;
        // Once the PC socket is closed, the first connection task must end.
        bekle(() -> ilk.getStatus() == AsyncTask.Status.FINISHED);
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05001112233");
        // A different task object shows that the next call started a new connection; the wait then
        // shows that the failed connect ends too.
        assertTrue(ServiceReceiver.cnn != ilk);
        bekle(() -> ServiceReceiver.cnn.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void gelenAramaWebSunucusundaListelenir() throws Exception {
        webSunucusu(4);
        MainActivity a = baslat(true).get();
        telefonDurumuYayini();
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05001112233"); // web forwarding off
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Web forwarding is switched on only here, so the earlier call must not appear in the
        // list.
        ayarla(a, R.id.button11, R.id.editText4, "F42", R.id.editText5, "Ayşe", R.id.checkBox2, R.id.button4);
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05321234567");
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05559876543");
        // Waits until the last number is listed; the checks below also expect the one before it.
        bekle(() -> sayfa().contains("05559876543"));
        String liste = sayfa();
        // Rows hold time, number, ekod, tanim and sim in that order, so three adjacent cells show
        // that the form fields arrived decoded, including the non-ASCII name.
        assertTrue(liste, liste.contains("<td>05559876543</td><td>F42</td><td>Ayşe</td>"));
        assertTrue(liste, liste.contains("<td>05321234567</td><td>F42</td><td>Ayşe</td>"));
        assertFalse(liste, liste.contains("05001112233"));
        // The server's version 4 equals the ver the app sends, so the reply is TAMAM and the flag
        // must not become EVET.
        assertEquals("0", prefs.getString("guncelivar", ""));
    }

    @Test
    public void yeniSurumVarsaGuncellemeUyarisiGosterilir() throws Exception {
        // Version 5 is above the app's 4, so the server answers GUNCELLE and inter stores EVET.
        webSunucusu(5);
        prefs.edit().putString("WEBAktif", "AKTIF").commit();
        baslat(true);
        telefonDurumuYayini();
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING, "05321234567");
        bekle(() -> "EVET".equals(prefs.getString("guncelivar", "")));
        // READ_CALL_LOG is taken away so the restarted activity takes the missing-permission path,
        // where the update request leads the status line.
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        assertTrue(yazi(baslat(false).get(), R.id.textView10).startsWith("LUTFEN UYGULAMAYI GUNCELLEYINIZ"));
    }
}
