/*
 * Builds a temporary folder holding a black 320 by 180 PNG as the TV's screen image, a one-app
 * table and a media store over a folder, then runs a TvBox and a StoreServer against them, starts
 * MenuActivity and draws its decor view into a PNG under target. Both servers close when the try
 * block ends, after the picture is written.
 */
package com.lanvitia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvitia.itvhelper.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import mediastore.FolderMediaStore;
import storeserver.StoreServer;
import tvbox.TvBox;

/**
 * Starts the app as Android would, with the stand-ins of stubs/ running on 127.0.0.1 (the TV box,
 * the store server, a media store over a folder), and saves the screen to target/start.png.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		File work = Files.createTempDirectory("itvhelper").toFile();
		File media = new File(work, "media/Camera");
		media.mkdirs();
		File screen = new File(media, "screen.png");
		ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", screen);
		File apps = new File(work, "apps.txt");
		Files.write(apps.toPath(), "com.example.hello|Hello|1.0|false|\n".getBytes("UTF-8"));
		// Registers the media store under the authority "media", so the app's media queries read
		// the media folder.
		ContentProviderController.of(new FolderMediaStore(new File(work, "media"))).create("media");

		try (TvBox tv = new TvBox("Living Room TV", apps, screen);
				StoreServer store = new StoreServer(new File(work, "store")).start()) {
			tv.start();
			MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
			// The condition never holds, so this waits a full two seconds of real time while
			// idling the main looper, letting the app's network answers reach the screen before it
			// is drawn.
			TestHost.waitFor(() -> false, 2000);

			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File("target", "start.png");
			out.getParentFile().mkdirs();
			try (OutputStream stream = new FileOutputStream(out)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("screen saved to " + out.getAbsolutePath());
		}
	}
}
