package com.android.vending.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the Play Store's in-app billing service interface. No store app runs here, so a
 * bound binder is only ever this process's own.
 */
public interface IInAppBillingService extends IInterface
{
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	abstract class Stub extends Binder implements IInAppBillingService
	{
		/**
		 * Unlike AIDL-generated code, a binder from another process gives null here instead of a
		 * proxy.
		 */
		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
		}
	}
}
