package it.soltaria.infocertid.model;

/**
 * Interfaccia da implementare nell'activity che vuole ricevere callback per SMS
 */

public interface SMSOtpReceiver {
    /**
     * Receives capture group 1 of the matched message, not the whole SMS text.
     */
    void onOtpRecieve(String otp);
}
