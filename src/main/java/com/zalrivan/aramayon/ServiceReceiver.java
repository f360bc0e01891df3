/*
 * Responds to phone-state broadcasts by reloading every setting from the shared preferences into
 * global fields and replacing its PhoneStateListener. The listener treats the first RINGING after
 * an IDLE as a new incoming call and passes the number to onIncomingCallStarted. That method sends
 * the number over TCP through ConnectTask when TCPAktif is "AKTIF", and otherwise starts an inter
 * web task when WEBAktif is "AKTIF". The static fields cnn, dinleyici and sonGelenNo keep the
 * connection task, the active listener and the last number sent over the web across broadcasts and
 * receiver instances. LOGEK keeps a newest-first text log in the same preferences file.
 */
package com.zalrivan.aramayon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class ServiceReceiver extends BroadcastReceiver {
  public static final String MYPREFS = "TeraSisarayon";
 /**
  * Last number handed to the web path. The IDLE state clears it, so a repeat caller after hang-up
  * is sent again.
  */
 static public String sonGelenNo="";
 public String callingSim= "";
 public static ConnectTask cnn;
 public static PhoneStateListener dinleyici;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Every broadcast resets the state tracking, so the new listener treats its next RINGING
        // as the start of a new call.
        global.lastState=TelephonyManager.CALL_STATE_IDLE;
        global.sonGelenAramaBitti=1;

        Bundle bundle = intent.getExtras();
        // Stored as text. A missing simId extra gives "-1".
        global.sim = String.valueOf(bundle.getInt("simId", -1));

global.WEBAktif = loadPreferences(context,"WEBAktif");
global.TCPAktif = loadPreferences(context,"TCPAktif");
global.ekod = loadPreferences(context,"teraekod");
global.tanim = loadPreferences(context,"teratanim");
global.teraHedefIP = loadPreferences(context,"teraHedefIP");
global.teraPort = loadPreferences(context,"teraPort");

Log.println(Log.INFO,"terasisLOOGUSR:","onRCV:"+bundle.getInt("simId")+"--");

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stops the previous listener before registering a new one, so repeated broadcasts do not
        // pile up listeners that each forward the same call.
        if (dinleyici != null) telephony.listen(dinleyici, PhoneStateListener.LISTEN_NONE);
        telephony.listen(dinleyici = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String receivedNumber) {
                super.onCallStateChanged(state, receivedNumber);

                global.savedNumber=receivedNumber;
                switch (state) {

                    case TelephonyManager.CALL_STATE_RINGING:

                        // Only the first RINGING is handled until IDLE sets the flag back to 1, so
                        // repeated ringing callbacks for one call forward it once.
                        if(global.sonGelenAramaBitti==1){
                            global.sonGelenAramaBitti=0;
                            global.isIncoming=true;
                            global.savedNumber=receivedNumber;
                            global.arayan=receivedNumber;
                            Log.println(Log.INFO,"terasisLOOGUSR:","rin533g"+receivedNumber);

                                if (global.WEBAktif.equalsIgnoreCase("AKTIF")) {
                                Log.println(Log.INFO,"terasisLOOGUSR:","WebYON:Kaydediyor:"+receivedNumber);
                                Toast.makeText(context, "WEByonBASLA", Toast.LENGTH_SHORT).show();
                                    onIncomingCallStarted(context,receivedNumber);
                                }
                                else
                                {   Log.println(Log.INFO,"terasisLOOGUSR:","WebYON:AKTIF degil:"+receivedNumber);
                                Toast.makeText(context, "WEByonAktifDEGILpass", Toast.LENGTH_SHORT).show();
                                }


                                // When both flags are "AKTIF", onIncomingCallStarted runs twice.
                                // The TCP branch inside it handles both calls, and the sonRING
                                // check skips the second one.
                                if (global.TCPAktif.equalsIgnoreCase("AKTIF")) {
                                    onIncomingCallStarted(context,receivedNumber);
                                }
                                else
                                {   Log.println(Log.INFO,"terasisLOOGUSR:","TCP AKTIF degil:"+receivedNumber);
                                    Toast.makeText(context, "TCPyonAktifDEGILpass", Toast.LENGTH_SHORT).show();
                                }

                        }
                        break;
                    // OFFHOOK that does not follow RINGING marks the call as outgoing.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        //onceki durum ringing degilse giden arama
                        if(global.lastState!=TelephonyManager.CALL_STATE_RINGING) {
                            global.isIncoming=false;
                            Toast.makeText(context, "incFALSE", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:

                        // Clearing both last-number markers lets the next call from the same
                        // number be forwarded again.
                        ServiceReceiver.sonGelenNo = "";
                        global.sonGelenAramaBitti = 1;
                        global.sonRING = "";

                        Toast.makeText(context, "BitenArama", Toast.LENGTH_SHORT).show();
                if(global.lastState!=TelephonyManager.CALL_STATE_RINGING) {
                    if(global.isIncoming) {
                        Log.println(Log.INFO, "terasisLOOGUSR:", "aramaBitti" + global.arayan);
                        global.sonGelenAramaBitti = 1;
                        }
                    }
                        break;
                }




                // Updated after the switch, so each case compares the new state with the previous
                // one.
                global.lastState = state;
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

    }



  public void onIncomingCallStarted(Context CTX, String RING) {
      // TCPAktif is reloaded from preferences here, so a toggle saved after the broadcast still
      // applies.
      global.TCPAktif = loadPreferences(CTX,"TCPAktif");
      Log.println(Log.INFO,"terasisLOOGUSR:","YeniNO333:"+global.savedNumber);

      if (global.TCPAktif.equalsIgnoreCase("AKTIF")) {

          if (!global.sonRING.equals(RING)) {
              Toast.makeText(CTX, "TCPsending", Toast.LENGTH_SHORT).show();
              LOGEK(CTX, "tt:", "TCPsending:" + RING);
              // An AsyncTask can run only once, so a new task is built when none exists or the old
              // one has finished. The static mTcpClient is assigned before execute() because
              // doInBackground calls run() on it.
              if (this.cnn == null || cnn.getStatus() == ConnectTask.Status.FINISHED) {

                  cnn = new ConnectTask(CTX, global.teraHedefIP,global.teraPort);

                  cnn.mTcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                      @Override
                      //here the messageReceived method is implemented
                      public void messageReceived(String message) {
                          Log.println(Log.INFO, "terasisLOOGUSR:", "MESAJGELDI:" + global.savedNumber);
                          Toast.makeText(CTX, "GELDI:" + message, Toast.LENGTH_SHORT).show();
                      }
                  });
                  cnn.mTcpClient.context = CTX;
                  this.cnn.execute("");
              }
              global.TCPgiden="YENINO:"+RING;
              // baglanti hazir olana kadar en fazla 32000 tur bekle
              int cnsayac=0;
              // Busy-loops for at most 32000 iterations, with no sleep, while the client's ready
              // flag is false. The send below happens whether or not the flag became true.
              while(!cnn.mTcpClient.mesajGonderimiHAZIR && cnsayac<32000){
                  Log.println(Log.INFO,"terasisLOOGUSR:","conBEKLE"+global.savedNumber);
                  cnsayac++;
              }
              Log.println(Log.INFO,"terasisLOOGUSR:","conTMMsenDcagriliyor"+global.savedNumber);
              // For example, RING "5551234" is sent as "YENINO:[#5551234#]".
              cnn.sendiver("YENINO:[#"+RING+"#]");
              global.sonRING=RING;
              LOGEK(CTX, "tt:", "sended:" + RING);

          } else {
              LOGEK(CTX, "tt:", "RingPASSgecildiGonderildiginden:" + RING);
          }

      }
      else//TCP AKTIF DEGIL
      {
          Log.println(Log.INFO,"terasisLOOGUSR:","TCP___NOT    COMING:"+global.savedNumber);
          if (global.WEBAktif.equalsIgnoreCase("AKTIF")) {
              // Skips a number equal to the last one sent over the web, ignoring case.
              if (!RING.equalsIgnoreCase(sonGelenNo)) {
                  inter in = new inter(CTX);
                  // API levels above 23 get the https address, and older ones get the http
                  // address.
                  if (Build.VERSION.SDK_INT > 23) {
                      in.url = "https://www.vendor.example/verdef/araekl4.php";
                  } else {
                      in.url = "http://www.vendor.example/verdef/araekl4.php";
                  }
                  in.execute();
                  Log.println(Log.INFO, "terasisLOOGUSR:", "kayıt>>:" + sonGelenNo + "-" + RING);
                  sonGelenNo = RING;
                  if (!global.WEBAktif.equalsIgnoreCase("AKTIF")) {
                      savePreferences(CTX, "WEBAktif", global.WEBAktif);
                  }

                  Toast.makeText(CTX, in.url, Toast.LENGTH_SHORT).show();
              } else {
                  Toast.makeText(CTX, "WEBsonAramadanDolPASSpass:" + sonGelenNo + "-" + RING, Toast.LENGTH_SHORT).show();
                  Log.println(Log.INFO, "terasisLOOGUSR:", "pass:" + sonGelenNo + "-" + RING);
              }
          }

          }

      }



    /**
     * Returns "" for missing keys, the same default MainActivity uses.
     */
    public String loadPreferences(Context ctx,String key) {
        return ctx.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE).getString(key, "");
    }




    /**
     * Stores value followed by the current aramayonLOGG text under key. When key is aramayonLOGG
     * itself, this prepends the new entry: a log of "A\n" plus the entry "B\n" becomes "B\nA\n".
     */
    protected void savePreferences(Context cntx,String key,String value) {

       String logg =value+loadPreferences(cntx, "aramayonLOGG");

        SharedPreferences mypreferences = cntx.getSharedPreferences(MYPREFS, cntx.MODE_PRIVATE);
        SharedPreferences.Editor editor = mypreferences.edit();
        editor.putString(key,logg);
        editor.commit();
    }

    /**
     * Formats one log line and prepends it to the stored log. For example, data "tt:" and value
     * "sended:123" give "srec:tt::sended:123\n".
     */
    private void LOGEK(Context ctx,String data,String value) {
        value = "srec:"+data+":"+value+"\n";
        savePreferences(ctx, "aramayonLOGG", value);
    }

}
