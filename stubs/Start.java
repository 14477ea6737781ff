// The start: stands in for the device that hosts the app. Under Robolectric it registers the media
// store stand-in, seeded from an albums file (-Dalbums, default stubs/albums.txt: lines of
// album|artist|art file), brings up the album art web stand-in and launches AlbumList; given an
// image file (-Dimage), it shares that image to AlbumSelector first, which opens AlbumList in set
// mode. It prints the screen's title and rows and saves a picture of it (-Dpicture, default
// target/screen.png).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisabex.android.albumartgrabber.AlbumList;
import com.prisabex.android.albumartgrabber.AlbumSelector;
import com.prisabex.android.albumartgrabber.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The app's background tasks run in turn with the host's looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("albums", "stubs/albums.txt")))) {
			String[] album = line.split("\\|", -1);
			media.add(album[0], album[1], album[2].isEmpty() ? null : new File(album[2]).getAbsolutePath());
		}
		ArtServer server = new ArtServer("stubs/catalogue.txt");
		try {
			Intent intent = null;
			if (System.getProperty("image") != null) {
				Uri image = Uri.fromFile(new File(System.getProperty("image")).getAbsoluteFile());
				// Only create() runs on the selector here; on a device it would also be started
				// and resumed.
				Robolectric.buildActivity(AlbumSelector.class, new Intent(Intent.ACTION_SEND)
						.setType("image/*").putExtra(Intent.EXTRA_STREAM, image)).create();
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			AlbumList activity = Robolectric.buildActivity(AlbumList.class, intent).setup().get();
			// A device keeps its looper running. Here, only tasks due within one simulated second
			// run before the screen is read and drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

			System.out.println("Title: " + activity.getTitle());
			ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				boolean placeholder = ((ImageView) row.findViewById(R.id.album_art)).getDrawable() instanceof BitmapDrawable;
				System.out.println("  " + ((TextView) row.findViewById(R.id.album_name)).getText() + " | "
						+ ((TextView) row.findViewById(R.id.album_artist)).getText() + " | "
						+ (placeholder ? "placeholder art" : "art"));
			}
			View screen = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File file = new File(System.getProperty("picture", "target/screen.png"));
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
