package it.soltaria.infocertid;

/**
 * Questa classe implementa i metodi per richiamare i metodi di base delle libreria JNI
 */

class JNIOpener {
    /**
     * Implemented in the native library; NativeBridge ignores the returned int.
     */
    public static native int smsReceived(String smsText);
}
