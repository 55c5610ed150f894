// Stands in for the Baidu push SDK's PushManager. The push service is not rebuilt: it keeps what
// it was given (the key and login type of the last startWork, the notification builders by id).
package com.baidu.android.pushservice;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class PushManager {
	public static String apiKey;
	public static int loginType = -1;
	public static Map<Integer, CustomPushNotificationBuilder> builders = new HashMap<Integer, CustomPushNotificationBuilder>();

	public static void startWork(Context context, int loginType, String apiKey) {
		PushManager.loginType = loginType;
		PushManager.apiKey = apiKey;
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		builders.put(id, builder);
	}
}
