/*
 * Sends SOAP 1.1 requests to a web service module through ksoap2 and retries them for up to 30
 * seconds. Callers set the namespace and module name, add named parameters with zAddParameter,
 * then call zGetResponse with a method name. zGetResponse picks a starting mode from getnet: WIFI
 * if a connected Wi-Fi network is found, otherwise WAP. It then calls response again and again,
 * switching between a direct transport and one through the system default HTTP proxy, until a call
 * succeeds or the time runs out. The parameter queue stays filled across calls and retries until
 * zReset. Static helpers report Wi-Fi state and the active network.
 */
package com.caldara.terminal.ksoap2;

import com.ZConfig;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.Queue;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class zKSoap2 {

	static private final String SERVICE_URL = "http://service.example:329/axis2/services/";
	
	private String mNameSpace = "http://login.example"; 
	private String mModuleName = "ZLogin"; 

	/**
	 * In response, WIFI selects a direct connection, and any other value tries the system default
	 * proxy first.
	 */
	public enum NET {NONE,WAP,WIFI};
	
	/**
	 * One name/value pair, added to the request as a SOAP property.
	 */
	private class Param
	{
		public String Name;
		public Object Value;
		public Param(final String n,final Object v )
		{
			Name = n;
			Value = v;
		}
	}
	
	private final Context mContext;

	public zKSoap2(final Context context,final String name_module, final String name_space )
	{
		this.mContext = context;
		this.mModuleName = name_module;
		this.mNameSpace = name_space;
		// The field initializer creates mParams before this body runs, so the queue is already
		// empty here.
		this.mParams.clear();
	}
	
	public void zSetNameSpace(final String name_space)
	{
		this.mNameSpace = name_space;
	}

	public void zSetModuleName(final String name_module)
	{
		this.mModuleName = name_module;
	}
	
	/**
	 * Parameters are sent in the order they were added, and the same ones are sent on every
	 * attempt.
	 */
	private Queue< Param > mParams = new LinkedList<Param>();
	
	public void zAddParameter(final String param,final Object value)
	{
		mParams.add( new Param(param,value) );
	}
	
	public void zReset()
	{
		this.mParams.clear();
	}
	
	/**
	 * This is the total retry time for one zGetResponse call, checked only before each attempt
	 * starts.
	 */
	private long TimeOutMs = 30*1000;

	public Object zGetResponse(final String method) throws zKSoap2TimeOutException
	{
		// If getnet throws, the first attempt uses the proxy path.
		NET net = NET.WAP;
		try {
			net = getnet();
		} catch (Exception e2) {

			e2.printStackTrace();
		}
	
		long st = System.currentTimeMillis();
		// A failed attempt sleeps 3000 ms, so fast failures give about ten attempts in 30 s. A
		// Throwable that is not an Exception retries at once, after System.gc.
		while(  (System.currentTimeMillis() - st < TimeOutMs) )
		{

			try{
				return response(method,net);
			}
			catch (Exception e) {
			
				e.printStackTrace();
				try{
					Thread.sleep(3000);
				}catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			catch (Throwable e) {
			
				e.printStackTrace();
				System.gc();
			}
			finally{
				// alternate between direct and proxied connection on each attempt
				if( NET.WIFI == net )
					net = NET.WAP;
				else
					net = NET.WIFI;
			}				
		}
		// This is reached only when no attempt succeeded before the deadline; the failures
		// themselves are only printed.
		throw new zKSoap2TimeOutException(); 
	}
	
	public byte[] zBase64Decode(final String base64Str)
	{
		return Base64.decode(base64Str);
	}
	
	/**
	 * Builds a transport for the given mode, wraps the queued parameters in a request named after
	 * method, sends it and returns the envelope's response body.
	 */
	private Object response(final String method , final NET net) throws Exception {
		HttpTransportSE ht;
		//=======================================================
		//设置代理
		//======================================================
		final String url = ZConfig.zServerUrl(SERVICE_URL) + mModuleName ;
		
		if( NET.WIFI == net )
		{
			ht =  new HttpTransportSE(url);
		}
		else
		{
			final String host = android.net.Proxy.getDefaultHost();
			final int port = android.net.Proxy.getDefaultPort();
			// This only logs; it does not change which transport is chosen.
			if( null == host || -1 == port )
			{
				Log.i( "ERR:" + android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()+"" );
			}
			
			Log.i(host+"",port+"");
			
			// With no default proxy host, even WAP mode connects directly.
			if( null != host )
			{
				SocketAddress sa = new InetSocketAddress(host, port);
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,sa);
				ht = new HttpTransportSE(proxy,url);
			}
			else
			{
				ht =  new HttpTransportSE(url);
			}
		}

		//========================================================
		//设置传递参数
		//=========================================================
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		SoapObject request = new SoapObject(mNameSpace, method);

		for( final Param one : mParams )
		{
			request.addProperty(one.Name, one.Value);
		}
		sse.bodyOut = request;

		//==============================================================
		//传递BASE64的OBJECT
		//==================================================================
		final MarshalBase64 ms = new MarshalBase64(); 
		// Lets byte[] parameter values be serialized as base64.
		ms.register(sse);

		// The call is made with a null SOAP action.
		ht.call(null, sse);
		
		return sse.getResponse();
	}
	
	
	
	
	/**
	 * Returns WAP for a null context, when no ConnectivityManager is available, or when no network
	 * whose type name is "WIFI" is connected.
	 */
	private NET getnet() throws Exception {
		
		NET ret = NET.WAP;
		
		if( null == this.mContext )
		{
			return ret;
		}
		else
		{
			final ConnectivityManager conMan = (ConnectivityManager) this.mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			if( null != conMan )
			{
				NetworkInfo[] nis = conMan.getAllNetworkInfo();
				if( null != nis )
				{
					for( int i = 0 ; i < nis.length ; i++ )
					{
						if( nis[i].getTypeName().equals("WIFI") && nis[i].isConnected() )
						{
							ret = NET.WIFI;
							break;
						}
					}
				}
				return ret;
			}
		}
		
		return ret;
	}
	/**
	 * Uses the same Wi-Fi test as getnet but returns false instead of throwing on any exception.
	 */
	public static boolean zIsWifiConnected(final Context context)
	{
		boolean ret = false;
		
		if( null == context )
		{
			return ret;
		}
		else
		{
			try{
			final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
			if( null != conMan )
			{
				NetworkInfo[] nis = conMan.getAllNetworkInfo();
				if( null != nis )
				{
					for( int i = 0 ; i < nis.length ; i++ )
					{
						if( nis[i].getTypeName().equals("WIFI") && nis[i].isConnected() )
						{
							ret = true;
							break;
						}
					}
				}
				return ret;
			}
			}catch( final Exception e )
			{
				
			}
		}
		
		return ret;		
	}

	/**
	 * Returns null for a null context or when there is no active network.
	 */
	public static NetworkInfo zGetNetworkInfo( final Context context )
	{
		NetworkInfo  ret = null;
	
		if( null != context )
		{
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
			if( null != conMan )
				ret = conMan.getActiveNetworkInfo();
		}
		return ret;
	}

}
