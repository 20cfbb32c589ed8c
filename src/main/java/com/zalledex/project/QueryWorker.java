/*
 * Sends a form-encoded HTTP POST built from a map of parameters and returns the response body as
 * text. The body is read line by line and rejoined with the platform line separator. Null comes
 * back on an encoding or I/O failure or an empty body.
 */
package com.zalledex.project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class QueryWorker {
	static String query(Map<String, String> parameters, String url) {
	// holds all the parameters
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		// Parameters are sent in the map's iteration order.
		for (Map.Entry<String, String> pair : parameters.entrySet()) {
		    postParameters.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
		}
	    
		BufferedReader br = null;
		String out = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		try{

			HttpPost httpPost = new HttpPost(url);

			// encode the parameters as a form entity
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			
			// set HTTP parameters
			httpPost.setEntity(formEntity);

			// Making HTTP request
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// read the response body through br
			br = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity().getContent()));
			
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");

			// put each line from br into sb
			while ((line = br.readLine()) != null) {
				// Each line gets a separator, so any non-empty body ends with one.
				sb.append(line + NL);
			}

			// close input stream
			br.close();
			
			out = sb.toString();
			
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (br != null) {
				try{
					br.close();
				} catch(IOException ex){
					ex.printStackTrace();
				}
			}
			// Runs on every path, releasing the client's connections even when the request fails.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Reached only after the try finished, so out is set; a body with no lines yields an empty
		// string and thus null.
		if(out.length() > 0)
			return out;
		else
			return null;
		
	}
}
