/*
 * Static state for the process: a single client, calls in a plain HashMap keyed by string, and an
 * in-call flag.
 */
package com.milatro.cordova;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.HashMap;
import java.util.Map;

public class Common {

    public static MilatroClient client;

    public static Map<String, MilatroCall> callMap = new HashMap<>();

    public static boolean isInCall = false;
}
