/*
 * Defines fixed string keys, named token, onpush, message, registrationComplete and action, so
 * different pieces of code can share the same names.
 */
package it.soltaria.infocertid;

public class Params {
    public static final String TOKEN = "token";
    public static final String ONPUSH = "onpush";
    public static final String MESSAGE = "message";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String ACTION = "action";
}
