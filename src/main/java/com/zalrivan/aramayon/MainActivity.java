/*
 * Holds the settings UI in a single activity and swaps between an entry screen, a help screen, a
 * web-forwarding screen and a local TCP screen with setContentView. Because each swap replaces
 * every view, each screen method looks up its views and attaches fresh listeners. onCreate loads
 * the saved flags from the private preferences file into global fields, registers ServiceReceiver
 * for phone-state broadcasts and then shows the entry screen. The entry screen's permission button
 * sets the static izin flag, and that flag gates both settings screens. The settings screens write
 * each change to both the global fields and the preferences, because the receiver reloads the
 * preferences on every broadcast.
 */
package com.zalrivan.aramayon;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {


    /**
     * Name of the shared preferences file. ServiceReceiver opens the same name, so keys such as
     * WEBAktif, TCPAktif, teraHedefIP and teraPort are common to both classes.
     */
    public static final String MYPREFS = "TeraSisarayon";
    int c=100;

    public TextView t1;
    public Intent i;
    public String mesaj;
    public String  yardim;
    public Button button1,button5;
    public Button button7,button9 ,button8, button11,button12,button14;
    public Button anaekranbuton2,listbutonum2,butonum1,butonum2,butonum9;
    public CheckBox c1;
    public EditText edit1, edit2,edit3;
    public ServiceReceiver mServiceReceiver;
    public IntentFilter mIntentFilter;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
     */
    public static MainActivity contextim;
    private TextView text2;
    private TextView text3;
    /**
     * Becomes 1 when the permission button finds all four checked permissions already granted, and
     * 0 otherwise. It is static, so it keeps its value across screen swaps and activity instances.
     */
    public static int izin;
    /**
     * Shows the entry layout, fills in the two explanation texts and the status line, and wires
     * the permission, web, local and help buttons.
     */
    public void girisekrani(String s2) {

    setContentView(R.layout.girisekran);
    TextView taciklama=findViewById(R.id.textView8);
    taciklama.setText("WEBden yönlendirin!!!\n Aynı ağ üzerinde değilseniz(aynı interneti kullanmıyorsanız), bu şekilde yönlendirin. Dışarda sahada iken de, gelen aramaları görebilirsiniz. Diğerine göre biraz daha yavaş çalışır.");

    TextView taciklama2=findViewById(R.id.textView9);
    taciklama2.setText("YEREL AĞdan Yönlendirin!!!\n Aynı ağ üzerindeyseniz(aynı interneti kullanıyorsanız), bu şekilde yönlendirin. HIZLI çalışır. telefonunuzun ekranında çıkmadan bile önce, bilgisayarda çıkar");

        t1= findViewById(R.id.textView10);
// Default status text. The permission click below replaces it with the ready text when every
// permission is already granted.
t1.setText("Gerekli izinlerin Tamamı verilMEdi :(, İZİNLER düğmesine basınız(2-3 defa)\n İzinler verildikten sonra ayarlar aktif olacaktır");
// loadPreferences returns "" for a missing key, and onCreate stores "0" for it, so the update
// notice appears only while the key holds exactly "EVET".
if(loadPreferences("guncelivar").equals("EVET")){
    t1.setText("LUTFEN UYGULAMAYI GUNCELLEYINIZ\n Yönlendirme yapmaz.");
}
   button14=findViewById(R.id.button14);
        // This listener is also triggered once through callOnClick right after it is attached, so
        // the status line shows the current permission state as soon as the screen opens.
        button14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // askForPermission returns 1 only if the permission is granted at the moment of
                // the call. A request started here finishes asynchronously, so a new grant only
                // counts on a later click, which is why the text asks the user to press the button
                // several times.
                int phsikaHak=askForPermission(Manifest.permission.READ_PHONE_STATE,4942);

               int callLogHak=askForPermission(Manifest.permission.READ_CALL_LOG,4949);

                int internetHak=askForPermission(Manifest.permission.INTERNET,4944);
                int networkstateHak=askForPermission(Manifest.permission.ACCESS_NETWORK_STATE,4948);
                // The return values of these two calls are not part of the check below.
                askForPermission("android.intent.action.BOOT_COMPLETED",4977);
                askForPermission("android.intent.action.QUICKBOOT_POWERON",4965);

                if(phsikaHak==1 && callLogHak==1 && internetHak==1 && networkstateHak==1
                        ){
                    izin=1;

               // Builds a status suffix from the global flags. For example, WEBAktif "AKTIF" with
               // TCPAktif "0000" gives "#WEByonl.Aktif", and if neither flag is active the warning
               // text is used instead.
               String WEBONUber="";
               String TCPONUber="";
                    if(global.WEBAktif.equalsIgnoreCase("AKTIF")){
                        WEBONUber="#WEByonl.Aktif";
                    }
                    if(global.TCPAktif.equalsIgnoreCase("AKTIF")){
                        TCPONUber=TCPONUber+"#YERELyonl.Aktif";
                    }

                    if(TCPONUber.equals("") &&  WEBONUber.equals("")){
                        TCPONUber="HERHANGI BIR YONLEDNIRME AKTIF DEGIL ! ! !";
                }

                    // versiyonu is assigned in onCreate before this screen is first built, so the
                    // first display already shows the version.
                    t1.setText("Gerekli İZİNler TAMAM :) HAZIR\n WEB yada YEREL yönlendirmeyi ayarlayabilirsiniz\n"+WEBONUber+TCPONUber+"Ver:"+global.versiyonu);
                    Toast.makeText(getApplicationContext(),"İZİNLER TAMAM, Gelen aramaları yonlendir kutusu işaretli ise yönlenecektir. Ver:"+global.versiyonu, Toast.LENGTH_SHORT).show();
                }
                else{
                    izin=0;
                    Toast.makeText(getApplicationContext(),"Gerekli izinlerin TAMAMI verilmedi, TEKRAR IZINLEREe tıklayın aksi halde çalışmaz", Toast.LENGTH_SHORT).show();
                }
            }
        }); button14.callOnClick();

        button11=findViewById(R.id.button11);
        button11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both settings screens open only when izin is 1. Otherwise the same toast is
                // shown.
                if(izin==1){
                    webyonekrani();
                }
                else{
                    Toast.makeText(getApplicationContext(),"Gerekli izinlerin TAMAMI verilmedi, TEKRAR IZINLEREe tıklayın aksi halde çalışmaz", Toast.LENGTH_SHORT).show();
            }}});

        button12=findViewById(R.id.button12);
        button12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(izin==1) {
                    tcpAyarEkran("s");
                }else{Toast.makeText(getApplicationContext(),"Gerekli izinlerin TAMAMI verilmedi, TEKRAR IZINLEREe tıklayın aksi halde çalışmaz", Toast.LENGTH_SHORT).show();}
            }});

        button9=findViewById(R.id.button9);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Starts a browser view and also switches this activity to the help layout, so the
                // help screen is waiting when the user comes back.
                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/verdef/arayanigoster.php?pro=uygLevel29"));
                startActivity(intent);
                yardimekrani("Yardım metni");


            }});


    }

    /**
     * Shows the help layout. The text field is made read-only by removing focus and its key
     * listener, and button1 rebuilds the entry screen.
     */
    public void yardimekrani(String s) {

        setContentView(R.layout.yardim);

        EditText t1= findViewById(R.id.editText1);
        t1.setFocusable(false);
        t1.setKeyListener(null);

        button1=findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                girisekrani("s");
            }});

    }

    /**
     * Shows the web-forwarding settings, with the two text fields filled from the stored keys
     * teraekod and teratanim and the checkbox reflecting global.WEBAktif.
     */
    public void webyonekrani() {

        setContentView(R.layout.main);

        edit1 = findViewById(R.id.editText4);
        edit1.setText(loadPreferences("teraekod"));
        edit2 = findViewById(R.id.editText5);
        edit2.setText(loadPreferences("teratanim"));
        // Copies the displayed values into the globals right away, so they match the stored values
        // even if the user never presses save.
        global.ekod = edit1.getText().toString();
        global.tanim = edit2.getText().toString();

        c1 = findViewById(R.id.checkBox2);
        if (global.WEBAktif.equalsIgnoreCase("AKTIF"))
            c1.setChecked(true);
        else {
            c1.setChecked(false);
        }

        // Toggling the checkbox saves only WEBAktif, at once, and leaves TCPAktif unchanged.
        c1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    if (c1.isChecked()) {
                        global.WEBAktif = "AKTIF";
                        savePreferences("WEBAktif",  global.WEBAktif);
                    } else {
                        global.WEBAktif = "0000";
                        savePreferences("WEBAktif",  global.WEBAktif);
                    }
                }
        });

        //button5 WEB den yonlendir ayar EKRANI
        button5=findViewById(R.id.button4);
        // Saves both text fields. When the checkbox is ticked it also turns TCP forwarding off, so
        // the two modes are made mutually exclusive only through this button.
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //ekod ve tanim kaydetme
                    global.ekod =edit1.getText().toString();
                    savePreferences("teraekod",  global.ekod);

                    global.tanim =edit2.getText().toString();
                    savePreferences("teratanim", global.tanim);


                if (c1.isChecked()) {
                    global.WEBAktif = "AKTIF";
                    savePreferences("WEBAktif", global.WEBAktif);
                    global.TCPAktif = "0000";
                    savePreferences("TCPAktif", global.TCPAktif);

                } else {
                    // Turning web off here leaves TCPAktif as it was.
                    global.WEBAktif = "0000";
                    savePreferences("WEBAktif", global.WEBAktif);
                }

                        Toast.makeText(getApplicationContext(), "Ayarlar Kaydedildi\n Yönlendirmeler bu bilgilerle yapılacak", Toast.LENGTH_SHORT).show();
                    }

                });
        //button7 WEB ayar SAYFASINDAN GERI DÖN
        button7=findViewById(R.id.button7);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                girisekrani("s");
            }});

    } //webyonekranisonu

    /**
     * Shows the local TCP settings. The local edit1, edit2 and c1 hide the fields of the same
     * names, and the listeners below capture these locals.
     */
    public void tcpAyarEkran(String s3) {
        setContentView(R.layout.tcpayar);

        EditText edit1 = findViewById(R.id.editText);
        edit1.setText(loadPreferences("teraHedefIP"));

        EditText edit2= findViewById(R.id.editText3);
        edit2.setText(loadPreferences("teraPort"));

// The globals are first taken from the text fields and then reloaded from preferences. The values
// are the same, since the fields were just filled from those keys.
global.teraHedefIP =edit1.getText().toString();
global.teraPort =edit2.getText().toString();
global.TCPAktif=loadPreferences("TCPAktif");
global.teraHedefIP=loadPreferences("teraHedefIP");
global.teraPort=loadPreferences("teraPort");

CheckBox c1=findViewById(R.id.checkBox);
        if(global.TCPAktif.equalsIgnoreCase("AKTIF"))
            c1.setChecked(true);
        else
        { c1.setChecked(false);}

        c1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(c1.isChecked()){
                    global.TCPAktif="AKTIF";
                    savePreferences("TCPAktif",global.TCPAktif);
                }
                else{
                    global.TCPAktif="0000";
                    savePreferences("TCPAktif",global.TCPAktif);
                }
                //tekrar okuyoz ona gore calismayi bekleyecez
                global.TCPAktif=loadPreferences("TCPAktif");

            }
        });


        //button TCP AYARLARI kaydetBUTONUMUZ//
        Button button= findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // IP and port are stored as entered, without checks. The port is parsed only
                // later, when ServiceReceiver creates a ConnectTask.
                global.teraHedefIP =edit1.getText().toString();
                savePreferences("teraHedefIP", global.teraHedefIP);

                global.teraPort =edit2.getText().toString();
                savePreferences("teraPort", global.teraPort);


                // Mirrors the web screen: ticking TCP and saving turns web forwarding off, while
                // unticking leaves WEBAktif unchanged.
                if(c1.isChecked()){
                    global.TCPAktif="AKTIF";
                    savePreferences("TCPAktif",global.TCPAktif);
                    global.WEBAktif="0000";
                    savePreferences("WEBAktif",global.WEBAktif);
                }
                else{
                    global.TCPAktif="0000";
                    savePreferences("TCPAktif",global.TCPAktif);
               }
                Toast.makeText(getApplicationContext(), "Ayarlar Kaydedildi YEREL BİLD. \n Yönlendirmeler bu bilgilerle yapılacak", Toast.LENGTH_SHORT).show();

            }

        });

        Button button3=findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {

            girisekrani("s");
        }});

    }

    /**
     * The order matters. The globals are loaded and versiyonu is set before girisekrani, because
     * its status text and its first permission click read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        contextim=this;

        // Seeds the update key with "0" only when it is absent, so existing values are kept.
        if(loadPreferences("guncelivar").equals(""))
        savePreferences("guncelivar", "0");

        global.WEBAktif = loadPreferences("WEBAktif");
        global.TCPAktif = loadPreferences("TCPAktif");
        global.ekod = loadPreferences("teraekod");
        global.tanim = loadPreferences("teratanim");

   Log.println(Log.INFO,"terasisMAC:","created:"+global.WEBAktif+"#");


        // The receiver is registered only for phone-state changes, for as long as this activity
        // lives, and onDestroy unregisters it.
        mServiceReceiver = new ServiceReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        registerReceiver(mServiceReceiver, mIntentFilter);

        Toast.makeText(getApplicationContext(),"registeredRCVcrea", Toast.LENGTH_SHORT).show();
        Log.println(Log.INFO,"terasisMAC:","registeredRCVcrea");
        global.versiyonu=4;
        Toast.makeText(getApplicationContext(),"Version:"+global.versiyonu, Toast.LENGTH_SHORT).show();


     girisekrani("s2");


    } //oncreate

    /**
     * Writes the globals back to preferences before unregistering, so values the receiver loaded
     * or changed are persisted.
     */
    @Override
    protected void onDestroy() {

        savePreferences("teraekod", global.ekod);
        savePreferences("teratanim", global.tanim);
        savePreferences("WEBAktif", global.WEBAktif);
        savePreferences("TCPAktif", global.TCPAktif);
        unregisterReceiver(mServiceReceiver);

        contextim=null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Returns 1 if the permission is already granted. Otherwise it returns 0 and starts a system
     * request with the given code. Both rationale branches make the same request.
     */
    private int askForPermission(String permission, Integer requestCode) {

        int izinver=1;
        if (ContextCompat.checkSelfPermission(this, permission) !=PackageManager.PERMISSION_GRANTED) {

            izinver=0;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            izinver=1;
        }
        return izinver;
    }

    /**
     * commit() writes synchronously, so a loadPreferences call straight afterwards sees the new
     * value.
     */
    protected void savePreferences(String key, String value) {
        SharedPreferences mypreferences = getSharedPreferences(MYPREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = mypreferences.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Missing keys come back as "", so callers can use equals and equalsIgnoreCase without null
     * checks.
     */
    public String loadPreferences(String key) {
        return getSharedPreferences(MYPREFS, MODE_PRIVATE).getString(key, "");
    }
}
