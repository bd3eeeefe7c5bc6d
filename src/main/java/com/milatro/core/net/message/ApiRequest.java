package com.milatro.core.net.message;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of the signaling protocol: a 2-byte header, the body length, the command and a JSON
 * body. bodyBytes holds the body as sent or received; body is the same JSON as an object.
 */
public class ApiRequest {

    public static final byte[] HEADER = new byte[]{(byte) 0x4D, (byte) 0x4C};

    public short command;
    /**
     * A short, so a body of 40000 bytes gives -25536, and parse then skips that body.
     */
    public short bodyLength;
    public byte[] bodyBytes = new byte[0];
    public JSONObject body;

    public ApiRequest(short command) {
        this.command = command;
    }

    public ApiRequest(MessageType type) {
        this(type.code);
    }

    public void setBody(byte[] bytes) {
        bodyBytes = bytes;
        bodyLength = (short) bytes.length;
    }

    /**
     * Turns the received body bytes into JSON once; a body that is not JSON leaves body null.
     */
    public void parse() {
        // Runs only once: a body that already exists, for example one built with put, is kept as
        // it is.
        if (body == null && bodyLength > 0) {
            try {
                body = new JSONObject(new String(bodyBytes, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, Object value) {
        // The body is made on first use. A value JSONObject rejects, such as NaN, is printed and
        // left out.
        if (body == null) {
            body = new JSONObject();
        }
        try {
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no body, every getter throws JSONException, the same as for a missing key. The opt
     * getters return the fallback instead.
     */
    private JSONObject json() throws JSONException {
        if (body == null) {
            throw new JSONException("No body");
        }
        return body;
    }

    public Object get(String key) throws JSONException {
        return json().get(key);
    }

    public Integer getInt(String key) throws JSONException {
        return json().getInt(key);
    }

    public String getString(String key) throws JSONException {
        return json().getString(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return json().getBoolean(key);
    }

    public int optInt(String key, int fallback) {
        return body == null ? fallback : body.optInt(key, fallback);
    }

    public String optString(String key, String fallback) {
        return body == null ? fallback : body.optString(key, fallback);
    }
}
