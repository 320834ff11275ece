/*
 * Launches one screen through ScreenHost, polls until its list shows rows, prints the title, the
 * rows and the current track, and writes the decor view out as a 480x800 PNG.
 */
package com.elravia.super_musc_hazina80;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (README), not a test: runs the screen that the manifest's launcher entry
 * names (-Dscreen=Audio590149, Audio590156, Audio590163 or Audio590168) with Robolectric as the
 * host, waits until its playlist shows, prints what the screen shows and writes a screenshot to
 * target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// With no -Dscreen property, Audio590149 is run.
		String screen = System.getProperty("screen", "Audio590149");
		final ScreenHost host = new ScreenHost(screen);
		host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !host.rows().isEmpty();
			}
		});
		System.out.println("Screen: " + host.activity().getTitle());
		for (String row : host.rows()) {
			System.out.println("  " + row);
		}
		System.out.println("Now playing: " + host.text(R.id.track_title));
		View decor = host.activity().getWindow().getDecorView();
		// The same 480x800 size that rows() lays the decor out at, so the bitmap covers the whole
		// laid-out screen.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode lets this draw real pixels.
		decor.draw(new Canvas(bitmap));
		// FileOutputStream fails when the target directory doesn't exist.
		try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + screen + ".png");
	}
}
