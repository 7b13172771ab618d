/*
 * Builds a request for each image, holding headers, drawables and transforms. into tags the view
 * with the URL, runs GET attempts on the shared pool, decodes the bytes and posts the drawing back
 * to the main thread. getInstance keeps one shared loader with the configured retry count, while
 * create makes separate loaders with their own count.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches an image in the background and shows it in an ImageView on the main thread:
 * load(url).header(..).placeholder(..).error(..).transforms(..).into(view). A view that has been
 * given another URL meanwhile keeps that one.
 */
public class ImageLoader {
	private static ImageLoader instance;
	private final int retryCount;

	private ImageLoader(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * @param retryCount how often a failed fetch is tried again
	 */
	public static ImageLoader create(int retryCount) {
		return new ImageLoader(retryCount);
	}

	public static synchronized ImageLoader getInstance() {
		// Made once under the class lock with the retry count of that moment. A later
		// NetworkInitializer.init does not change it.
		if (instance == null) instance = new ImageLoader(NetworkInitializer.retryCount);
		return instance;
	}

	public Request load(String url) {
		return new Request(url);
	}

	public interface ImageTransformer {
		Drawable transform(BitmapDrawable d);
	}

	public class Request {
		private final String url;
		private final Map<String, String> headers = new LinkedHashMap<>();
		private Drawable placeholder, error;
		private ImageTransformer[] transforms = new ImageTransformer[0];

		Request(String url) {
			this.url = url;
		}

		public Request header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public Request placeholder(Drawable placeholder) {
			this.placeholder = placeholder;
			return this;
		}

		public Request error(Drawable error) {
			this.error = error;
			return this;
		}

		public Request transforms(ImageTransformer[] transforms) {
			this.transforms = transforms;
			return this;
		}

		public void into(final ImageView view) {
			// The tag holds the latest URL for this view. If into(a) and then into(b) run on the
			// same view and a finishes last, a's bitmap is dropped because the tag is b.
			view.setTag(url);
			if (placeholder != null) view.setImageDrawable(placeholder);
			NetworkInitializer.executor().execute(new Runnable() {
				@Override
				public void run() {
					HttpRequest request = HttpRequest.get().url(url);
					for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
					HttpResponse r = null;
					// Unlike HttpRequest.execute, this loop retries while code is non-zero, so a
					// 404 is also tried again, up to retryCount + 1 attempts in all.
					for (int i = 0; i <= retryCount && (r == null || r.code != 0); i++) r = request.perform();
					// decodeByteArray returns null for bytes that are no image, which then shows
					// the error drawable just like a failed fetch.
					final Bitmap bitmap = r.code == 0 ? BitmapFactory.decodeByteArray(r.body, 0, r.body.length) : null;
					NetworkInitializer.main().post(new Runnable() {
						@Override
						public void run() {
							// A null URL never matches, so nothing is shown, not even the error
							// drawable.
							if (url == null || !url.equals(view.getTag())) return;
							if (bitmap == null) {
								if (error != null) view.setImageDrawable(error);
								return;
							}
							Drawable d = new BitmapDrawable(view.getResources(), bitmap);
							// Each transform gets the previous one's output while that is still a
							// BitmapDrawable. Once a transform returns another type, the rest are
							// skipped.
							for (ImageTransformer t : transforms) {
								if (d instanceof BitmapDrawable) d = t.transform((BitmapDrawable) d);
							}
							view.setImageDrawable(d);
						}
					});
				}
			});
		}
	}
}
