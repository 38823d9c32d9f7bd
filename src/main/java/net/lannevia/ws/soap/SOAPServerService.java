/*
 * Android service that lets other apps register SOAP endpoints. onCreate binds to
 * HTTPServerService, and register, unregister, lookup and isOnline are exposed through a binder.
 * Each URI pattern gets one SOAPRequestHandler in the HTTP server, and each action under it maps
 * to the Intent that handler broadcasts. Every call first waits briefly on connectedLatch, so
 * calls that arrive before the HTTP service connects can still succeed.
 */
package net.lannevia.ws.soap;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lannevia.ws.Constants;
import net.lannevia.ws.http.HTTPServerService;

import org.apache.http.HttpException;
import org.apache.http.protocol.HttpRequestHandler;

public class SOAPServerService extends Service implements ISOAPServerService
{
	public static final String LOG_TAG = Constants.LOG_TAG + "." + SOAPServerService.class.getSimpleName();

	/**
	 * Binder handed to clients; each method delegates to the enclosing service, so remote and
	 * local calls share the same logic.
	 */
	private final ISOAPServerService.Stub mBinder = new ISOAPServerService.Stub()
	{
		
		@Override
		public boolean isOnline() throws RemoteException
		{
			return SOAPServerService.this.isOnline();
		}
		
		@Override
		public Intent lookup(String pattern, String action) throws RemoteException
		{
			return SOAPServerService.this.lookup(pattern, action);
		}
		
		@Override
		public Intent register(String pattern, String action, Intent intent) throws RemoteException
		{
			return SOAPServerService.this.register(pattern, action, intent);
		}
		
		@Override
		public Intent unregister(String pattern, String action) throws RemoteException
		{
			return SOAPServerService.this.unregister(pattern, action);
		}
	};

	protected HTTPServerService httpService;

	/**
	 * Counted down once when the HTTP service connects; waitForHTTPService blocks on it.
	 */
	protected CountDownLatch connectedLatch;

	@Override
	public IBinder asBinder()
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".asBinder()");
		return mBinder;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".onBind()");
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".onCreate()");
		super.onCreate();
		connectedLatch = new CountDownLatch(1);
		Intent intent = new Intent(this, HTTPServerService.class);
		// Binding is asynchronous: httpService stays null until onServiceConnected runs, and
		// connectedLatch lets callers wait for that.
		bindService(intent, httpServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".onDestroy()");
		unbindService(httpServiceConnection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed; the start
		// Intent itself is ignored.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	public boolean isOnline() throws RemoteException
	{
		waitForHTTPService();
		if (httpService != null)
			return true;
		return false;
	}

	public Intent lookup(String pattern, String action)
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".lookup(\"" + pattern + "\", \"" + action + "\")");
		Intent intent = null;
		waitForHTTPService();
		HTTPServerService service = httpService;
		if (service != null)
		{
			HttpRequestHandler handler = service.lookup(pattern);
			if ((handler != null) && (handler instanceof SOAPRequestHandler))
			{
				SOAPRequestHandler soapHandler = (SOAPRequestHandler) handler;
				intent = soapHandler.getIntent(action);
			}
		}
		return intent;
	}

	/**
	 * Waits at most 1 s for the connection; on timeout or interrupt it returns anyway and callers
	 * see a null httpService. After the first connection the latch stays at zero, so later calls
	 * never wait.
	 */
	protected void waitForHTTPService()
	{
		if (connectedLatch != null)
			try
			{
				connectedLatch.await(1000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ex)
			{
			}
	}

	/**
	 * The first registration for an action wins: if the pattern already holds an Intent for it,
	 * that Intent is returned and the new one is dropped, so callers can compare the result with
	 * their argument. An unavailable server or a pattern owned by a non-SOAP handler ends in a
	 * RuntimeException.
	 */
	public Intent register(String pattern, String action, Intent intent)
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".register(\"" + pattern + "\", \"" + action + "\")");
		waitForHTTPService();
		try
		{
			HTTPServerService service = httpService;
			if (service == null)
			{
				throw new HttpException("HTTPServer unavailable!");
			}

			HttpRequestHandler handler = service.lookup(pattern);
			if (handler == null)
			{
				service.register(pattern, new SOAPRequestHandler(pattern, action, intent));
				return intent;
			}
			else if (handler instanceof SOAPRequestHandler)
			{
				SOAPRequestHandler soapHandler = (SOAPRequestHandler) handler;
				Intent intentReg = soapHandler.getIntent(action);
				if (intentReg != null)
					return intentReg;
				else
				{
					soapHandler.putIntent(action, intent);
					return intent;
				}
			}
			else
				throw new HttpException("Pattern \"" + pattern + "\" is already registered to a non-SOAP Handler.");
		}
		catch (HttpException ex)
		{
			Log.e(LOG_TAG, "Error registering Intent - " + ex.getMessage());
			throw new RuntimeException("Error registering Intent - " + ex.getMessage());
		}
	}

	public Intent unregister(String pattern, String action)
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".unregister(\"" + pattern + "\", \"" + action + "\")");
		waitForHTTPService();
		Intent intent = null;
		try
		{
			HTTPServerService service = httpService;
			if (service != null)
			{

				HttpRequestHandler handler = service.lookup(pattern);
				if ((handler != null) && (handler instanceof SOAPRequestHandler))
				{
					SOAPRequestHandler soapHandler = (SOAPRequestHandler) handler;
					// Once the last action is removed the whole handler is unregistered, so a
					// later register for this pattern creates a new SOAPRequestHandler.
					intent = soapHandler.removeIntent(action);

					if (!soapHandler.hasIntents())
						service.unregister(pattern);
				}
			}
			return intent;
		}
		catch (HttpException ex)
		{
			Log.e(LOG_TAG, "Error unregistering Intent - " + ex.getMessage());
			throw new RuntimeException("Error unregistering Intent - " + ex.getMessage());
		}
	}

	private ServiceConnection httpServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast needs the HTTP service's own binder class, so it works only when that
			// service runs in this process.
			HTTPServerService.HTTPServerServiceBinder binder = (HTTPServerService.HTTPServerServiceBinder) service;
			httpService = binder.getService();
			connectedLatch.countDown();
			Log.i(LOG_TAG, "!!!!! HTTP Service Reference Bound !!!!!");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The latch is not reset, so calls made after this find httpService null without
			// waiting: lookup returns null, register throws and isOnline returns false.
			httpService = null;
		}
	};

}
