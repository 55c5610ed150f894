package com.selmemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for the phone's receiver registration as Android 11 and later do it: a receiver registered
 * again from the same context with an equal filter is kept once, so it gets each broadcast once
 * (Robolectric alone would deliver it once per registration). Set for every run in src/test/resources/robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowPhoneContext extends ShadowContextImpl {
	@RealObject
	private Context realContext;

	private boolean registered(BroadcastReceiver receiver, IntentFilter filter) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			boolean same = receiver != null && w.broadcastReceiver == receiver && w.context == realContext
					&& w.intentFilter.countActions() == filter.countActions();
			for (int i = 0; same && i < filter.countActions(); i++) {
				same = w.intentFilter.hasAction(filter.getAction(i));
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// A repeat registration returns null here, even when a sticky broadcast matches; Android's
		// registerReceiver returns that sticky intent.
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, flags);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, handler);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler,
			int flags) {
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, handler, flags);
	}
}
