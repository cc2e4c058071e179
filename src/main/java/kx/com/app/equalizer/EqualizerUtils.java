package kx.com.app.equalizer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds the screens to EQService. The screens start the service themselves before binding, so
 * the binding is made with flags 0 and does not keep the service alive on its own.
 */
public class EqualizerUtils
{
	public static class ServiceToken
	{
		Context mContext;
		ServiceConnection mConnection;

		ServiceToken(Context context, ServiceConnection connection)
		{
			mContext = context;
			mConnection = connection;
		}
	}

	/**
	 * Returns null when the binding cannot start; the caller then has no service to talk to.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection connection)
	{
		if (context.bindService(new Intent(context, EQService.class), connection, 0))
		{
			return new ServiceToken(context, connection);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token)
	{
		token.mContext.unbindService(token.mConnection);
	}
}
