package com.elrovex.jarvis;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elrovex.jarvis.command.Command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Long-running service built around a state machine (0 inactive, 1 keyword spotting, 2 awake, 3
 * command) and a sorted queue of commands. Intents that arrive before text-to-speech is
 * initialised are held until onReady.
 */
public class JarvisService extends Service implements TextToSpeech.OnInitListener {

	static {
		// Loaded once when the class is first loaded, before any instance exists.
		System.loadLibrary("pocketsphinx_jni");
	}

	static final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * The order here must match commandPatterns in initPatterns. matchCommandName returns
	 * commandNames[i] for pattern i, so reordering only one of them maps speech to the wrong
	 * command.
	 */
	private static final String[] commandNames = { "Introduction", "Time",
			"SendText", "ToggleCarMode", "CallOut", "Personality",
			"CommandList" };
	/**
	 * Static fields assigned in onCreate; they stay null until a service instance has been
	 * created.
	 */
	public static AudioManager audioManager;
	public static PowerManager powerManager;
	JarvisActivity activity;

	// whether this user has upgraded or not
	public boolean premiumUser = false;

	// state of the app: 0 inactive, 1 keyword spotting, 2 awake, 3 command;
	// must be set using setState()
	public volatile int state = 0;
	/**
	 * Set true by setSpokenText and clearSpokenText, cleared by takeSpokenText.
	 */
	public volatile boolean resultReady = false;

	// current command and queue of other commands are stored separately
	public Command currentCommand;
	/**
	 * Holds Command objects and is re-sorted after every add, so index 0 is always the command to
	 * run next.
	 */
	public ArrayList commandQueue;

	public TelephonyManager telephonyManager;
	public SharedPreferences preferences;

	// Sound effect object
	SoundPool soundPool;
	// Sound ID variables
	int soundId;

	// Billing stuff
	com.android.vending.billing.IInAppBillingService billingHelper;

	Handler handler;
	private NotificationManager notificationManager;
	private PowerManager.WakeLock wakeLock;
	private edu.cmu.pocketsphinx.KeywordSpotter recognizer;
	private Intent recognizerIntent;
	private TextToSpeech tts;
	// private version of spoken text
	private volatile String spokenText;

	// intent set when service is set to start
	private Intent pendingIntent;
	// phrases we listen for in keyword detection mode
	private final ArrayList pendingPhrases = new ArrayList<String>();
	// true if the phrases were changed since they were last read
	public volatile boolean phrasesUpdated = false;

	// compiled regex patterns for commands, order is same as commandNames
	private Pattern[] commandPatterns;
	Pattern cancelPattern;
	// Relevant text strings
	private String wakeupResponse;

	// runtime flag, true after service has been set up and initial run has occurred
	public volatile boolean serviceReady = false;
	// true if the service should go back to keyword spotting when the command queue is empty
	public boolean listenAfterFinish = false;

	// handle to Android speech recognizer
	SpeechRecognizer speechRecognizer;

	float speechRate;

	private boolean startPending = false;
	private boolean audioFocusHeld = false;
	// used to tell TTS to start listening when done talking
	private HashMap ttsParams = new HashMap();

	private final IBinder binder = new JarvisBinder(this);
	volatile boolean suppressTts = false;

	// stops listening if recognition takes a while without returning anything
	protected CountDownTimer silenceTimer = new StopListeningTimer(this, 5000,
			5000);
	// Speech recognition handler
	private final RecognitionListener recognitionListener = new SpeechRecognitionListener(
			this);
	// phone state listener
	private PhoneStateListener phoneStateListener = new PhoneStateCallListener(
			this);
	private boolean billingBound = false;
	ServiceConnection billingConnection = new BillingServiceConnection(this);

