/*
 * Android service that runs an Apache HttpCore server on Constants.HTTP_PORT for as long as it
 * lives: onCreate() builds and starts it, and onDestroy() shuts it down. register() and
 * unregister() add and remove handlers by pattern, keeping the handlers map and the request mapper
 * in step. The map answers lookup() by exact pattern. Local clients reach these methods through
 * the binder, which returns the service object itself.
 */
package net.lannevia.ws.http;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.lannevia.ws.Constants;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Serves HTTP on Constants.HTTP_PORT and hands each request to the handler registered for the
 * pattern that matches its path.
 */
public class HTTPServerService extends Service
{
	public class HTTPServerServiceBinder extends Binder
	{
		public HTTPServerService getService()
		{
			return HTTPServerService.this;
		}
	}

	public static final String LOG_TAG = Constants.LOG_TAG + "." + HTTPServerService.class.getSimpleName();

	private final IBinder mBinder = new HTTPServerServiceBinder();

	/**
	 * Mirrors the mapper's registrations so that a pattern's handler can be returned and an
	 * unknown pattern detected.
	 */
	protected final Map<String, HttpRequestHandler> handlers = new ConcurrentHashMap<String, HttpRequestHandler>();

	protected final UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();

	protected HttpServer server;

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".onCreate()");
		super.onCreate();
		// Address reuse lets the port be bound again right after an earlier server on it shut
		// down, as the tests' repeated create and destroy need. The first interceptor stores this
		// service under "AndroidContext" in every request's context, where handlers can read it.
		server = ServerBootstrap.bootstrap().setListenerPort(Constants.HTTP_PORT).setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
				.setHandlerMapper(mapper).addInterceptorFirst(new HttpRequestInterceptor()
				{
					@Override
					public void process(HttpRequest request, HttpContext context)
					{
						context.setAttribute("AndroidContext", HTTPServerService.this);
					}
				}).create();
		try
		{
			server.start();
		}
		catch (IOException ex)
		{
			// A failed start is only logged; the service stays created with no listening server.
			Log.e(LOG_TAG, "Error starting HTTP Server on port " + Constants.HTTP_PORT + " - " + ex.getMessage(), ex);
		}
	}

	@Override
	public void onDestroy()
	{
		Log.i(LOG_TAG, this.getClass().getSimpleName() + ".onDestroy()");
		// Gives running exchanges up to one second before the server closes.
		server.shutdown(1, TimeUnit.SECONDS);
		super.onDestroy();
	}

	public HttpRequestHandler lookup(String pattern)
	{
		return handlers.get(pattern);
	}

	public void register(String pattern, HttpRequestHandler handler)
	{
		// Registering a pattern again replaces its handler in the map. A path that matches no
		// pattern gets status 501, as HTTPServerServiceTest shows.
		handlers.put(pattern, handler);
		mapper.register(pattern, handler);
	}

	public void unregister(String pattern) throws HttpException
	{
		// An unknown pattern fails here, before the mapper is touched, so the map and the mapper
		// stay consistent.
		if (handlers.remove(pattern) == null)
			throw new HttpException("Pattern \"" + pattern + "\" is not registered.");
		mapper.unregister(pattern);
	}
}
