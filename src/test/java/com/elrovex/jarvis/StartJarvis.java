package com.elrovex.jarvis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher icon does and plays the person's actions from -Dinput, separated
 * by ";": tap (the head), long (press and hold the head), say:TEXT, menu:ITEM (upgrade,
 * enable_carmode, disable_carmode, settings). Prints what Jarvis says and
 * sends, and saves the screen to target/jarvis-screen.png. -Dcontacts="Name:number,number;Name:number"
 * fills the address book.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJarvis {

	@Test
	public void start() throws IOException {
		Phone phone = new Phone();
		// the app's own logging goes to a file; the terminal shows what Jarvis says and sends
		phone.echo = System.out;
		PrintStream log = new PrintStream(new FileOutputStream("target/jarvis-log.txt"), true);
		System.setOut(log);
		System.setErr(log);
		for (String contact : System.getProperty("contacts", "").split(";")) {
			String[] nameAndNumbers = contact.split(":");
			if (nameAndNumbers.length == 2) {
				phone.contacts.add(nameAndNumbers[0].trim(), nameAndNumbers[1].trim().split("\\s*,\\s*"));
			}
		}
		phone.chatServer();
		phone.launch();
		for (String action : System.getProperty("input", "").split(";")) {
			action = action.trim();
			if (action.isEmpty()) continue;
			phone.echo.println("> " + action);
			if (action.equals("tap")) {
				phone.tap();
			} else if (action.equals("long")) {
				phone.longPress();
			} else if (action.startsWith("menu:")) {
				shadowOf(phone.activity).clickMenuItem(phone.app.getResources().getIdentifier(
						"menu_" + action.substring(5).trim(), "id", phone.app.getPackageName()));
				phone.run();
			} else if (action.startsWith("say:")) {
				phone.say(action.substring(4).trim());
			} else {
				throw new IllegalArgumentException("unknown action: " + action);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity top = phone.activities.get(phone.activities.size() - 1);
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/jarvis-screen.png");
		try (OutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		phone.echo.println("screen: " + file.getAbsolutePath());
	}
}
