package com.zalrivan.aramayon;

// the app's shared state: the settings and the state of the current call
public class global {
    public static String WEBAktif = "", TCPAktif = "", ekod = "", tanim = "", teraHedefIP = "", teraPort = "",
            sim = "", savedNumber = "", arayan = "", sonRING = "", TCPgiden = "";
    public static int versiyonu, lastState, sonGelenAramaBitti;
    public static boolean isIncoming;
}
