package com.melsalia.free.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's interface, in the shape AIDL gives it. The service runs in the app's process,
 * so a bound binder is always the local Stub.
 */
public interface ISipService extends IInterface {

	void makeCall(String callee, int accountId) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.melsalia.free.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof ISipService) ? (ISipService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
