/*
 * Tablet news screen: it places the news main frame into the tablet layout, uses the simple
 * back-navigation top bar and hides the program filter. On each refresh it sets the title, logs
 * the page view and toggles the empty notice. Its ImageAdapter is registered with ImageHandlerNG
 * in onResume and removed in onPause. The adapter serialises image downloads: one view is in
 * flight at a time and queued views wait in insertion order. A finished or failed URL settles
 * every view queued under it before the next request starts.
 */
package de.evlator.klack.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.GraphicUtils;
import de.jalvevia.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class NewsActivityTablet extends AbstractKlackActivityTablet implements IImageAdapterHolder {
	ImageAdapter									aImageAdapter				= new ImageAdapter();

	// -----------------------------------------------------------------------------------------------
	@Override
	protected void setupLayout() {
		super.setupLayout();
		setMainFrame(R.layout.mainframe_news);
	}

	// -----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View programFilterView = findViewById(R.id.btn_program_filter);
		if (programFilterView != null) {
			programFilterView.setVisibility(View.GONE);
		}
	}

   @Override
   public KlackViewEnum getCurrentKlackView() {
      return KlackViewEnum.news;
   }

   // -----------------------------------------------------------------------------------------------

	@Override
	protected void onRefresh() {
		super.onRefresh();
		trackCurrentPageView("/News/");
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/News/");
		setPrimaryTitle("News");
		View vEmpty = findViewById(R.id.news_empty);
		if (vEmpty != null) {
			// An empty news array shows the notice; any news hides it.
			if (AbstractSession.getInstance().getNews().length == 0) vEmpty.setVisibility(View.VISIBLE);
			else vEmpty.setVisibility(View.GONE);
		}
	}

	// -----------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();

		ImageHandlerNG.getInstance(this).registerAdapter(aImageAdapter);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause means addImage queues nothing until the next
		// onResume.
		ImageHandlerNG.getInstance(this).unregisterAdapter(aImageAdapter);

		super.onPause();
	}


	@Override
	public ImageAdapter getImageAdapter() {
		return aImageAdapter;
	}


	@Override
	protected int getNavigationTopLayoutId() {
		return R.layout.navigation_top_simple_back;
	}

	// -----------------------------------------------------------------------------------------------

	public class ImageAdapter extends ImageHandlerNG.ImageAdapter {
		/**
		 * Queue of views waiting for a download, mapped to their URLs. A view added again keeps
		 * its old position but takes the new URL.
		 */
		private LinkedHashMap<View, String>					map = new LinkedHashMap<View, String>();
		/**
		 * Non-null while a request is out; triggerNext does nothing until onImageDone or
		 * onImageFailed for this view resets it.
		 */
		private View										aRunning;

		@Override
		public synchronized void clear() {
			super.clear();

			aRunning = null;
			map.clear();
		}

		@Override
		public synchronized void addImage(String url, final View imageView, boolean useCached) {
			getImage(url, imageView, true);
			// Only views that still lack a drawable after the first getImage call, with useCached
			// false, are queued.
			if (useCached || ((ScaleFitImageView) imageView).getDrawable() != null) return;
			if (isRegistered()) {
				map.put(imageView, url);
				triggerNext();
			}
		}

		private void triggerNext() {
			// Returns early while busy or when nothing waits; otherwise it takes the oldest entry.
			if (aRunning != null || map.isEmpty()) return;
			// Wähle das erste Objekt der Liste aus
			Map.Entry<View, String> next = map.entrySet().iterator().next();
			aRunning = next.getKey();
			getImage(next.getValue(), next.getKey(), false);
		}

		@Override
		protected synchronized void onImageDone(String url, Object token, final Drawable drawable) {

			int w = 1;
			int h = 1;
			final View imageView = (View) token;
			if (imageView != null) {
				w = imageView.getMeasuredWidth();
				h = imageView.getMeasuredHeight();
			}
			// For a 300x200 view, a 600x600 image and a scale of 1/3: newW=newH=200, left=50,
			// top=0, so the image sits centred horizontally.
			float scale = GraphicUtils.measureScaleDown(w, h, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			int newW = Math.round(drawable.getIntrinsicWidth() * scale);
			int newH = Math.round(drawable.getIntrinsicHeight() * scale);
			int left = (w - newW) / 2;
			int top = (h - newH) / 2;
			drawable.setBounds(left, top, left + newW, top + newH);

			if (Thread.currentThread() != getMainLooper().getThread()) {
				imageView.post(new Runnable() {
					public void run() {
						((ScaleFitImageView) imageView).setImageDrawable(drawable);
					}
				});
				// postInvalidate may be called from any thread; the drawable itself is set later
				// through post.
				imageView.postInvalidate();
			}
			else {
				((ScaleFitImageView) imageView).setImageDrawable(drawable);
				imageView.invalidate();
			}

			// Results for views other than aRunning only update their own view and leave the queue
			// as it is.
			if (token == aRunning) {
				LinkedList<View> list = new LinkedList<View>();
				for (Map.Entry<View, String> entry : map.entrySet()) {
					if (TextUtils.equals(entry.getValue(), url)) list.add(entry.getKey());
				}
				for (final View view : list) {
					if (view != imageView) {
						// Other views waiting for the same URL reuse this drawable without a
						// second download. All of them, the running view included, leave the
						// queue.
						runOnUiThread(new Runnable() {
							public void run() {
								((ScaleFitImageView) view).setImageDrawable(drawable);
							}
						});
					}
					map.remove(view);
				}

				aRunning = null;
				triggerNext();
			}
		}

		@Override
		protected synchronized void onImageFailed(String url, final Object token, String message) {
			if (aRunning != token) return;

			// Queued views that share the failed URL are removed with it and get no splash image
			// of their own.
			if (map.containsValue(url)) {
				LinkedList<View> list = new LinkedList<View>();
				for (Map.Entry<View, String> entry : map.entrySet()) {
					if (TextUtils.equals(entry.getValue(), url)) list.add(entry.getKey());
				}
				for (View view : list) {
					map.remove(view);
				}
			}

			// The fallback splash image is applied on the UI thread, and only when the view shows
			// nothing yet.
			if (Thread.currentThread() != getMainLooper().getThread()) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (((ScaleFitImageView) token).getDrawable() == null) ((ScaleFitImageView) token).setImageDrawable(((ScaleFitImageView) token).getContext().getResources().getDrawable(R.drawable.splash));
					}
				});
			}
			else {
				if (((ScaleFitImageView) token).getDrawable() == null) ((ScaleFitImageView) token).setImageDrawable(((ScaleFitImageView) token).getContext().getResources().getDrawable(R.drawable.splash));
			}

			// Clearing aRunning before triggerNext lets the next queued request start.
			aRunning = null;
			triggerNext();
		}
	}
}
