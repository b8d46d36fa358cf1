/*
 * Holds a free-form chat by voice. It speaks one of three random openers and listens. The first
 * recognized result is handed to a new PersonalityRequestTask. getResponse posts the input as form
 * data to a chatbot URL taken from preferences, and parseXML takes the reply text from the first
 * "that" element. The custid from the first response that carries one is stored and sent with
 * later requests, which links them into one remote conversation. Network and parse failures yield
 * an empty string.
 */
package com.elrovex.jarvis.command;

import android.os.Bundle;
import android.util.Log;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;
import com.elrovex.jarvis.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Personality extends Command {
	private static final int PRIORITY = 0;
	final Random randomGen;
	final String initialSpeech;
	/**
	 * One of these is picked at random in onStart.
	 */
	final String[] INITIAL_RESPONSES = {
			getString(R.string.personality_response1),
			getString(R.string.personality_response2),
			getString(R.string.personality_response3) };
	
	public Personality(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
		
		// extras
		this.initialSpeech = data.getString("speechResult");
		
		randomGen = new Random();
	}

	@Override
	public void onStart() {
		// nextInt(3) yields 0, 1 or 2, one index per opener.
		int randomResponse = randomGen.nextInt(INITIAL_RESPONSES.length);
		speakAndListen(INITIAL_RESPONSES[randomResponse]);
	}

	@Override
	public void onSpeechResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
		// Only the top candidate is sent to the chatbot.
		String speechResults = matches.get(0);
		Log.d("process: Personality", speechResults);
		
		// A new task object is built for every result.
		PersonalityRequestTask task = new PersonalityRequestTask(this);
		task.execute(speechResults);
	}

	@Override
	public void onSpeechError() {
		// Listens again without speaking anything.
		listen();
	}

	@Override
	public void onOptionSelected(int selectedIndex) {
		
	}

	@Override
	public void onDestroy() {
		
	}

	/**
	 * Null until a response carries one. Once set, it is shared by every later request from this
	 * command.
	 */
	String custid;
	
	public String getResponse(String input) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(mService.preferences.getString("personality_url", "http://www.pandorabots.com/pandora/talk-xml"));
		String response = "";
		HttpResponse httpResponse;
		
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    
		    // The bot id follows the device language: Spanish gets its own id, and English and
		    // every other language share the English one.
		    if (Locale.getDefault().getLanguage().equals((new Locale("en")).getLanguage())) {
			    nameValuePairs.add(new BasicNameValuePair("botid", "PANDORABOTS_BOT_ID_EN"));
		    } else if (Locale.getDefault().getLanguage().equals((new Locale("es")).getLanguage())) {
			    nameValuePairs.add(new BasicNameValuePair("botid", "PANDORABOTS_BOT_ID_ES"));
		    } else {
			    nameValuePairs.add(new BasicNameValuePair("botid", "PANDORABOTS_BOT_ID_EN"));
		    }
		    nameValuePairs.add(new BasicNameValuePair("input", input));
		    // Omitted on the first request so the server starts a new conversation.
		    if (custid != null) {
			    nameValuePairs.add(new BasicNameValuePair("custid", custid));
		    }
		    
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
		    httpResponse = httpclient.execute(httppost);
		    
		    response = parseXML(httpResponse);

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// closes the connection and its response stream
		httpclient.getConnectionManager().shutdown();
		
		return response;
	}
	
	private String parseXML(HttpResponse httpResponse) {
		InputStream in;
		String stringResult = "";
		
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document doc;
		
		try {
			in = httpResponse.getEntity().getContent();
			factory = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so the reply cannot pull in external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser does not support this feature
			}
			builder = factory.newDocumentBuilder();
			doc = builder.parse(in);
			if (doc != null) {
				NodeList nodes = doc.getElementsByTagName("that");
				if (nodes.getLength() > 0) {
					// Reply text from the first "that" element; the result stays empty when there
					// is none.
					stringResult = nodes.item(0).getTextContent();
				}
				// Captured once: later responses never replace a stored custid.
				if (custid == null) {
					nodes = doc.getElementsByTagName("result");
					if (nodes.getLength() > 0) {
						Node resultNode = nodes.item(0);
						
						try {
							// A missing custid attribute makes getNamedItem return null, and the
							// resulting exception is caught and logged. custid stays null, so the
							// next response is checked again.
							custid = resultNode.getAttributes().getNamedItem("custid").getNodeValue();
						} catch (Exception e) {
							Logger.log("Personality: custid", e.getMessage());
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return stringResult;
	}

	@Override
	public void onPause() {

		
	}

	@Override
	public void onResume() {
		
	}
}
