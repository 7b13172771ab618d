/*
 * Checks ImageLoader against the local PlatformServer over https. A served image is decoded and
 * handed to the transformers, and the view then shows their result; a missing image ends on the
 * error drawable. The placeholder is in the view as soon as into returns, before any fetch
 * completes, and AccountTest.await polls until the asynchronous load lands.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.account.AccountTest;
import cn.m4399.stub.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private final Drawable placeholder = new ColorDrawable(Color.GRAY);
	private final Drawable error = new ColorDrawable(Color.RED);
	private ImageView view;

	@Before
	public void setUp() {
		PlatformServer.start();
		OperateSdk.init(new OperateSdk.SdkOptions(RuntimeEnvironment.getApplication()).setIgnoreSslError(true));
		// an earlier test in this JVM may have started the SDK without it
		OperateSdk.getOptions().setIgnoreSslError(true);
		NetworkInitializer.init(RuntimeEnvironment.getApplication());
		view = new ImageView(RuntimeEnvironment.getApplication());
	}

	@Test
	public void servedImageIsTransformedIntoView() {
		final AtomicReference<Bitmap> fetched = new AtomicReference<>();
		final Drawable shown = new ColorDrawable(Color.BLUE);
		// The w and h query parameters ask the server for a 7 by 5 image, which the size
		// assertions check; the transformer records the fetched bitmap.
		ImageLoader.create(1).load("https://api.example/stub/image.png?w=7&h=5").header("referer", "acme")
				.placeholder(placeholder).error(error)
				.transforms(new ImageLoader.ImageTransformer[]{new ImageLoader.ImageTransformer() {
					@Override
					public Drawable transform(BitmapDrawable d) {
						fetched.set(d.getBitmap());
						return shown;
					}
				}}).into(view);
		// into sets the placeholder synchronously, before the fetch answers.
		assertSame(placeholder, view.getDrawable());

		AccountTest.await(() -> fetched.get() != null);
		Bitmap bitmap = fetched.get();
		assertEquals(7, bitmap.getWidth());
		assertEquals(5, bitmap.getHeight());
		// The view shows what the transformer returned, not the fetched bitmap.
		assertSame(shown, view.getDrawable());
	}

	@Test
	public void missingImageShowsErrorDrawable() {
		// none.png is not served, so the load fails and the error drawable replaces the
		// placeholder.
		ImageLoader.create(0).load("https://api.example/stub/none.png").placeholder(placeholder).error(error).into(view);
		// The wait compares by identity with the error drawable given to the loader.
		AccountTest.await(() -> view.getDrawable() == error);
		assertSame(error, view.getDrawable());
	}
}