	/**
	 * Turning car mode off disables both receivers whatever the preferences say. Turning it on
	 * enables each one only if its preference (default true) allows it.
	 */
	public static void setCarMode(Context context, boolean carMode) {
		// enable text/call receivers in automobile mode
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean receiveTexts = preferences.getBoolean("receive_texts", true);
		boolean receiveCalls = preferences.getBoolean("receive_calls", true);

		int smsEnabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		int callEnabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		if (carMode) {
			smsEnabled = (receiveTexts ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			callEnabled = (receiveCalls ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		}

		ComponentName sms = new ComponentName(context, SMSReceiver.class);
		ComponentName call = new ComponentName(context, CallReceiver.class);

		// DONT_KILL_APP keeps the process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(sms, smsEnabled,
				PackageManager.DONT_KILL_APP);
		context.getPackageManager().setComponentEnabledSetting(call,
				callEnabled, PackageManager.DONT_KILL_APP);

		// store the car mode setting in preferences
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("carmode_enabled", carMode);
		// commit() writes synchronously, so the stored flag is in place before the notification is
		// shown.
		editor.commit();

		showCarModeNotification(context, carMode);
	}

	// handles interprocess communication coming from other intents
	private void handleIntent(Intent intent) {
		// A null intent still falls through to the cleanup and scheduling below. A sticky restart
		// can deliver one.
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals("com.elrovex.jarvis.NEW_COMMAND")) {
				// instantiate the command from its name
				Bundle bundle = intent.getExtras();
				// A name that yields no command is dropped without touching the queue.
				Command command = Command.getCommandFromName(this,
						bundle.getString("commandName"), bundle);
				if (command != null) {
					commandQueue.add(command);
					// Sorting after each add keeps the queue in Command's natural order, which the
					// scheduling below relies on.
					Collections.sort(commandQueue);
				}
			} else if (action.equals("com.elrovex.jarvis.COMMAND_FINISHED")) {

			}
		}
		// removes finished commands from queue
		Iterator iterator = commandQueue.iterator();
		while (iterator.hasNext()) {
			Command command = (Command) iterator.next();
			if (command.finished) {
				iterator.remove();
			}
		}

		// drop the current command if it is finished
		if (currentCommand != null) {
			if (currentCommand.finished) {
				currentCommand = null;
			}
		}

