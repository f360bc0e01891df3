/*
 * Keeps one TCP connection to the address in the static SERVER_IP and SERVER_PORT. run() connects
 * and blocks on its calling thread, handing each received line to the listener on the main thread
 * until the peer closes or an I/O error occurs. sendMessage() writes a line from a new thread of
 * its own. Before writing, it waits up to ten seconds on a latch that run() opens once it has
 * connected or failed, so a message sent before the connection is up is not lost. The writer is
 * shared through a volatile field that run() clears when it ends; after that, sends are skipped.
 */
package com.zalrivan.aramayon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// TCP client to the PC program: run() keeps the connection, sendMessage() writes a line to it
public class TcpClient {

    /**
     * Static, so every instance connects to the same address; set both before run().
     */
    public static String SERVER_IP;
    public static int SERVER_PORT;
    public Context context;
    /**
     * True only between connecting and the end of run(); sendMessage() does not read it.
     */
    public volatile boolean mesajGonderimiHAZIR = false;

    private final OnMessageReceived mMessageListener;
    private final Handler anaThread = new Handler(Looper.getMainLooper());
    /**
     * Volatile because run() sets it on its own thread and sendMessage() reads it on others; null
     * before connecting and after the connection ends.
     */
    private volatile PrintWriter mBufferOut;
    // opened once run() has connected or given up: a message sent before that waits for it
    private final CountDownLatch baglandi = new CountDownLatch(1);

    public TcpClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    public void sendMessage(final String message) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The await result is ignored: after ten seconds without a connection the send
                    // goes ahead anyway and is skipped below if there is no writer.
                    baglandi.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                // Read once into a local, so run() clearing the field between the check and the
                // write can't cause a NullPointerException.
                PrintWriter out = mBufferOut;
                if (out != null) {
                    // println ends the message with a line separator, which the reader side splits
                    // on; flush is needed because this PrintWriter was made without autoflush.
                    out.println(message);
                    out.flush();
                }
            }
        }).start();
    }

    public void run() {
        try (Socket socket = new Socket(SERVER_IP, SERVER_PORT)) {
            mBufferOut = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            mesajGonderimiHAZIR = true;
            // Opened only after the writer is set, so a released sender finds it.
            baglandi.countDown();
            String satir;
            while ((satir = in.readLine()) != null) {
                final String message = satir;
                // Each line is posted to the main thread, so the listener runs there, in arrival
                // order.
                anaThread.post(new Runnable() {
                    public void run() {
                        mMessageListener.messageReceived(message);
                    }
                });
            }
        } catch (IOException e) {
            Log.e("TcpClient", "baglanti: " + SERVER_IP + ":" + SERVER_PORT, e);
        } finally {
            mesajGonderimiHAZIR = false;
            mBufferOut = null;
            // Releases waiting senders when the connect failed; a second countDown on an already
            // open latch has no effect.
            baglandi.countDown();
        }
    }

    public interface OnMessageReceived {
        void messageReceived(String message);
    }
}
