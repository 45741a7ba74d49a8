/*
 * Builds request URLs from templates by replacing ${key} placeholders with per-call parameters or
 * stored properties, then by default appending longitude, latitude and installation id query
 * parameters. Properties live in one static table that every caller shares.
 */
package com.zentaro.net;

import android.net.Uri;
import android.util.Log;

import java.util.Hashtable;

public class URLEngine {

	private static Hashtable<String, String> urlProperties = new Hashtable<String,String>();	
	public final static String PROP_INSTALLATION_ID = "installationID";

	public static void addProperty( String name , String value ){	
		
		// Stored values are URL-encoded once here, except baseURL, so its slashes and colon
		// survive.
		if( !("baseURL".equals(name)) && value != null ){
			try{
				value = Uri.encode(value);
			}
			catch(Exception ex ){
				Log.e("URLEngine.parseURL","Problem encoding: "+value);
			}	
		}
		if( value != null ){
			urlProperties.put(name,value);						
		}
		else{
			// A null value deletes the property.
			urlProperties.remove(name);	
		}

	}

	public static String getProperty( String name ){	
		return urlProperties.get(name);
	}

	private static String  getValue( String key , Hashtable<String, String> paramsURL ){
		String ret = "";
		// Per-call parameters win over properties and are encoded at lookup; an unknown key yields
		// an empty string.
		if( paramsURL != null && paramsURL.containsKey(key) ){
			ret = Uri.encode(paramsURL.get(key));
		}
		else if(urlProperties.containsKey(key) ){
			ret = urlProperties.get(key);
		}
		return ret;		
	}

	public static String parseURL(String referenceURL){
		return parseURL(referenceURL,null);
	}

	public static String parseURL(String referenceURL, Hashtable<String, String> paramsURL ){
		return parseURL(referenceURL,paramsURL,true);		
	}

	public static String parseURL(String referenceURL, Hashtable<String, String> paramsURL , boolean includeDefaultParams ){

		StringBuffer buf = new StringBuffer();

		int start = referenceURL.indexOf("${");
		int end = -1;

		// end holds the index of the last consumed '}' and starts at -1, so the first copy begins
		// at index 0. Example: "${baseURL}/list?p=${page}" with baseURL B and page 2 gives
		// "B/list?p=2".
		while( start != -1 ){
			buf.append(referenceURL.substring(end+1,start));
			end = referenceURL.indexOf("}",start);
			buf.append(getValue(referenceURL.substring(start+"${".length(),end),paramsURL));
			start = referenceURL.indexOf("${", end);
		}

		buf.append(referenceURL.substring(end+1));
		if( includeDefaultParams ){
			//Añadimos parametros ocultos que queremos siempre: Longitud / latitud / installationid
			buf.append("&longitude=");
			buf.append(getValue("longitude",paramsURL));
			buf.append("&latitude=");
			buf.append(getValue("latitude",paramsURL));
			buf.append("&installation_id=");
			buf.append(getValue(PROP_INSTALLATION_ID,paramsURL));			
		}
		
		return buf.toString();
	}


}
