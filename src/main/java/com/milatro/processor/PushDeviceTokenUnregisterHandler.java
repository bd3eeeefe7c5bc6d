/*
 * Handles the server's answer to a push-token unregistration. On success (`r` 0), it removes this
 * user's entries from the JSON array stored under "push_unregister". An entry belongs to this user
 * when its `user_name` equals package, project id and user id joined with dots. It then picks a
 * message for the result code. The listener is notified only when the reply's `projectId` and
 * `userId` match the client's current ones.
 */
package com.milatro.processor;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.common.PrefsStore;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushDeviceTokenUnregisterHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        request.parse();

        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // Stays empty for any `r` other than 0, 1 or 2, so such failures reach `onError` with
            // an empty message.
            String msg = "";

            if (r == 0) {
                Context context = client.context;
                PrefsStore.getInstance(context);
                String stored = PrefsStore.getString("push_unregister");

                if (stored != null) {
                    try {
                        JSONArray storedArray = new JSONArray(stored);
                        JSONArray newDataJson = new JSONArray();
                        // Example: package `com.example.app`, project 42 and user `u7` give
                        // `com.example.app.42.u7`.
                        String targetName = context.getPackageName() + "." + client.getProjectId() + "." + client.getUserId();

                        // The loop walks backwards, so kept entries are written in reverse order.
                        // Example: stored [A, B, C] with B matching becomes [C, A].
                        for (int i = storedArray.length() - 1; i >= 0; --i) {
                            JSONObject json = storedArray.getJSONObject(i);
                            String userName = json.getString("user_name");

                            // With org.json, `getString` throws when `user_name` is absent, so
                            // such an entry jumps to the inner catch and leaves the stored data
                            // unchanged.
                            if (userName == null || !userName.equals(targetName)) {
                                newDataJson.put(json);
                            }
                        }

                        // When no entry is left, the key is removed rather than storing an empty
                        // array.
                        if (newDataJson.length() > 0) {
                            PrefsStore.getInstance(context);
                            PrefsStore.editor.putString("push_unregister", newDataJson.toString());
                            PrefsStore.editor.commit();
                        } else {
                            PrefsStore.getInstance(context);
                            PrefsStore.editor.remove("push_unregister");
                            PrefsStore.editor.commit();
                        }

                        msg = "Push token is unregistered successfully.";
                    } catch (JSONException e1) {
                        msg = "Push token is unregistered successfully.";
                    }
                } else {
                    msg = "Push token is unregistered successfully.";
                }
            } else if (r == 1) {
                msg = "Fail to unregister push token. Package name is not configured.";
            } else if (r == 2) {
                msg = "Fail to unregister push token. Device token does not exist.";
            }

            // These fields are read after the preferences are updated, so if they are missing, the
            // stored data has changed but no listener is called.
            int projectId = request.getInt("projectId");
            String userId = request.getString("userId");
            // On a mismatch, the listener is neither called nor removed and stays in
            // `statusListeners`.
            if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
                StatusListener listener = client.statusListeners.remove(requestId);
                if (listener != null) {
                    if (r == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onError(new MilatroError(r, msg));
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
