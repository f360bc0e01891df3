/*
 * Runs a TcpClient's blocking run() on an AsyncTask background thread and sends text through that
 * same client. The constructor stores the target address and context in static fields. Callers
 * must assign the static mTcpClient before execute(), because doInBackground copies the address
 * into TcpClient's static server fields and then calls run() on it.
 */
package com.zalrivan.aramayon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class ConnectTask   extends AsyncTask<String,String,TcpClient> {

    public static String ipsi="TTTest";
    public static int portu=0;
    public  static TcpClient mTcpClient;
    public static Context cont;

    public ConnectTask(Context con, String ip, String port) {
        //constructor
        ipsi=ip;
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric port, such as
        // an unset preference, so the task is never created in that case.
        portu=Integer.parseInt(port);
        cont=con;
    }

    @Override
    protected TcpClient doInBackground(String... message) {

        Log.println(Log.INFO,"terasisLOOGUSR:","YeniNO8888_____DOBACKKKKKK______TCPPPPPPP:");
        TcpClient.SERVER_IP=ipsi;
        TcpClient.SERVER_PORT=portu;
        Log.println(Log.INFO,"terasisLOOGUSR:","serverrunning:");
        // Blocks the background thread until run() returns.
        mTcpClient.run();
        Log.println(Log.INFO,"terasisLOOGUSR:","serverrunNED");

        return null;
    }


    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Log.d("test", "response " + values[0]);

    }
    /**
     * Sends through the shared static client, so any live ConnectTask reaches the same connection.
     */
    public void sendiver(String baslaHadi) {

        mTcpClient.sendMessage(baslaHadi);
        Log.d("test", "sendildi:"+baslaHadi+":"+mTcpClient.SERVER_IP+":"+mTcpClient.SERVER_PORT);
        Toast.makeText(cont,"sendildi:"+baslaHadi+":"+mTcpClient.SERVER_IP+":"+mTcpClient.SERVER_PORT,Toast.LENGTH_SHORT).show();
    }
}
