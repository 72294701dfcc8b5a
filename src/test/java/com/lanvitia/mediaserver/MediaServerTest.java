/*
 * Fills a temporary folder with two PNGs under Camera, one under Download, a 3000-byte mp3 and a
 * 5000-byte mp4. It serves them through FolderMediaStore as the "media" provider, the authority
 * Android's MediaStore URIs use, so the app reads these files as the phone's media. One test walks
 * the menu's image, music and video screens. The others bind MediaServerServiceImpl, then check
 * its HTTP server byte for byte, browse its DLNA MediaServer from a second UPnP stack on loopback,
 * and check that its lists follow store changes. Each test gets a fresh folder.
 */
package com.lanvitia.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.itvhelper.MenuActivity;
import com.lanvitia.itvhelper.R;
import com.lanvitia.itvhelper.ShareLinkActivity;
import com.lanvitia.media.MediaItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mediastore.FolderMediaStore;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowLooper;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.support.model.item.Item;

/** The phone's media: its lists, the HTTP media server and the DLNA MediaServer over a folder of files. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private MediaServerServiceImpl.LocalBinder binder;

	@Before
	public void setUp() throws Exception {
		image("Camera/a.png");
		image("Camera/b.png");
		image("Download/c.png");
		Files.write(file("Music/song.mp3").toPath(), new byte[3000]);
		Files.write(file("Movies/clip.mp4").toPath(), new byte[5000]);
		ContentProviderController.of(new FolderMediaStore(tmp.getRoot())).create("media");
	}

	private File file(String path) {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	private void image(String path) throws Exception {
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file(path));
	}

	private void bind() {
		context.bindService(new Intent(context, MediaServerServiceImpl.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// binder stays null until the service connects; bind waits up to 5000 for it
				// before any binder method is used.
				binder = (MediaServerServiceImpl.LocalBinder) service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		assertTrue(TestHost.waitFor(() -> binder != null, 5000));
	}

	/** Runs the main looper, its clock going on, until the condition holds. */
	private static boolean await(BooleanSupplier condition) {
		return TestHost.waitFor(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 10000);
	}

	private static View row(ListView list, int position) {
		// The row is built from the adapter with no view to reuse, so it shows the adapter's
		// current data even before the list lays out its children.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private ListView open(MenuActivity activity, int index) {
		TestHost.choose(activity, index);
		// Idling runs the work the chosen screen posts on opening, before FileList is looked up.
		ShadowLooper.idleMainLooper();
		return activity.findViewById(R.id.FileList);
	}

	@Test
	public void screensListTheMediaOfTheStore() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity activity = controller.get();
		// Entry 9 first shows one row per image folder, Camera then Download; Camera's size column
		// ends with its image count, 2.
		ListView list = open(activity, 9);
		assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("Camera", text(row(list, 0), R.id.FileName));
		assertTrue(text(row(list, 0), R.id.FileSize).endsWith(":2"));
		// The tap switches the list to Camera's images at once, so the count needs no wait; only
		// the thumbnail arrives later as a BitmapDrawable.
		TestHost.tap(list.getChildAt(0));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a", text(row(list, 0), R.id.FileName));
		assertTrue(await(() -> ((ImageView) row(list, 0).findViewById(R.id.FileIcon))
				.getDrawable() instanceof BitmapDrawable));
		// Tapping b starts ShareLinkActivity with type image/png and a stream URI that the
		// activity's binder resolves back to the item titled b.
		TestHost.tap(list.getChildAt(1));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareLinkActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("image/png", share.getType());
		Uri b = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("b", activity.mediaServerBinder.getObject(b.toString()).getTitle());
		// Back returns to the folder list, and pausing and resuming the activity keeps it there.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Download", text(row(list, 1), R.id.FileName));
		controller.pause().resume();
		assertTrue(text(row(list, 0), R.id.FileSize).endsWith(":2"));

		// Entries 10 and 11 list music and videos; the mp3's size column is
		// AppUtils.formatFileSize of its 3000 bytes.
		ListView music = open(activity, 10);
		assertTrue(await(() -> music.getAdapter() != null && music.getAdapter().getCount() == 1));
		assertEquals(AppUtils.formatFileSize(3000), text(row(music, 0), R.id.FileSize));
		ListView videos = open(activity, 11);
		assertTrue(await(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1));
		assertEquals("clip", text(row(videos, 0), R.id.FileName));
		TestHost.tap(videos.getChildAt(0));
		assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void httpServerServesEachItemAtItsUri() throws Exception {
		// The extra image has a space in its name and several folder levels, and its served URL
		// must still lead to the file.
		image("Android/media/com.chatapp/Chat Images/IMG-0001.png");
		bind();
		List<Item> items = new ArrayList<Item>(binder.getMusicItems());
		items.addAll(binder.getImageItems());
		for (Item item : items) {
			MediaItem media = (MediaItem) item;
			String url = binder.getUri(media.getUri().toString());
			assertEquals("http://127.0.0.1:", url.substring(0, 17));
			try (InputStream in = new URL(url).openStream()) {
				assertTrue(Arrays.equals(Files.readAllBytes(new File(media.getPath()).toPath()), in.readAllBytes()));
			}
			// The URL holds the item id before a dot, so replacing "/<id>." with "/99." asks for
			// an id that must answer 404.
			HttpURLConnection missing = (HttpURLConnection) new URL(url.replace("/" + item.getId() + ".", "/99.")).openConnection();
			assertEquals(404, missing.getResponseCode());
		}
	}

	private static DIDLContent browse(UpnpService upnp, Service<?, ?> service, String id, BrowseFlag flag, long first)
			throws Exception {
		// The future turns the asynchronous Browse callbacks into a blocking result. A failure
		// completes it with an AssertionError, which get rethrows wrapped in an
		// ExecutionException, and no reply fails after 10 seconds; first is the index of the first
		// entry returned.
		CompletableFuture<DIDLContent> result = new CompletableFuture<DIDLContent>();
		// RequestedCount 0 asks for all entries.
		upnp.getControlPoint().execute(new Browse(service, id, flag, "*", first, 0L) {
			public void received(ActionInvocation<?> invocation, DIDLContent didl) {
				result.complete(didl);
			}

			public void updateStatus(Status status) {
			}

			public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
				result.completeExceptionally(new AssertionError(message));
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void controlPointBrowsesTheMediaServer() throws Exception {
		bind();
		UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(InetAddress.getByName("127.0.0.1")));
		try {
			upnp.getControlPoint().search(1);
			UDN udn = null;
			for (android.app.Service service : ((TestHost) context).services()) {
				// The UDN comes from the running MediaServerServiceImpl among TestHost's services,
				// so the lookup below finds this app's device only.
				udn = service instanceof MediaServerServiceImpl ? ((MediaServerServiceImpl) service).upnpConnection.mediaServerDevice.getUdn() : udn;
			}
			UDN ours = udn;
			// Discovery is asynchronous, so the looper runs until the registry holds the root
			// device with that UDN.
			assertTrue(await(() -> upnp.getRegistry().getDevice(ours, true) != null));
			Device<?, ?, ?> device = upnp.getRegistry().getDevice(ours, true);
			assertEquals("MediaServer", device.getType().getType());
			Service<?, ?> directory = device.findService(new UDAServiceId("ContentDirectory"));
			List<Container> root = browse(upnp, directory, "0", BrowseFlag.DIRECT_CHILDREN, 0).getContainers();
			// The root lists Music, Videos and Pictures in that order, and Pictures counts the
			// three PNGs.
			assertEquals("Music Videos Pictures", root.get(0).getTitle() + " " + root.get(1).getTitle() + " "
					+ root.get(2).getTitle());
			assertEquals(Integer.valueOf(3), root.get(2).getChildCount());
			List<org.jupnp.support.model.item.Item> pictures = browse(upnp, directory, root.get(2).getId(),
					BrowseFlag.DIRECT_CHILDREN, 0).getItems();
			assertEquals(3, pictures.size());
			for (org.jupnp.support.model.item.Item picture : pictures) {
				MediaItem item = (MediaItem) binder.getObject(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + picture.getId());
				// Each DIDL item id, appended to the images content URI, names a binder item; its
				// first resource is the HTTP URL getUri gives.
				assertEquals(binder.getUri(item.getUri().toString()), picture.getFirstResource().getValue());
				assertEquals("image/png", picture.getFirstResource().getProtocolInfo().getContentFormat());
			}
			// Starting at index 1 returns b first, so the pictures come as a, b, c.
			assertEquals("b", browse(upnp, directory, root.get(2).getId(), BrowseFlag.DIRECT_CHILDREN, 1)
					.getItems().get(0).getTitle());
			DIDLContent song = browse(upnp, directory, root.get(0).getId(), BrowseFlag.DIRECT_CHILDREN, 0);
			// METADATA on an item id returns that item itself, titled song after Music/song.mp3.
			assertEquals("song", browse(upnp, directory, song.getItems().get(0).getId(), BrowseFlag.METADATA, 0)
					.getItems().get(0).getTitle());
		} finally {
			upnp.shutdown();
		}
	}

	@Test
	public void listsFollowTheStore() throws Exception {
		bind();
		Files.write(file("Music/more.mp3").toPath(), new byte[10]);
		image("Camera/d.png");
		// Only the audio URI is notified, so music grows to 2 by itself while images stay at a, b
		// and c even though d.png exists.
		context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		assertTrue(await(() -> binder.getMusicItems().size() == 2));
		assertEquals(3, binder.getImageItems().size());
		binder.refreshMusic();
		// Refreshing music and videos leaves images at 3; only refreshImages picks up d.png,
		// giving 4.
		binder.refreshVideos();
		assertEquals(3, binder.getImageItems().size());
		binder.refreshImages();
		assertEquals(4, binder.getImageItems().size());
	}
}
