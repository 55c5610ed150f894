package com.selmemex.max.helper;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class MessageHelper {

	/** The messages of an SMS_RECEIVED intent, none when it holds no pdus. */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// Callers always get an array, never null.
		return messages != null ? messages : new SmsMessage[0];
	}
}
