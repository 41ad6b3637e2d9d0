/*
 * Phone news screen: it hides the program filter and marks news in the navigation. On each refresh
 * it logs the page view and shows an empty notice when the session holds no news. Its ImageAdapter
 * is registered with ImageHandlerNG in onResume and removed in onPause. The adapter fetches news
 * images one at a time: addImage tries a first lookup and otherwise queues the view, triggerNext
 * starts the oldest queued request, and onImageDone or onImageFailed finishes it and starts the
 * next. A URL is fetched once for all the views queued under it.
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

public class NewsActivityPhone extends AbstractKlackActivityPhone implements IImageAdapterHolder {
	ImageAdapter								aImageAdapter				= new ImageAdapter();


	// -----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_news, -1, -1, -1, R.layout.mainframe_news);

		setPrimaryTitle("News");
		setNavigationItemSelected(KlackViewEnum.news, true, true);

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

		final View vEmpty = findViewById(R.id.news_empty);
		if (vEmpty != null) {
			// getNews() is dereferenced directly, so the session must return a non-null array; an
			// empty array shows the notice.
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
		// While the adapter is unregistered, addImage still makes its first getImage call but
		// queues nothing.
		ImageHandlerNG.getInstance(this).unregisterAdapter(aImageAdapter);

		super.onPause();
	}


	@Override
	public ImageAdapter getImageAdapter() {
		return aImageAdapter;
	}



	public class ImageAdapter extends ImageHandlerNG.ImageAdapter {
		/**
		 * Pending requests in insertion order, keyed by view. Adding a view again replaces its URL
		 * but keeps its place in the queue.
		 */
		private LinkedHashMap<View, String>					map = new LinkedHashMap<View, String>();
		/**
		 * The view whose request is in flight; null means idle, and at most one queued request
		 * runs at a time.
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
			// getImage(..., true) runs on every call. The view is queued only when useCached is
			// false and it still shows no drawable afterwards.
			getImage(url, imageView, true);
			if (useCached || ((ScaleFitImageView) imageView).getDrawable() != null) return;
			if (isRegistered()) {
				map.put(imageView, url);
				triggerNext();
			}
		}

		private void triggerNext() {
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
			// The bounds centre the scaled image in the view. For a 200x100 view and a 400x400
			// image with a scale of 0.25: newW=newH=100, left=50, top=0, giving bounds
			// 50,0,150,100.
			float scale = GraphicUtils.measureScaleDown(w, h, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			int newW = Math.round(drawable.getIntrinsicWidth() * scale);
			int newH = Math.round(drawable.getIntrinsicHeight() * scale);
			int left = (w - newW) / 2;
			int top = (h - newH) / 2;
			drawable.setBounds(left, top, left + newW, top + newH);

			// Off the main thread the view is only touched through post, so setting the drawable
			// is deferred there.
			if (Thread.currentThread() != getMainLooper().getThread()) {
				imageView.post(new Runnable() {
					public void run() {
						((ScaleFitImageView) imageView).setImageDrawable(drawable);
					}
				});
				imageView.postInvalidate();
			}
			else {
				((ScaleFitImageView) imageView).setImageDrawable(drawable);
				imageView.invalidate();
			}

			// Only the running request advances the queue; results for other tokens just paint
			// their own view.
			if (token == aRunning) {
				LinkedList<View> list = new LinkedList<View>();
				for (Map.Entry<View, String> entry : map.entrySet()) {
					if (TextUtils.equals(entry.getValue(), url)) list.add(entry.getKey());
				}
				for (final View view : list) {
					if (view != imageView) {
						runOnUiThread(new Runnable() {
							public void run() {
								((ScaleFitImageView) view).setImageDrawable(drawable);
							}
						});
					}
					// The running view is itself among the matches, so it also leaves the map
					// here.
					map.remove(view);
				}

				aRunning = null;
				triggerNext();
			}
		}

		@Override
		protected synchronized void onImageFailed(String url, final Object token, String message) {
			// Failures for any view other than the running one are ignored.
			if (aRunning != token) return;

			// Every queued view for the failed URL is dropped, so that URL is not requested again
			// from this queue.
			if (map.containsValue(url)) {
				LinkedList<View> list = new LinkedList<View>();
				for (Map.Entry<View, String> entry : map.entrySet()) {
					if (TextUtils.equals(entry.getValue(), url)) list.add(entry.getKey());
				}
				for (View view : list) {
					map.remove(view);
				}
			}

			if (Thread.currentThread() != getMainLooper().getThread()) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The splash drawable is set only when the view has no image yet.
						if (((ScaleFitImageView) token).getDrawable() == null) ((ScaleFitImageView) token).setImageDrawable(((ScaleFitImageView) token).getContext().getResources().getDrawable(R.drawable.splash));
					}
				});
			}
			else {
				if (((ScaleFitImageView) token).getDrawable() == null) ((ScaleFitImageView) token).setImageDrawable(((ScaleFitImageView) token).getContext().getResources().getDrawable(R.drawable.splash));
			}

			aRunning = null;
			triggerNext();
		}
	}
}
