/*
 * Handles the server's answer to a push-token registration. Result codes 0 and 2 count as success,
 * and any other value is a failure. The pending `StatusListener` is notified first. Then, if
 * preferences hold a record under `push_register_` plus the package name, its token is saved again
 * with the status "registered" or "fail".
 */
package com.milatro.processor;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.common.PrefsStore;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushDeviceTokenRegisterHandler extends CommandHandler {
	@Override
	public final void handle(MilatroClient client, ApiRequest request) {
		request.parse();

		try {
			int r = request.getInt("r");
			int requestId = request.getInt("requestId");
			String tokenStatus;
			Context context = client.context;

			// Example: package `com.example.app` gives the key `push_register_com.example.app`.
			String pushRegisterKey = "push_register_".concat(String.valueOf(context.getPackageName()));
			String msg;

			// Example: `r` = 2 takes the success branch and yields status "registered".
			if (r != 0 && r != 2) {
				msg = "Fail to register push token. Package name is not configured.";
				tokenStatus = "fail";
			} else {
				msg = "Push token is registered successfully.";
				tokenStatus = "registered";
			}

			// The listener is taken out of the map, as in the custom-message and transfer handlers.
			StatusListener listener = client.statusListeners.remove(requestId);
			if (listener != null) {
				if (r != 0 && r != 2) {
					listener.onError(new MilatroError(r, msg));
				} else {
					listener.onSuccess();
				}
			}

			// The returned instance is unused; the data is read and written only through the
			// static `PrefsStore` methods that follow.
			PrefsStore.getInstance(context);
			String data = PrefsStore.getString(pushRegisterKey);
			if (data != null) {
				// The stored value must be a JSON object with a "token" field; otherwise the
				// exception skips the save, after the listener has already been called.
				String token = (new JSONObject(data)).getString("token");
				PrefsStore.getInstance(context);
				PrefsStore.saveTokenStatus(pushRegisterKey, token, tokenStatus);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
