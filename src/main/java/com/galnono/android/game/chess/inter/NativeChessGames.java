/*
 * Static bridge to the native "chess" library, loaded at class initialization, which drives an
 * engine through UCCI text commands.
 */
package com.galnono.android.game.chess.inter;

public class NativeChessGames {
static {
System.loadLibrary("chess");
}

public static void resetEngine(){
ucciSetCommand("stop");
ucciSetCommand("ucinewgame");
}

public static void stopEngine(){
ucciSetCommand("stop");
}

public native static void ucciEngineInit(int flags);

public native static String ucciSetCommand(String cmd);

}
