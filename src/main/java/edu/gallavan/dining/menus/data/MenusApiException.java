package edu.gallavan.dining.menus.data;

import java.io.IOException;

/**
 * A failed sign-in through CAS. The message is the type, followed by the detail when there is
 * one.
 */
public class MenusApiException extends IOException {

    public enum Type {
        AUTHENTICATION_FAILED,
        INVALID_CAS_SERVICE_TICKET,
        UNABLE_TO_REACH_CAS_SERVER
    }

    public MenusApiException(Type type) {
        super(type.name());
    }

    public MenusApiException(Type type, String detail) {
        super(type.name() + ": " + detail);
    }
}