		// processes commands in the command queue
		// assumes command queue is sorted
		if (commandQueue.size() <= 0) {
			if (listenAfterFinish) {
				setState(1);
			} else {
				setState(0);
				stopSelf();
			}
		} else {
			switch (state) {
			case 0: // inactive
			case 1: // keyword spotting
			case 2: // awake
				// setState runs cancelAll, so it must come before start(); otherwise it would wipe
				// the speech and phrases the new command sets up.
				setState(3);
				currentCommand = (Command) commandQueue.get(0);
				currentCommand.start();
				break;
			case 3: // command
				// In command state only a change of head causes a switch. The old command is
				// paused rather than dropped, so it resumes when it is back at index 0.
				if (currentCommand != commandQueue.get(0)) {
					// cancel all activity and transition to new/paused command
					cancelAll();
					if (currentCommand != null) {
						currentCommand.pause();
					}
					currentCommand = (Command) commandQueue.get(0);
					if (currentCommand.paused) {
						currentCommand.resume();
					} else {
						currentCommand.start();
					}
				}
				break;
			}
		}
	}

	// handles recognition results of input speech
	void handleRecognition(Bundle bundle) {
		// Alternatives are checked in the recognizer's order. The first command match or cancel
		// match ends the search. An empty list ends in CommandNotFound.
		ArrayList<String> matches = bundle
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		for (String match : matches) {
			String commandName;
			if ((commandName = matchCommandName(match)) != null) {
				// non-premium users only get the free commands
				if (!premiumUser && !commandName.equals("ToggleCarMode")
						&& !commandName.equals("CommandList")
						&& !commandName.equals("Time")
						&& !commandName.equals("Introduction")) {
					commandName = "NotPremiumUser";
				}

				Bundle sendBundle = new Bundle();
				sendBundle.putString("commandName", commandName);
				sendBundle.putString("speechResult", match);
				sendBundle.putStringArrayList("speechResultMatches", matches);
				// Sent back through startService, so spoken commands go through onStartCommand and
				// handleIntent like any other command.
				Intent intent = new Intent(this, JarvisService.class);
				intent.setAction("com.elrovex.jarvis.NEW_COMMAND");
				intent.putExtras(sendBundle);
				startService(intent);
				return;
			} else if (cancelPattern.matcher(match).matches()) {
				String message = getString(R.string.command_canceled);
				speakFinal(message);
				return;
			}
		}
		Bundle sendBundle = new Bundle();
		sendBundle.putString("commandName", "CommandNotFound");
		Intent intent = new Intent(this, JarvisService.class);
		intent.setAction("com.elrovex.jarvis.NEW_COMMAND");
		intent.putExtras(sendBundle);
		startService(intent);
	}

	// grabs or releases audio focus and mutes notification sounds meanwhile
	private void setAudioFocus(boolean gain) {
		// Gaining only acts once per hold because of audioFocusHeld. Releasing always runs. The
		// focus result is only logged, and notifications are muted whether or not focus was
		// granted.
		if (gain) {
			if (!audioFocusHeld) {
				audioFocusHeld = true;
				// grab audio focus
				int result = audioManager
						.requestAudioFocus(
								null,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.v("AudioManager", "GAIN Request Granted");
				} else {
					Log.v("AudioManager", "GAIN Request Failed");
				}
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
			}
		} else {
			audioFocusHeld = false;
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			int result = audioManager.abandonAudioFocus(null);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.v("AudioManager", "LOSS Request Granted");
			} else {
				Log.v("AudioManager", "LOSS Request Failed");
			}
		}
	}

	/**
	 * Ongoing and no-clear. Tag null with id 1 is the pair that cancel() must use to remove it.
	 */
	public static void showCarModeNotification(Context context, boolean enabled) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (enabled) {
			// Set the icon, scrolling text and timestamp
			String title = context
					.getString(R.string.notif_carmode_title);
			String message = context
					.getString(R.string.notif_carmode_message);
			Notification notification = new Notification(
					R.drawable.ic_notif, message, System.currentTimeMillis());
			// declare ongoing event to prevent easy dismisses
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Set the info for the views that show in the notification panel
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, JarvisActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title, message,
					contentIntent);
			// Send the notification. The same id is used later to cancel it.
			notificationManager.notify(null, 1, notification);
		} else {
			notificationManager.cancel(null, 1);
		}
	}

	private void setWakeLockHeld(boolean held) {
		// Acquire and release only run on a real change. The wake lock is reference-counted by
		// default, so unbalanced calls would either keep it held or throw on release.
		if (wakeLock.isHeld() != held) {
			if (held) {
				wakeLock.acquire();
			} else {
				wakeLock.release();
			}
		}
	}

	// returns the desired matching command name of raw
	// raw is from speech recognition
	// returns null if pattern is not in list
	private String matchCommandName(String raw) {
		// The first pattern that matches wins, so order matters where patterns overlap. matches()
		// requires the whole phrase to fit, ignoring case.
		for (int i = 0; i < commandPatterns.length; i++) {
			if (commandPatterns[i].matcher(raw).matches()) {
				return commandNames[i];
			}
		}
		return null;
	}

	private void logError(String msg) {
		Log.e("TTS", msg);
	}

	/**
	 * Patterns come from string resources. An invalid expression there throws during onCreate.
	 */
	private void initPatterns() {
		int patternFlags = Pattern.CASE_INSENSITIVE;
		commandPatterns = new Pattern[] {
				Pattern.compile(getString(R.string.intro_regex),
						patternFlags),
				Pattern.compile(getString(R.string.time_regex),
						patternFlags),
				Pattern.compile(getString(R.string.sendtext_regex),
						patternFlags),
				Pattern.compile(getString(R.string.tcm_regex),
						patternFlags),
				Pattern.compile(getString(R.string.callout_regex),
						patternFlags),
				Pattern.compile(
						getString(R.string.personality_regex),
						patternFlags),
				Pattern.compile(
						getString(R.string.commandlist_regex),
						patternFlags) };
		cancelPattern = Pattern.compile(getString(R.string.cancel_command_regex), patternFlags);
	}

	private void initRecognizerIntent() {
		// Initialize recognizer intent
		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				getPackageName());
		// Asks for up to 5 alternatives; handleRecognition scans them all.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

	}

	private void startForegroundNotification() {
		CharSequence text = getText(R.string.jarvis_service_started);

		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.eyes, text,
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects the
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, JarvisActivity.class), 0);

		notification.setLatestEventInfo(this,
				getText(R.string.jarvis_service_label), text, contentIntent);

		startForeground(2, notification);
	}

	/**
	 * Called from onInit only after text-to-speech setup succeeds. Only the last intent received
	 * before this point is kept, because onStartCommand overwrites pendingIntent.
	 */
	private void onReady() {
		serviceReady = true;
		// let any attached activity know the service is ready
		if (activity != null) {
			activity.onServiceReady();
		}

		// handle the intent that arrived before the service was ready
		if (startPending) handleIntent(pendingIntent);
	}

	final void checkPremiumStatus() {
		new PremiumCheckTask(this).execute();
	}

	private void initSoundPool() {
		// initialize pool of sound effects with 20 available streams
		soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		// load external sound effect
		try {
			AssetManager mgr = getAssets();
			AssetFileDescriptor beep = mgr.openFd("sound/dbl_beep.ogg");
			soundId = soundPool.load(beep, 1);
			beep.close();
		} catch (IOException e) {
			Logger.log("Couldn't load sound effect from asset", e.getMessage());
		}
	}

	/**
	 * Network TTS is only set on API 16 and later. Otherwise the key is removed, so switching the
	 * preference off takes effect on the next load.
	 */
	public void loadPreferences() {
		// loads some relevant preferences that are used often
		wakeupResponse = preferences.getString("wakeup_response",
				getString(R.string.wakeup_response_def));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& preferences.getBoolean("network_tts", false)) {
			ttsParams.put("networkTts", "true");
		} else {
			ttsParams.remove("networkTts");
		}
	}

	/**
	 * Teardown of the old state always happens first: cancel activity, release the wake lock,
	 * release audio focus. State 0 gets nothing else. The attached view is refreshed last.
	 */
	public void setState(int newState) {
		// clean up data from old state
		cancelAll();
		setWakeLockHeld(false);
		setAudioFocus(false);

		state = newState;

		// continue to make state-specific changes
		switch (state) {
		case 1: // keyword spotting
			// Phrases are set after cancelAll in this method cleared them, so the spotter sees
			// only the wakeup phrase.
			startKeywordSpotting();
			setPhrases(getString(R.string.wakeup_command));
			break;
		case 2: // awake
			// tell user that we're online and ready to go
			speakAndListen(wakeupResponse, true);
			setPhrases(getString(R.string.time_phrase),
					getString(R.string.sendtext_phrase),
					getString(R.string.personality_phrase),
					getString(R.string.commandlist_phrase));
			break;
		case 3: // command
			// should be ready to process input data
			setAudioFocus(true);
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on while a command runs.
			setWakeLockHeld(true);
			break;
		}
		if (activity != null) {
			activity.updateForState();
		}
	}

	public void setActivity(JarvisActivity activity) {
		this.activity = activity;
	}

	public void setSpokenText(String spokenText) {
		this.spokenText = spokenText;
		resultReady = true;
	}

	public void speakThenSilence(String message, long silenceDuration) {
		// ttsParams is shared, so each utterance id applies to whatever is queued after this put.
		// Both the speech and the silence here get an empty id.
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
		tts.speak(message, TextToSpeech.QUEUE_ADD, ttsParams);
		tts.playSilence(silenceDuration, TextToSpeech.QUEUE_ADD, ttsParams);
	}

	// speak a message with the given utterance id
	public void speakWithId(String message, String id) {
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		tts.speak(message, TextToSpeech.QUEUE_ADD, ttsParams);
	}

	public void speakWithIdThenSilence(String message, String id,
			long silenceDuration) {
		// The speech gets an empty id and only the trailing silence carries id, so completion for
		// id fires after the pause, not after the words.
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
		tts.speak(message, TextToSpeech.QUEUE_ADD, ttsParams);
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		tts.playSilence(silenceDuration, TextToSpeech.QUEUE_ADD, ttsParams);
	}

	// speak message
	public void speakAndListen(String message, boolean listenWhenDone) {
		// pass special string if listening is wanted
		String id = "";
		if (listenWhenDone) id = "startlisten";
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		tts.speak(message, TextToSpeech.QUEUE_ADD, ttsParams);
	}

	// set phrases with string resource ids
	public synchronized void setPhraseIds(int... ids) {
		synchronized (pendingPhrases) {
			pendingPhrases.clear();
			for (int id : ids) {
				pendingPhrases.add(getString(id));
			}
		}
		// The flag is raised after the list is fully replaced, so a reader that polls it sees the
		// complete list.
		phrasesUpdated = true;
	}

	// set phrases with strings
	public synchronized void setPhrases(String... strings) {
		synchronized (pendingPhrases) {
			pendingPhrases.clear();
			for (String s : strings) {
				pendingPhrases.add(s);
			}
		}
		phrasesUpdated = true;
	}

	public void clearActivity() {
		activity = null;
	}

	// speak final word, then say nothing when done
	public void speakFinal(String message) {
		// The "finish" id marks the last utterance of a command.
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "finish");
		tts.speak(message, TextToSpeech.QUEUE_ADD, ttsParams);
	}

	// cancels all activity, such as TTS, voice recognition, etc
	public void cancelAll() {
		recognizer.stop();
		silenceTimer.cancel();
		speechRecognizer.cancel();
		// this is to prevent the next utterance ID from being processed
		// ie a startlistening message
		if (tts.isSpeaking()) {
			// Set only while speaking, so exactly the one completion callback of the stopped
			// utterance is swallowed by onUtteranceDone.
			suppressTts = true;
			tts.stop();
		}
		// wipes any pending phrases/spoken text
		clearPhrases();
		clearSpokenText();
	}

	/**
	 * May be called off the main thread. Posting to handler, created in onCreate, runs the
	 * follow-up on the main thread.
	 */
	public void onUtteranceDone(final String utteranceId) {
		// is set to true after tts is stopped without running anything
		if (suppressTts) {
			suppressTts = false;
			return;
		}
		Logger.log("JarvisService", "onUtteranceCompleted: " + utteranceId);
		handler.post(new CommandRunnable(this, utteranceId));
	}

	public void clearSpokenText() {
		// empty text
		spokenText = "";
		resultReady = true;
	}

	public String takeSpokenText() {
		resultReady = false;
		return spokenText;
	}

	public synchronized void clearPhrases() {
		synchronized (pendingPhrases) {
			pendingPhrases.clear();
		}
		// not checking for changes to stringlist since it's usually a new list
		phrasesUpdated = true;
	}

	/**
	 * Returns a copy and clears phrasesUpdated, so each update is picked up once.
	 */
	public synchronized ArrayList getPhrases() {
		ArrayList ret = new ArrayList();
		synchronized (pendingPhrases) {
			for (String p : (ArrayList<String>) pendingPhrases) {
				ret.add(p);
			}
		}
		phrasesUpdated = false;
		return ret;
	}

	// asynchronously start listening for input speech
	public void startListening() {
		speechRecognizer.startListening(recognizerIntent);
	}

	// listen for in-phrase keywords in keyword spotter
	public void startKeywordSpotting() {
		recognizer.start();
	}

	public float getSpeechRate() {
		return speechRate;
	}

	void bindBilling() {
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
		// Set regardless of the bindService result; unbindBilling only unbinds while this flag is
		// set.
		billingBound = true;
	}

	void unbindBilling() {
		if (billingBound) {
			if (billingConnection != null) {
				unbindService(billingConnection);
			}
			billingBound = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// Binds In-app billing service to this service
		bindBilling();

		// initialize various interfaces and settings
		commandQueue = new ArrayList();
		// Patterns and preferences must be loaded before any intent can be handled.
		initPatterns();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		loadPreferences();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "JarvisService");

		// set up telephony services
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		startForegroundNotification();
		handler = new Handler();

		// Initialize pocketsphinx and launch the main recognizer
		recognizer = new edu.cmu.pocketsphinx.KeywordSpotter(this, recognitionListener);
		// Initialize speech recognizer
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		speechRecognizer.setRecognitionListener(recognitionListener);
		initRecognizerIntent();

		// Initialize text to speech
		tts = new TextToSpeech(this, this);
		initSoundPool();
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		setWakeLockHeld(false);
		setAudioFocus(false);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		soundPool.release();
		speechRecognizer.destroy();
		recognizer.shutdown();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// release in-app billing resources
		unbindBilling();

		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
		// On any failure onReady is never called. serviceReady then stays false, and every start
		// intent is only stored as pending.
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();

			// US English is spoken with the UK locale
			if (locale.equals(Locale.US)) {
				locale = Locale.UK;
			}
			int result = tts.setLanguage(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {

				logError(Locale.getDefault().getDisplayCountry()
						+ " language is not supported");
			} else {
				tts.setSpeechRate(1.2f);
				ttsParams
						.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
								String.valueOf(AudioManager.STREAM_MUSIC));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& preferences.getBoolean("network_tts", false)) {
					ttsParams.put("networkTts", "true");
				}
				tts.stop();
				// UtteranceProgressListener exists from API 15; older releases use the completed
				// listener.
				if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					tts.setOnUtteranceProgressListener(new UtteranceProgressCallback(this));
				} else {
					tts.setOnUtteranceCompletedListener(new UtteranceCompletedListener(this));
				}
				// continue other app initialization
				onReady();
			}
		} else {
			logError("Initialization Failed!");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (serviceReady) {
			handleIntent(intent);
		} else {
			pendingIntent = intent;
			startPending = true;
		}
		// START_STICKY restarts the service after it is killed; handleIntent accepts the null
		// intent that comes with such a restart.
		return START_STICKY;
	}

}
