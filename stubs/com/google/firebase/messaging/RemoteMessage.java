// Stand-in for the push service's message: it holds the message's bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public String toString() {
		return "RemoteMessage" + bundle;
	}
}
