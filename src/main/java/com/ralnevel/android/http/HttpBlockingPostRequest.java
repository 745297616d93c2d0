/*
 * Sends one blocking POST to a fixed URL and returns the response body as a string, or null when
 * any step throws. Form parameters and a raw string body are attached through
 * HttpURLConnectionUtility. When EventEdgeApplication.encrptd is set, the request carries key
 * headers and the response body is AES-decrypted with a key recovered from its Semm-key header.
 */
package com.ralnevel.android.http;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class HttpBlockingPostRequest {
	
	private String dispatcherUrl;
		
	public HttpBlockingPostRequest(String _url){
		dispatcherUrl = _url;
	}
	
	/**
	 * Runs on the calling thread until the whole response is read. logLevel only decides whether a
	 * caught exception's stack trace is printed.
	 */
	public String doPost(HashMap<String, String> basicParams, String postData, int logLevel)
	{				
		String jsonString = null;	
		InputStream inStream = null;
	
		try {							    											
			URL url = new URL(dispatcherUrl);
			HttpURLConnection httpUrlConnection = 
					HttpURLConnectionUtility.createConnection(url);
						
			httpUrlConnection.setRequestMethod("POST");					
			httpUrlConnection.addRequestProperty("Content-Type", "application/json");
									
			// In encrypted mode the local public key and symmetric key go out as request headers,
			// and the same flag decides below how the response is decoded.
			if(EventEdgeApplication.encrptd){				
		        httpUrlConnection.addRequestProperty("pub-key", RSAEncryption.MY_PUBLIC_KEY);
		        httpUrlConnection.addRequestProperty("semm-key", AES256Cipher.mySecrectKey);
			}
			
			
			if(basicParams != null){
				List<NameValuePair> nameValuePairs = 
						new ArrayList<NameValuePair>(basicParams.size());
		        
				Set<String> keySet = basicParams.keySet();
				// Each map entry becomes one form pair, and because HashMap iteration order is
				// unspecified, the pair order in the encoded body can vary.
				for(String key:keySet){
					nameValuePairs.add(
					        new BasicNameValuePair(key, basicParams.get(key)));
				}
				HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
				HttpURLConnectionUtility.setPostEntity(httpUrlConnection, entity);
			}
									
			// A non-null postData is applied after the form entity, if there is one, through a
			// separate utility call.
			if(postData != null) {
				HttpURLConnectionUtility.setStringEntity(httpUrlConnection, postData);
			}						
			
			HttpResponse response = HttpURLConnectionUtility.getHttpResponse(httpUrlConnection);
			
			inStream = response.getEntity().getContent();		
			
			// The whole body is collected in memory in 1000-byte chunks, and read returns -1 only
			// at end of stream.
			byte[] buffer = new byte[1000];
			int len = -1;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while((len = inStream.read(buffer)) != -1) {				
				bos.write(buffer, 0, len);
			}	
			
			if(EventEdgeApplication.encrptd){
		        Header[] h = response.getHeaders("Semm-key");
		        String k = null;
		        // Only the first Semm-key header is used; if none is present, k stays null and is
		        // passed to decryptKey as is.
		        if(h != null && h.length > 0){
		        	k = h[0].getValue();
		        }
				jsonString = 
						AES256Cipher.decrypt(bos.toByteArray(), RSAEncryption.decryptKey(k));	
			}
			else{
				// Bytes are decoded with the platform default charset.
				jsonString = new String(bos.toByteArray());
			}						
			bos.close();
			
						
		} catch (Exception e) {
			// stack traces are printed only at log level 2
			if(logLevel == 2)
				e.printStackTrace();
			
		}
		finally{
			if(inStream != null){
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}				
		return jsonString;
	}	
}
