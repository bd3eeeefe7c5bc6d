package com.milatro.exception;

/**
 * An error reported to a listener: a code and a message.
 */
public class MilatroError {
    private int code;
    private String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * With this constructor the code stays 0.
     */
    public MilatroError(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
