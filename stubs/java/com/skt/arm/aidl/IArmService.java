/*
 * STAND-IN for the DRM licence service's interface (the carrier's ARM service), which is not
 * served. It holds only what DemoActivity calls. There is no licence service here: every check
 * is refused, whatever binder is handed in. DemoActivity.USEKOREANDRM is false, so the check is
 * not run.
 */
package com.skt.arm.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IArmService extends IInterface
{
	/** The licence check: 1 passes, anything else refuses. */
	int executeArm(String aid) throws RemoteException;

	public static abstract class Stub extends Binder implements IArmService
	{
		/** What the stand-in answers to every check. */
		public static final int REFUSED = -1;

		public static IArmService asInterface(IBinder service)
		{
			return new Stub()
			{
				public int executeArm(String aid)
				{
					return REFUSED;
				}
			};
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
