/*
 * Completion callback where subclasses must implement onSuccess and onError does nothing unless
 * overridden.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

public abstract class StatusListener {
    public StatusListener() {
    }

    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }
}
