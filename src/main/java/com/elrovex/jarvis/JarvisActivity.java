/*
 * Runs the main screen: a sprite "ring reactor" animated through the Graphics2DActivity frame
 * callbacks, touch handling on the central head, menus, in-app purchase and the startup checks.
 * Startup goes from onCreate to hasSphinxData, which hands off to InstallerActivity when data is
 * missing, then to the TTS data check (request 1001), the voice recognition check and
 * initServices, which binds JarvisService. Dialogs for missing pieces route back into startup
 * through onActivityResult codes 1002 and 1003. Once bound, service.state drives everything: state
 * 0 resets the rings and clears the text, while states 1 to 3 grow and spin the rings, scroll
 * prompt lines in and show the spoken text that draw renders.
 */
package com.elrovex.jarvis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.elrovex.slick2d.Graphics2D;
import com.elrovex.slick2d.Graphics2DActivity;
import com.elrovex.slick2d.Sprite;
import com.elrovex.slick2d.Texture;
import com.elrovex.slick2d.camera.Orthographic;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JarvisActivity extends Graphics2DActivity 
{
	Sprite outerRing;
	Sprite innerRing;
	Sprite eyes;
	Sprite lens;
	/**
	 * Tick image that draw repeats meterLevel times in an arc around the lens once meterActive is
	 * set.
	 */
	Texture meterImage;
	
	/**
	 * Holds the two focus sounds loaded by loadSoundEffects; onDestroy releases it.
	 */
	SoundPool soundPool;
	int openSoundId;
	int closeSoundId;
	
	PowerManager powerManager;
	/**
	 * Bright-screen wake lock. onResume takes it only when the stay_awake preference is on, and
	 * onPause releases it if held.
	 */
	PowerManager.WakeLock wakeLock;
	
	AdView adView;
	
	private Vibrator vibrator;
	
    private SharedPreferences prefs;
    
    /**
     * Stays null until the service connection supplies it. update, draw, onTouchEvent,
     * purchaseUpgrade and onPrepareOptionsMenu check for null first. handleHeadTap,
     * handleLongPress, stopListening and updateForState do not, so they must run only after
     * binding.
     */
    volatile JarvisService service;
    
    /**
     * Number of meter ticks to draw; update sets it each frame from service.getSpeechRate(), cut
     * to a whole number.
     */
    private volatile double meterLevel = 0;
    /**
     * Set once the outer ring reaches full size, and cleared in state 0. It gates drawing of the
     * eyes and the meter.
     */
    private volatile boolean meterActive = false;
    
    /**
     * Mirrors the persisted "demo_started" preference so that update, draw and taps need no
     * preference read.
     */
    private volatile boolean demoStarted = false;
    
	final Handler handler = new Handler();
    
	/**
	 * Keeps unbindFromService from calling unbindService on a connection that was never bound,
	 * which the platform rejects with an exception.
	 */
	private boolean serviceBound = false;
	private ServiceConnection serviceConnection = new JarvisServiceConnection(this);
    
    /**
     * When it is true at ACTION_UP, it is cleared and the release is not treated as a tap, so a
     * long press never also fires handleHeadTap.
     */
    boolean longPressFired = false;
    Runnable longPressRunnable = new LongPressRunnable(this);
    
    /**
     * Wrapped lines of the text taken from the service, drawn above the reactor. update and draw
     * both lock on the list itself so neither sees it half rebuilt.
     */
    private final ArrayList speechLines = new ArrayList();
    /**
     * Prompt phrases from the service, drawn below the reactor and shifted sideways by
     * promptOffset; locked on itself like speechLines.
     */
    private final ArrayList promptLines = new ArrayList();
    
    /**
     * Horizontal offset of the prompt lines. 0 is at rest, old prompts slide left to -3, and new
     * ones start at 3 and slide back to 0.
     */
    private volatile float promptOffset = 3;
    private volatile boolean promptScrolling = false;
    
	private static final int NO_VOICE_APP_DIALOG_ID = 2;
    
    /**
     * Ignores the offset and returns a constant speed per unit of elapsed time. At this rate a
     * 3-unit slide takes 225 units of elapsedTime.
     */
    private float scrollStep(float offset)
    {
    	return 0.013333334f;
    }
    
    /**
     * Builds a dialog that the back button cannot dismiss. OK only closes it, and Learn more
     * passes the localized help URI to ViewUriClickListener.
     */
    private Dialog createBillingDialog(int titleID, int messageID)
    {
		final Uri helpUri = Uri.parse(localizeUrl(getString(R.string.billing_not_supported_helpurl)));
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(titleID)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageID)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(R.string.learn_more, new ViewUriClickListener(this, helpUri));
    	return builder.create();
    }
    
    /**
     * The Yes listener gets the action and request code. The two request codes used, 1002 and
     * 1003, are the ones onActivityResult handles to resume startup. The No button is handled by
     * FinishClickListener.
     */
    private Dialog createConfirmDialog(int titleID, int messageID, Intent action, int requestCode)
    { 	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(titleID)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageID)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new StartActivityClickListener(this, 
				action, requestCode))
			.setNegativeButton(R.string.no, new FinishClickListener(this));
    	return builder.create();
    }
    
    /**
     * Say the default locale is language "en" and country "US": "help?l=%lang%&r=%region%" becomes
     * "help?l=en&r=us". A URL with neither placeholder comes back unchanged.
     */
    private String localizeUrl(String url)
    {
    	if(url.contains("%lang%") || url.contains("%region%"))
    	{
    		Locale locale = Locale.getDefault();
    		url = url.replace("%lang%", locale.getLanguage().toLowerCase());
    		url = url.replace("%region%", locale.getCountry().toLowerCase());
    	}
    	return url;
    }
    
    /**
     * Last step of startup, reached only after both the TTS check and the recognition check pass.
     */
    private void initServices()
    {
    	bindToService();
		
    	// Makes the hardware volume keys adjust the music stream, which is the stream the focus
    	// sounds play on.
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		loadSoundEffects();
		
		vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
    }
    
    private void hideAd()
    {
		if(adView != null)
			adView.setVisibility(View.GONE);
    }
    
    /**
     * Returns true only when the acoustic model directory holds at least 7 entries and the
     * language model directory at least 3. It counts entries and does not inspect their contents.
     */
    private boolean hasSphinxData()
    {
		File sphinxPath = new File(getExternalFilesDir(null), "sphinx");
		if(sphinxPath.exists())
		{
			boolean hasHmmData = false;
			File hmmPath = new File(getExternalFilesDir(null),
				"sphinx/hmm/en_US/hub4wsj_sc_8k");
			if(hmmPath.exists())
			{
				// File.list returns null for a path that is not a readable directory, hence the
				// null check before the length test.
				if(hmmPath.list(null) != null && hmmPath.list(null).length >= 7)
				{
					hasHmmData = true;
				}
			}
			
			boolean hasDictData = false;
			File dictPath = new File(getExternalFilesDir(null),
				"sphinx/lm/en_US");
			if(dictPath.exists())
			{
				if(dictPath.list(null) != null && dictPath.list(null).length >= 3)
				{
					hasDictData = true;
				}
			}
			
			if(hasHmmData && hasDictData)
				return true;
		}
		
		return false;
    }
    
    /**
     * The result comes back to onActivityResult with request code 1001, which carries startup on.
     */
    private void checkTtsData()
    {
		Intent checkIntent=new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, 1001);
    }
    
    /**
     * Besides answering, it shows the dialog that offers a download when no recognizer is present.
     * That is how startup pauses until request 1003 returns.
     */
    private boolean isVoiceRecognitionAvailable()
    {
        if(SpeechRecognizer.isRecognitionAvailable(this))
        {
        	return true;
        }
        else
        {        	
        	showDialog(NO_VOICE_APP_DIALOG_ID);
        	return false;
        }
    }

    /**
     * If one specific third-party messaging package is installed, it shows a warning toast once
     * and records "nonstockmessager" so later launches stay quiet. If the package is absent,
     * getPackageInfo throws NameNotFoundException and only a stack trace is printed.
     */
    private void checkNonStockMessager()
    {
        try
        {
        	getPackageManager().getPackageInfo("com.jb.gosms", PackageManager.GET_ACTIVITIES);
        	if(!prefs.getBoolean("nonstockmessager", false))
        	{
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("nonstockmessager", true);
        		editor.commit();
        		
        		Toast toast = Toast.makeText(this, R.string.non_stock_messager_warning, 
        			Toast.LENGTH_LONG);
				toast.show();
        	}
		}
        catch(PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * In state 0, the first tap ever queues the Introduction command and persists demo_started.
	 * Every later tap in state 0 moves the service to state 2. In any other state a tap stops
	 * listening. Every tap vibrates for 50 ms.
	 */
	private void handleHeadTap()
    {
		// onTouchEvent only calls this after checking that the service is bound and ready.
		if(service.state == 0)
    	{
    		if(demoStarted)
    		{
    			service.setState(2);
    		}
    		else
    		{
    			Bundle bundle = new Bundle();
				bundle.putString("commandName", "Introduction");
				
				Intent commandIntent = new Intent(this, JarvisService.class);
				commandIntent.setAction("com.elrovex.jarvis.NEW_COMMAND");
				commandIntent.putExtras(bundle);
				startService(commandIntent);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("demo_started", true);
				editor.commit();
				demoStarted = true;
    		}
    	}
    	else 
    	{
    		stopListening();
    	}
    	
    	vibrator.vibrate(50);
    }
    
    /**
     * A press held for one second from state 0 sets listenAfterFinish before setState(1), so the
     * flag is already in place when the state change runs. In any other state it stops listening,
     * like a tap.
     */
    final void handleLongPress() 
    {
    	if(service.state == 0)
    	{
    		service.listenAfterFinish = true;
    		service.setState(1);
    	}
    	else
    	{
    		stopListening();
    	}
    	vibrator.vibrate(50);
    }
    
    /**
     * Clears listenAfterFinish and the command queue before returning to state 0, so state 0 is
     * entered with nothing pending and the flag off.
     */
    private void stopListening()
    {
    	service.listenAfterFinish = false;
		service.commandQueue.clear();
		
		// TODO play a sound when we stop listening
		service.setState(0);
    }
    
    private void loadSoundEffects()
    {
    	// Allows up to 20 sounds at once on the music stream; the last argument is the sample-rate
    	// quality setting.
    	soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);  
		try
		{
			AssetManager assetManager = getAssets();
			// If either openFd throws, the rest of the block is skipped and any sound id not yet
			// set stays 0.
			AssetFileDescriptor openDescriptor = assetManager.openFd("sound/open_focus.ogg");
			openSoundId = soundPool.load(openDescriptor, 1);
			AssetFileDescriptor closeDescriptor = assetManager.openFd("sound/close_focus.ogg");
			closeSoundId = soundPool.load(closeDescriptor, 1);
			openDescriptor.close();
			closeDescriptor.close();
		} catch (IOException e)
		{
			Logger.log("Couldn't load sound effect from asset", e.getMessage());
		}
    }
    
    /**
     * Starting scales for state 0. update grows the outer ring from 0.45 to 0.75 and the inner
     * ring from 0.39 to 0.5 from these values.
     */
    private void resetRings()
    {
    	outerRing.setScale(0.45f, 0.45f);
		outerRing.setRotation(0.0f);
				
		innerRing.setScale(0.39f, 0.39f);
		innerRing.setRotation(0.0f);
				
		lens.setScale(0.3f, 0.3f);
		lens.setRotation(0.0f);
				
		eyes.setScale(0.2f, 0.2f);
		eyes.setRotation(0.0f);
    }
    
    /**
     * Splits the text into lines that fit the wrap width, hyphenating
     * words that are too long for a single line.
     */
    public ArrayList wrapText(String text, Orthographic camera)
    {
		ArrayList list = new ArrayList();
		String line = "";
		String[] words = text.split(" ");
		for(int i = 0; i < words.length; i++)
		{
			// Width is in the camera's text units.
			float wrapWidth = 1.8f;
			
			// The test always adds a space, even before the first word on a line. Say "alpha"
			// fits, then "alpha beta" is wider than 1.8: "alpha " is flushed and "beta" starts a
			// new line.
			if(camera.getTextWidth(line + " " + words[i]) > wrapWidth)
			{
				if(line.length() > 0)
				{
					list.add(line);
					line = "";
				}
				// A word wider than the whole line is cut repeatedly. splitPoint is the first
				// prefix length whose width reaches 1.8, and the piece keeps one character fewer
				// plus a hyphen. The rest of the word is tested again until it fits.
				while(camera.getTextWidth(words[i]) > wrapWidth)
				{    					
					int splitPoint = 0;
					for(splitPoint = 0; splitPoint < words[i].length(); splitPoint++)
					{
						if(camera.getTextWidth(words[i].substring(0, splitPoint)) >= wrapWidth)
							break;
					}
					list.add(words[i].substring(0, splitPoint - 1) + "-");
					words[i] = words[i].substring(splitPoint - 1);
				}
			}
			// Each line keeps a trailing space; this includes the final line added below.
			line = line + words[i] + " ";
		}
		
		if(line.length() > 0)
		{
			list.add(line);
		}
		
		return list;
	}
    
    /**
     * Called once the bound service is ready.
     */
    public void onServiceReady()
    {
    	// Switches to on-demand rendering and asks for one frame, so the "initializing" text is
    	// redrawn as the idle screen.
    	setContinuousRendering(false);
    	
    	requestRender();
    	
    	Intent intent = getIntent();
    	if(intent != null && intent.getAction() != null)
    	{
    		// A launch intent asking for the upgrade is acted on here because purchaseUpgrade
    		// needs the bound service.
    		if(intent.getAction().equals("com.elrovex.jarvis.PURCHASE_UPGRADE"))
    		{
    			purchaseUpgrade();
    		}
    	}
    	
    	// Until the demo has run, the service is given the tap-the-head phrase as its prompt.
    	if(prefs.getBoolean("demo_started", false) == false)
    	{
    		service.setPhrases(new String[] {getString(R.string.intro_taphead)});
    	}
    }
    
    @Override
    public void update(long elapsedTime) 
    {
    	beginFrame();    	
    	// frames are drawn before the service is bound, e.g. during the TTS data check
    	if(service == null) return;
    	
    	// TODO do all of this in JarvisService, and just send the data over
    	switch(service.state)
    	{
    	 // Puts the rings back to rest, hides the meter and empties both text lists, each under
    	 // its own lock.
    	 case 0:
         {
    		resetRings();
    		meterActive = false;
    		
    		synchronized(this.promptLines)
    		{
    			this.promptLines.clear();
    		}
    		synchronized(this.speechLines)
    		{
    			this.speechLines.clear();
    		}
    		break;
         }
    	 // States 1 to 3 share one animation: new spoken text, the prompt swap, and ring growth
    	 // and spin.
    	 case 1:
    	 case 2:
    	 case 3:
    	 {
    		// Update the list of lines from the service
     		if(service.resultReady)
     		{
     			// The spoken text is rewrapped to the current camera before it replaces the old
     			// lines, all under the lock that draw also takes.
     			synchronized(this.speechLines)
     			{
     				this.speechLines.clear();
     				this.speechLines.addAll(wrapText(service.takeSpokenText(), getRenderer().getViewport().camera));
     			}
     		}
    		 
     		// Grab the new prompt from the bundle and scroll the old one away
    		if(service.phrasesUpdated)
    		{
     			// While phrasesUpdated holds, the old prompt slides left until -3. Then the new
     			// phrases are swapped in at +3 and promptScrolling carries them back to 0. At 16
     			// units of elapsedTime per frame, each frame moves about 0.21.
     			if(promptOffset > -3)
     			{
     				promptOffset -= scrollStep(promptOffset) * elapsedTime;
     			}
     			else
     			{
     				synchronized(this.promptLines)
     				{
     					this.promptLines.clear();
         				this.promptLines.addAll(service.getPhrases());
     				}
     				promptOffset = 3;
     				promptScrolling = true;
     			}
    		}
    		if(promptScrolling)
    		{
 				if(promptOffset > 0)
 				{
 					promptOffset -= scrollStep(promptOffset) * elapsedTime;
 					// Clamps any overshoot to exactly 0 and ends the scroll, so the prompt stops
 					// where the lines are meant to rest.
 					if(promptOffset < 0)
 					{
 						promptOffset = 0;
 						promptScrolling = false;
 					}
 				}
    		}
    		
    		// Thrust rings forward
    		// If we're all the way there, start the meter
    		if(outerRing.scaleX < 0.75f)
    		{
    			// Starting at 0.45, growth of 0.00125 per unit of elapsedTime reaches 0.75 after
    			// 240 units. From then on, the else branch spins the ring and turns the meter on.
    			outerRing.scaleX += elapsedTime * 0.00125f;
    			outerRing.scaleY += elapsedTime * 0.00125f;
    		}
    		else
    		{
    			outerRing.rotation += elapsedTime * 0.1f;
    			meterActive = true;
    		}
    		
    		// Dress up the ring reactor
    		if(innerRing.scaleX < 0.5f)
    		{
    			// From 0.39 the inner ring reaches 0.5 after 110 units. The eyes and lens grow by
    			// the same 0.11, ending near 0.31 and 0.41.
    			innerRing.scaleX += elapsedTime * 0.001f;
    			innerRing.scaleY += elapsedTime * 0.001f;
    			
    			eyes.scaleX += elapsedTime * 0.001f;
    			eyes.scaleY += elapsedTime * 0.001f;
    			
    			lens.scaleX += elapsedTime * 0.001f;
    			lens.scaleY += elapsedTime * 0.001f;
    		}
    		else
    		{
    			// Turns the opposite way to the outer ring and at half its speed.
    			innerRing.rotation -= elapsedTime * 0.05f;
    		}
    		
    		// TODO freeze the ring reactor if we're processing?
    	 }
    	}
    	
    	// TODO Get RMS from voice engine instead
    	meterLevel = (int) service.getSpeechRate();
    }
    
    @Override
    public void loadResources(Graphics2D gl)
    {   	
    	// All textures are created here, then resetRings applies the resting scales before the
    	// first draw.
    	meterImage = new Texture(this, R.drawable.meter);
		outerRing = new Sprite(new Texture(this, R.drawable.outer_ring));
		innerRing = new Sprite(new Texture(this, R.drawable.inner_ring));
		eyes = new Sprite(new Texture(this, R.drawable.eyes));
		lens = new Sprite(new Texture(this, R.drawable.lens));
		
		resetRings();
    }
    
    public void loadAd()
    {
		// adView stays null until this runs, and hideAd, onPause, onResume and onDestroy all check
		// for that.
		adView = (AdView) findViewById(R.id.adView);
		
		AdRequest adRequest = new AdRequest.Builder().
			addTestDevice("8F4D316D44DB14D32D2A5BB44DA3C9BC").
			build();
				
		adView.loadAd(adRequest);
    }
    
    @Override
    public void draw(Graphics2D gl) 
    {
    	// Only show the intro string if we've never run the demo before.
    	if(this.service != null && this.service.serviceReady)
    	{
        	// Once the service is ready, the tap-the-head hint shows only until the demo has
        	// started. Before that, "initializing..." is shown.
        	if(!demoStarted)
        	{
            	gl.drawText(getString(R.string.intro_taphead), 1.0f, 0.0f, -0.6f, 1.0f);
        	}
    	}
    	else
    	{
    		gl.drawText(getString(R.string.initializing) + "...", 1.0f, 0.0f, -0.6f, 1.0f);
    	}

    	outerRing.draw(gl);
    	innerRing.draw(gl);
    	lens.draw(gl);
		
    	if(meterActive)
    	{
	    	eyes.draw(gl);
    		// For each tick t, the transform is reset, rotated by -11·t, shifted 0.56 left and
    		// shrunk, which lays the ticks along an arc. With meterLevel 3, the ticks sit at
    		// rotations 0, -11 and -22.
    		for(int t = 0; t < meterLevel; t++)
        	{
        		gl.loadIdentity();
	    		gl.rotate(-t * 11);
	        	
	        	gl.translate(-0.56f, 0.0f);
        		gl.scale(0.07f, 0.07f);
        		gl.drawTexture(meterImage);
        	}
    	}
    	synchronized(this.promptLines)
    	{
	    	int lineCount = 0;
	    	for(Iterator it = this.promptLines.iterator(); it.hasNext(); )
			{
				String line = (String)it.next();
				// Prompt lines stack downward from -0.9 in steps of 0.2: -0.9, -1.1, -1.3.
				gl.drawText(line, 1.0f, this.promptOffset, -0.9f + (-lineCount * 0.2f), 1.0f);
				lineCount++;
			}
    	}
    	synchronized(this.speechLines)
    	{
	    	int lineCount = 0;
	    	// Center the text so that its displayed above the ring reactor
			// Moving up, rather than down like this makes the text wrap
			// at the bottom
			float baseLine = 0.9f + ((this.speechLines.size() - 1) * 0.2f);
			for(Iterator it = this.speechLines.iterator(); it.hasNext(); )
			{
				String line = (String)it.next();
				gl.drawText(line, 1.0f, 0.0f, baseLine - (lineCount * 0.2f), 1.0f);
				lineCount++;
			}
    	}
    }
    
    /**
     * Initiates the purchase of the pro upgrade.  Basically a simple wrapper for the Google API calls.
     */
    public void purchaseUpgrade()
    {
    	if(service == null)
    	{
    		Log.e("JarvisActivity", "purchaseUprade when mBoundService is null");
    		return;
    	}
    	
    	try
    	{
    		// Asks billing API version 3 for a buy intent for the pro product, typed "inapp". The
    		// payload string is the one onActivityResult compares against.
    		Bundle buyIntentBundle = service.billingHelper.getBuyIntent(3, 
    			getPackageName(), "com.elrovex.jarvis.jarvis_pro", "inapp", "asd1jh98asdh");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");  
            // Request code 1000 is the one onActivityResult reads the purchase result with.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1000, 
            	new Intent(), 0, 0, 0);
    	}
    	catch(RemoteException e1)
    	{
			e1.printStackTrace();
		}
		catch(IntentSender.SendIntentException e1)
		{
			e1.printStackTrace();
		}
    }
    
    void bindToService()
    {
    	// BIND_AUTO_CREATE creates the service if it is not running. The connection object
    	// receives the binding.
    	bindService(new Intent(this, JarvisService.class), 
    			serviceConnection, Context.BIND_AUTO_CREATE);
    	serviceBound = true;
    }
    
    void unbindFromService()
    {
    	if(serviceBound)
        {
    		// clearActivity is called on the service, when one is held, before the binding is
    		// dropped.
    		if(this.service != null)
        	{
        		this.service.clearActivity();
        	}
        	unbindService(serviceConnection);
        	serviceBound = false;
        }
    }

	/**
	 * State 0 renders on demand and asks for one frame to show the reset. States 1 to 3 render
	 * continuously so the animation in update keeps moving.
	 */
	public void updateForState()
	{
		switch(service.state)
		{
		case 0:
			setContinuousRendering(false);
			requestRender();
			break;
		case 1:
			setContinuousRendering(true);
			break;
		case 2:
			setContinuousRendering(true);
			break;
		case 3:
			setContinuousRendering(true);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {	
		if(requestCode == 1000) 
		{           
	        // Premium is granted only when the result is OK, the product id and payload both
	        // match, and the service is bound. Any parse failure is only printed.
	        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	        
	        if(resultCode == RESULT_OK) 
	        {
	            try 
	            {
	                JSONObject jo = new JSONObject(purchaseData);
	                String sku = jo.getString("productId");
	                String developerPayload = jo.getString("developerPayload");
	                
	                if(sku.equals("com.elrovex.jarvis.jarvis_pro") && developerPayload.equals("asd1jh98asdh"))
	                {
		                if(service != null)
		                {
		                	service.premiumUser = true;
		                	hideAd();
		                }
	                }
	            }
	            catch(JSONException e) 
	            {
	                e.printStackTrace();
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            }
	        }
		}
		else if(requestCode == 1001)
		{
			// A missing-data result still counts as usable if at least one voice is listed.
			// Otherwise dialog 3 offers a TTS install, and its request 1002 comes back here to
			// repeat the check.
			boolean hasVoices = false;
			if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA)
	        {	        	
	        	ArrayList voices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
	        	if(voices.size() > 0)
	        	{
	        		hasVoices = true;
	        	}
	        }
	        
	        if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS && !hasVoices)
	        {
	        	showDialog(3);
	        }
	        else
	        {
	        	if(isVoiceRecognitionAvailable())
	        	{
		    		checkNonStockMessager();
		    		initServices();
	        	}
	        }
		}
		else if(requestCode == 1002)
		{
			checkTtsData();
		}
		else if(requestCode == 1003)
		{
	    	// Coming back from the recognizer download page runs the recognition check again. If a
	    	// recognizer is still missing, the dialog reappears.
	    	if(isVoiceRecognitionAvailable())
	    	{
	    		checkNonStockMessager();
	    		initServices();
	    	}
		}
    	else if(requestCode == 500)
    	{
	        // After settings close, car mode is switched off and on again when enabled, so it
	        // restarts after any changes. The bound service then reloads its preferences.
	        final boolean carModeEnabled = PreferenceManager.
	            getDefaultSharedPreferences(this).getBoolean("carmode_enabled", false);
	        if(carModeEnabled)
	        {
	        	JarvisService.setCarMode(this, false);
	        	JarvisService.setCarMode(this, true);
	        }
	        
	        if(service != null)
	        	service.loadPreferences();
    	}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.main);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		demoStarted = prefs.getBoolean("demo_started", false);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
			"JarvisActivity");
		
		// When the speech data is incomplete, the installer takes over. This activity finishes so
		// that returning from the installer does not land here.
		if(!hasSphinxData())
		{
			Intent installIntent = new Intent(this, InstallerActivity.class);
			this.startActivity(installIntent);
			this.finish();
		}
		else
		{
			this.checkTtsData();
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	// Ids 1, 2 and 3 map to the billing, recognizer and TTS dialogs; any other id returns
    	// null.
    	switch(id)
    	{
    	    case 1:
    		{
        		dialog = createBillingDialog(R.string.billing_not_supported_title, 
    				R.string.billing_not_supported_message);
        		break;
    		}  		
    	    case NO_VOICE_APP_DIALOG_ID:
        	{
        		dialog = createConfirmDialog(R.string.voice_unsupported_title, 
    				R.string.voice_unsupported_message, 
    				new Intent(Intent.ACTION_VIEW).setData(
    					Uri.parse("market://details?id=com.google.android.voicesearch")), 
    					1003);
        		break;
        	}
    	    case 3:
        	{
        		dialog = createConfirmDialog(R.string.tts_not_installed_title, 
        			R.string.tts_not_installed_message, 
        			new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), 
        			1002);
        		break;
        	}
    	}
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.log("JarvisActivity", "onDestroy()");
		
		if(adView != null) adView.destroy();
		if(soundPool != null) soundPool.release();
		
		// Unbinding comes last, after the ad and sound pool are released.
		unbindFromService();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("JarvisActivity", "onNewIntent()");
		if(intent != null && intent.getAction() != null)
    	{
    		// Handles an upgrade request sent to an activity that is already running, as
    		// onServiceReady does for a fresh launch.
    		if(intent.getAction().equals("com.elrovex.jarvis.PURCHASE_UPGRADE"))
    		{
    			purchaseUpgrade();
    		}
    	}
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
		case R.id.menu_upgrade:
	    	purchaseUpgrade();
			break;
		// Only one of the two car mode items is visible at a time, as set by onPrepareOptionsMenu.
		case R.id.menu_enable_carmode:
			JarvisService.setCarMode(this, true);
			break;
		case R.id.menu_disable_carmode:
			JarvisService.setCarMode(this, false);
			break;
        case R.id.menu_settings:
        	Intent settingsActivityIntent = new Intent(JarvisActivity.this, SettingsActivity.class);
    		// Request code 500 makes onActivityResult restart car mode and reload preferences when
    		// settings close.
    		this.startActivityForResult(settingsActivityIntent, 500);
            break;
	    }
	    // Every item, known or not, is reported as handled.
	    return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// We can't release mWakeLock if it hasn't been acquired.
		if(wakeLock.isHeld())	wakeLock.release();
		
		if(adView != null) adView.pause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final boolean carModeEnabled = PreferenceManager.
			getDefaultSharedPreferences(this).getBoolean("carmode_enabled", false);
		// Shows whichever car mode item would flip the saved setting, and hides the upgrade item
		// once the service reports a premium user.
		if(carModeEnabled)
		{
			menu.findItem(R.id.menu_enable_carmode).setVisible(false);
			menu.findItem(R.id.menu_disable_carmode).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.menu_enable_carmode).setVisible(true);
			menu.findItem(R.id.menu_disable_carmode).setVisible(false);
		}
		
		if(service != null && service.premiumUser)
		{
			menu.findItem(R.id.menu_upgrade).setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    protected void onResume()
    {   	
		super.onResume();
		
		// The lock is taken only when stay_awake is on and it is not already held, so onPause has
		// at most one hold to release.
		if(prefs.getBoolean("stay_awake", false) && !wakeLock.isHeld())
			wakeLock.acquire();

		if(adView != null) adView.resume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	// If we aren't connected to the service, don't screw with it
    	if(service == null)
    	{
    		Log.d("JarvisActivity", "mBoundService is null");
    		return true;
    	}
    	else if(service.serviceReady == false)
    	{
    		Log.d("JarvisActivity", "mBoundService is not ready");
    		return true;
    	}

    	float x = e.getX();
    	float y = e.getY();
   	 	// Distance of the touch from the view centre. The head is a circle whose radius is 20% of
   	 	// the view width, which is 144 px on a 720-px-wide view.
   	 	float centerX = getViewWidth() / 2;
   	 	float centerY = getViewHeight() / 2;
    	float dx = x - centerX;
   	 	float dy = y - centerY;
    	float length = (float) Math.sqrt(dx * dx + dy * dy);
    	
    	if(e.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		if(length <= ((int)(getViewWidth() * 0.2f)))
    		{
    			Logger.log("JARVIS", "pressed head down");
        		// A press inside the head schedules the long-press runnable for 1000 ms later.
        		handler.postDelayed(longPressRunnable, 1000);
    		}
    	}
    	else if(e.getAction() == MotionEvent.ACTION_MOVE)
    	{
    		// Dragging out of the head circle cancels a pending long press.
    		if(length >= ((int)(getViewWidth() * 0.2f)))
    		{
    			Logger.log("JARVIS", "long press cancelled");
    			handler.removeCallbacks(longPressRunnable);
    		}
    	}
    	else if(e.getAction() == MotionEvent.ACTION_UP)
    	{
    		// The pending runnable is always removed on release. A release right after a fired
    		// long press is swallowed, and a release inside the head counts as a tap.
    		handler.removeCallbacks(longPressRunnable);
    		if(longPressFired)
            {
            	longPressFired = false;
            }
            else if(length <= ((int)(getViewWidth() * 0.2f)))
    		{
                Logger.log("JARVIS", "pressed head up");
                handleHeadTap();
    		}
    	}
    	return true;
    }
}
