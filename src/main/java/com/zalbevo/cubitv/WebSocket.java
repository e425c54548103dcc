/*
 * Forwards the open, message and close callbacks of a Java WebSocket client to static native
 * methods, calling each while holding Moai.sAkuLock so the native handlers never run at the same
 * time as any other code synchronized on that lock. Errors stay on the Java side.
 */
package com.zalbevo.cubitv;

import com.ziplinegames.moai.Moai;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocket extends WebSocketClient {

    public WebSocket( URI serverUri , Draft draft ) {
        super( serverUri, draft );
    }

    public WebSocket( URI serverURI ) {
        super( serverURI );
    }

    @Override
    public void onOpen( ServerHandshake handshakedata ) {
        synchronized (Moai.sAkuLock) {
            onOpenNative();
        }
    }

    @Override
    public void onMessage( String message ) {
        synchronized (Moai.sAkuLock) {
            onMessageNative(message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        synchronized (Moai.sAkuLock) {
            onCloseNative(code, reason, remote);
        }
    }

    @Override
    public void onError( Exception ex ) {
        // Errors only print a stack trace here; the native side gets no callback for them.
        ex.printStackTrace();
    }

    public static native void onOpenNative();
    public static native void onMessageNative(String message);
    public static native void onCloseNative(int code, String reason, boolean remote);
}
