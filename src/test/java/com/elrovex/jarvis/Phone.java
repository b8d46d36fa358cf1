package com.elrovex.jarvis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.MotionEvent;

import com.android.internal.telephony.ISms;
import com.android.providers.contacts.ContactsStandIn;
import com.android.vending.billing.BillingServiceStandIn;
import com.elrovex.jarvis.chat.ChatServerStandIn;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import edu.cmu.pocketsphinx.KeywordSpotter;

/**
 * The phone's part, and no more, when the app runs in Robolectric: a mounted card, the TTS data
 * check result, a speech recognition service, the radio's SMS service, the billing stand-in,
 * JarvisService created when the app binds or starts it, its TTS engine initialised,
 * started-service intents handed to it, the app's own activities started, background tasks waited
 * for, and what the person does (touches, speech) delivered. What the app says and sends out of
 * itself is collected in out.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	public final BillingServiceStandIn billing = new BillingServiceStandIn(app);
	public final ContactsStandIn contacts =
			Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	public final ServiceController<JarvisService> serviceController;
	public final JarvisService service;
	public JarvisActivity activity;
	public ActivityController<JarvisActivity> jarvis;
	/** The app's activities in the order they were started. */
	public final List<Activity> activities = new ArrayList<>();
	public int ttsCheckResult = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
	/** What Jarvis said ("say: ...") and each intent or text it sent out ("sent: ..."), in order. */
	public final List<String> out = new ArrayList<>();
	public final List<Intent> sent = new ArrayList<>();
	public PrintStream echo;

	private boolean serviceCreated = false;
	private boolean ttsReady = false;
	private int startId = 0;
	private int spokenSeen = 0;
	private Object lastSms;
	private final ExecutorService background = Executors.newCachedThreadPool();
	private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

	public Phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installRecognizer();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND")
						.setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), billing);
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// the radio's SMS service, which SmsManager asks before it divides a text into parts
		Binder radio = new Binder();
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) ->
						method.getName().equals("asBinder") ? radio : method.getReturnType().isPrimitive()
								&& method.getReturnType() != void.class
								? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null));
		ShadowPausedAsyncTask.overrideExecutor(r -> tasks.add(background.submit(r)));
		// the service exists as a class; Android creates it when the app binds or starts it
		serviceController = Robolectric.buildService(JarvisService.class);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, JarvisService.class), service.onBind(null));
	}

	public void installRecognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "com.google.android.voicesearch";
		recognizer.serviceInfo.name = "RecognitionService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
	}

	/** Starts the app as its launcher icon does. */
	public JarvisActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, JarvisActivity.class);
		startActivity(launcher);
		run();
		return activity;
	}

	/** Starts the app after its first run. */
	public JarvisActivity returning() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("demo_started", true)
				.commit();
		return launch();
	}

	/** Starts the app after its first run and taps the head: Jarvis is awake and listens. */
	public JarvisActivity awake() {
		returning();
		tap();
		return activity;
	}

	/** Android hands a broadcast to the app's manifest receivers that are enabled. */
	public void broadcast(Intent intent) {
		PackageManager pm = app.getPackageManager();
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			ComponentName name = new ComponentName(app, receiver.getClass());
			int setting = pm.getComponentEnabledSetting(name);
			try {
				if (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						|| setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && pm.getReceiverInfo(
								name, PackageManager.MATCH_DISABLED_COMPONENTS).enabled) {
					receiver.onReceive(app, intent);
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		run();
	}

	/** Starts the chat server stand-in on this machine and points Personality at it. */
	public ChatServerStandIn chatServer() throws IOException {
		ChatServerStandIn server = new ChatServerStandIn();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("personality_url", server.url()).commit();
		return server;
	}

	public KeywordSpotter spotter() {
		return ReflectionHelpers.getField(service, "recognizer");
	}

	public ListeningSpeechRecognizer recognizer() {
		return Shadow.extract(ReflectionHelpers.getField(service.speechRecognizer, "mDelegate"));
	}

	/** Runs everything due now until the app waits for the person. */
	public void run() {
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				startService(intent);
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				busy = true;
				startActivity(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (Future<?> task : tasks) {
				busy = true;
				try {
					task.get(30, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				tasks.remove(task);
			}
			if (serviceCreated && !ttsReady) {
				busy = true;
				ttsReady = true;
				tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
			}
			report();
			busy |= shadowOf(app).peekNextStartedService() != null
					|| shadowOf(app).peekNextStartedActivity() != null;
		}
	}

	public ShadowTextToSpeech tts() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	public void tap() {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		run();
	}

	public void longPress() {
		touch(MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		touch(MotionEvent.ACTION_UP);
		run();
	}

	/**
	 * What the person says reaches the keyword spotter or the speech recognizer, whichever listens;
	 * the recognizer stops listening once it has its results. Said while nothing listens, the words
	 * are lost: the start prints so, and a test fails.
	 */
	public void say(String text) {
		run();
		if (spotter().isListening()) {
			spotter().hear(text);
		} else if (recognizer().listening) {
			recognizer().listening = false;
			recognizer().triggerOnResults(results(text));
		} else {
			String lost = "nothing was listening: \"" + text + "\" is lost";
			if (echo == null) throw new AssertionError(lost);
			echo.println(lost);
		}
		run();
	}

	public static Bundle results(String... alternatives) {
		Bundle bundle = new Bundle();
		ArrayList<String> list = new ArrayList<>(List.of(alternatives));
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
		return bundle;
	}

	/** The lines Jarvis spoke since the phone started. */
	public List<String> spoken() {
		return ttsReady ? tts().getSpokenTextList() : List.of();
	}

	public String lastSaid() {
		List<String> spoken = spoken();
		return spoken.get(spoken.size() - 1);
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, activity.getViewWidth() / 2f,
				activity.getViewHeight() / 2f, 0);
		activity.dispatchTouchEvent(event);
	}

	private void startService(Intent intent) {
		if (intent.getComponent() == null
				|| !intent.getComponent().getClassName().equals(JarvisService.class.getName())) {
			return;
		}
		if (!serviceCreated) {
			serviceCreated = true;
			serviceController.create();
		}
		// intents without an action are the app's binds, not starts
		if (intent.getAction() != null) {
			serviceController.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void startActivity(Intent intent) {
		if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(intent.getAction())) {
			Intent data = new Intent().putStringArrayListExtra(
					TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<String>());
			shadowOf(activity).receiveResult(intent, ttsCheckResult, data);
			return;
		}
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			send(intent.getAction() + (intent.getData() == null ? "" : " " + intent.getDataString())
					+ (intent.getExtras() == null ? "" : " " + intent.getExtras()));
			sent.add(intent);
			return;
		}
		if (component.getClassName().equals(JarvisActivity.class.getName())) {
			if (activity != null && !activity.isFinishing()
					&& "com.elrovex.jarvis.PURCHASE_UPGRADE".equals(intent.getAction())) {
				jarvis.newIntent(intent);
				return;
			}
			jarvis = Robolectric.buildActivity(JarvisActivity.class, intent);
			activity = jarvis.get();
			activities.add(activity);
			jarvis.setup();
		} else {
			try {
				Class<? extends Activity> type =
						Class.forName(component.getClassName()).asSubclass(Activity.class);
				activities.add(Robolectric.buildActivity(type, intent).setup().get());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void report() {
		List<String> spoken = spoken();
		while (spokenSeen < spoken.size()) {
			String line = "say: " + spoken.get(spokenSeen++);
			out.add(line);
			if (echo != null) echo.println(line);
		}
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		if (sms != null && sms != lastSms) {
			lastSms = sms;
			send("text to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
		}
	}

	private void send(String what) {
		String line = "sent: " + what;
		out.add(line);
		if (echo != null) echo.println(line);
	}
}
