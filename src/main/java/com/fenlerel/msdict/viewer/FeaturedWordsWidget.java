/*
 * A home-screen widget that shows a short styled preview of a random article from a random
 * installed dictionary. onUpdate only starts UpdateService. The service picks a dictionary and
 * opens it through the engine unless it is already open, then requests an article by random index,
 * and the engine answers through the MSDictApp.Callback methods. While working, the service
 * installs itself as the app's current callback and keeps the previous one in _oldCallback.
 * operationCompleted hands control back to that callback and stops the service.
 * _selectingDictionary tells operationCompleted whether the finished operation opened a dictionary
 * or loaded the article.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.widget.RemoteViews;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class FeaturedWordsWidget extends AppWidgetProvider
{	
	static final int MAX_PREVIEW_LENGTH = 200;

	public static class UpdateService extends Service implements MSDictApp.Callback 
	{
		/**
		 * Created with the service, so posted runnables run on the thread that constructed it,
		 * after the current callback returns.
		 */
		Handler _handler = new Handler();
		MSDictApp.Callback _oldCallback = null;
		boolean _selectingDictionary = false;
		String _lastOpenDictionaryId = null;
		
		@Override
		public void onStart(Intent intent, int startId) 
		{
			selectDictionary();

		}
		
		void selectDictionary()
		{
			MSDictEngine engine = MSDictApp.getEngine();

			// The cache folder is set only when none is set yet: 0 when external storage is
			// mounted, 1 otherwise.
			if (engine.getCacheFolder() == null)
			{
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED))
					engine.setCacheFolder(0);
				else
					engine.setCacheFolder(1);

			}			
			
						
			int dicCount =  MSDictApp.getEngine().getDictionaries().length;
			if (dicCount == 0)
			{
				// no dictionary to take a word from: the error text shows, and the service ends
				handleError(null);
				stopSelf();
				return;
			}
			// Math.random() is in [0, 1), so the index is 0 to dicCount-1. Example: 3 dictionaries
			// and 0.7 give floor(2.1) = 2.
			int whichDic = (int)Math.floor(Math.random() * dicCount);
			String newDicId = engine.getDictionaries()[whichDic].getId();
			
			// When the picked dictionary is already open, the opening step is skipped and the word
			// loads at once.
			if (engine.getDictionaryId() != null && newDicId.compareTo(engine.getDictionaryId()) == 0)
			{
				// the same dictionary
				loadRandomWord(engine.getDictionaryId(), engine.phraseCount());
			}
			else
			{
				// setCurrentCallback returns the previous callback. It is remembered only when it
				// isn't this service, so a repeated run never records itself as the callback to
				// hand back to.
				MSDictApp.Callback currentCallback = MSDictApp.setCurrentCallback(this);
				if (!this.equals(currentCallback))
					_oldCallback = currentCallback;
				
				// Set before exec, so the completion of this request is treated as the dictionary
				// opening.
				_selectingDictionary = true;
				engine.exec(newDicId);
				
			
			}
		}
		

		public void loadRandomWord(String dictId, int count)
		{
			// count comes from engine.phraseCount(), and the index falls in 0 to count-1.
			int index = (int)Math.floor(Math.random() * count);
			
			QueryBuilder qb = new QueryBuilder();
			qb.setIndex(index);
			qb.setArticleType((byte) 0);
			qb.setOperation((byte) 1);
			



		
			MSDictApp.Callback currentCallback = MSDictApp.setCurrentCallback(this);
			if (!this.equals(currentCallback))
				_oldCallback = currentCallback;
			
			_selectingDictionary = false;
			// The request is the dictionary id, '?', and the query string built above for that
			// index.
			MSDictApp.getEngine().exec(dictId +"?" + qb.toString());			

		}
		
		
		static final int VA_BASELINE = 0;
		static final int VA_SUPERSCRIPT = 1;
		static final int VA_SUBSCRIPT = 2;
		/**
		 * Walks from the node up through its ancestors. The nearest style with MASK_VERTICAL_ALIGN
		 * and an alignment of 1 or 2 decides. Engine value 1 maps to VA_SUBSCRIPT (2) and 2 to
		 * VA_SUPERSCRIPT (1).
		 */
		static int getVAlign(MSVDocumentNode node)
		{
			for (MSVDocumentNode n = node; n != null; n = n.Parent())
			{
				MSVStyle style = n.GetStyle();
				if (style == null)
					continue;
				if ((style.mask & MSVStyle.MASK_VERTICAL_ALIGN) != 0)
				{
					if (style.verticalAlign == 1)
						return VA_SUBSCRIPT;
					else if (style.verticalAlign == 2)
						return VA_SUPERSCRIPT;
					
				}				
			}
			return VA_BASELINE;
		}
		
		/**
		 * Rebuilds the whole widget view and pushes it to every instance of this widget. The
		 * refresh button restarts the service. Tapping the text opens ListActivity, with the
		 * article URL as data when one is given and plain otherwise.
		 */
		void updateContent(Spannable content, String articleUrl)
		{
			
			RemoteViews remoteViews =  new RemoteViews(getPackageName(), R.layout.featured_words_widget);
			// Set the text
			remoteViews.setTextViewText(R.id.featured_word, content);

			Intent updateIntent = new Intent(this, UpdateService.class);
	        PendingIntent pendingIntentUpdate = PendingIntent.getService(this, 0, updateIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.button_update, pendingIntentUpdate);
			
			Intent launchIntent;
			if (articleUrl != null)
				launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl), this.getApplicationContext(), ListActivity.class);
			else
				launchIntent = new Intent(this.getApplicationContext(), ListActivity.class);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent , 0);
			remoteViews.setOnClickPendingIntent(R.id.featured_word, pendingIntent);
			 
	        // Push update for this widget to the home screen
	        ComponentName thisWidget = new ComponentName(this, FeaturedWordsWidget.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        manager.updateAppWidget(thisWidget, remoteViews);			

			
		}
		
		@Override
		public void operationCompleted() 
		{
			// True only after the dictionary-opening request. A failed opening falls through to
			// the shutdown below, and so does a completed word load.
			if (_selectingDictionary)
			{
				_selectingDictionary = false;
				// first run, selecting dictionary												
				// post event to handler				
				MSDictEngine engine = MSDictApp.getEngine();

				if (engine.hasOpenDictionary())
				{

					class LoadRandomWord implements Runnable
					{
						public LoadRandomWord(String id, int c)
						{
							_id = id;
							_count = c;
						}
						String _id;
						int _count;
						public void run()
						{
							loadRandomWord(_id, _count);
						}
						
					}
					
					// The word request is posted rather than run here, so it starts after this
					// completion callback has returned.
					_handler.post(new LoadRandomWord(engine.getDictionaryId(), engine.phraseCount()));
					return;
				}
				
				// can't open dictionary
			}

			// Shutdown: the callback slot is released and the earlier callback may resubmit
			// whatever it was doing. Then stopSelf is posted to the handler.
			MSDictApp.setCurrentCallback(null);
			if (_oldCallback != null)
			{
				_oldCallback.canResubmitOperation();		
				_oldCallback = null;
			}

			// terminate the widget 
			
			Runnable stop = new Runnable() 
			{
				public void run()
				{
					UpdateService.this.stopSelf();
				}
			};
			_handler.post(stop);
		}

		public void audioStateLoaded(String word, MSTalkingDictionaryManager.EWordState state)
		{

		}

		@Override
		public void canResubmitOperation()
		{
			// When handed control back, this service starts over with a fresh random dictionary.
			selectDictionary();
		}


		@Override
		public void dictionaryChanged()
		{

		}

		@Override
		public void documentNotFound(String url)
		{
		}

		@Override
		public void handleError(Throwable throwable)
		{
			// The error text replaces the preview, and with no URL a tap just opens the list.
			String errorMsg = MSDictApp.getApp().getString(R.string.msg_widget_error);
			updateContent(new SpannableString(errorMsg), null);

		}

		@Override
		public void imageLoaded(String url, InputStream in)
		{

		}

		@Override
		public void listUpdated()
		{

		}


		@Override
		public void loadDocument(String url, MSVDocumentNode doc, String fullUrl)
		{
			// Two passes over the same nodes. The first builds the plain text, where a text node
			// adds its text and any other node with content adds one newline. It stops once the
			// text exceeds MAX_PREVIEW_LENGTH. The second pass repeats the same counting to place
			// spans. Offsets line up, and spans stay inside the string, only while ContentLength
			// equals the length of the text appended for that node, since both loops then stop
			// after the same node.
			StringBuffer sb = new StringBuffer();
			MSVStyle mergedStyle = new MSVStyle(); // a style we will use for calculation


			//
			// construct the preview string
			//
			for (MSVDocumentNode n = doc; n != null; n = n.NextInFlow() )
			{
				if (n.Type() == MSVDocumentNode.TEXT)
				{
					mergedStyle.Empty();
					n.GetMergedStyle(mergedStyle, MSVStyle.MASK_FONT_SIZE);
					sb.append(n.Text());
				}
				else if (n.ContentLength() > 0)
				{
					sb.append("\n");
				}

				if (sb.length() > MAX_PREVIEW_LENGTH)
					break;
			}

			Spannable preview = new SpannableString(sb.toString());

			int index = 0;
			for (MSVDocumentNode n = doc; n != null; n = n.NextInFlow() )
			{
				if (n.Type() == MSVDocumentNode.TEXT)
				{
					mergedStyle.Empty();					
					n.GetMergedStyle(mergedStyle, MSVStyle.MASK_FONT_FAMILY | MSVStyle.MASK_FONT_STYLE);
					// fontStyle bit 2 becomes a bold span and bit 4 an italic span. Both can apply
					// to the same run.
					if ((mergedStyle.fontStyle & 2) != 0)
						preview.setSpan(new StyleSpan(Typeface.BOLD), index, index + n.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if ((mergedStyle.fontStyle & 4) != 0)
						preview.setSpan(new StyleSpan(Typeface.ITALIC), index, index + n.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The alignment comes from the nearest ancestor style that sets one, so a run
					// inside a superscript element is raised even without its own style.
					switch (getVAlign(n))
					{
						case VA_SUBSCRIPT:
							preview.setSpan(new SubscriptSpan(), index, index + n.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case VA_SUPERSCRIPT:
							preview.setSpan(new SuperscriptSpan(), index, index + n.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case VA_BASELINE:
							break;
					}
					index += n.ContentLength();
				}
				else if (n.ContentLength() > 0)
				{
					index += 1;
				}
			
				if (index > MAX_PREVIEW_LENGTH)
					break;
			}		
			
			// License state is loaded for each article, for the product and site of the dictionary
			// open in the engine.
			LicenseManager lm = new LicenseManager(MSDictApp.getApp());
			lm.load();

			short currProdId = MSDictApp.getEngine().getDictProductId();
			short currSiteId = MSDictApp.getEngine().getDictSiteId();

			// the article link is kept while registered or within the validity period
			if (!lm.isRegistered(currProdId, currSiteId)
				&& lm.getValidityPeriod(currProdId, currSiteId) <= 0)
			{
				fullUrl = null;
			}

			updateContent(preview, fullUrl);
				
		}
		
		@Override
		public void networkOperationFinnished()
		{

		}

		@Override
		public void networkOperationStarted()
		{
			// Shown while the engine works over the network, and replaced later by the preview or
			// the error text.
			String loadingMsg = MSDictApp.getApp().getString(R.string.msg_loading);
			updateContent(new SpannableString(loadingMsg), null);			
		}

		@Override
		public void scrollList(int visibleItemIdx)
		{

		}

		@Override
		public void setSearchText(String text)
		{
		}
		
		@Override
		public IBinder onBind(Intent intent)
		{
			// Only started, never bound.
			return null;
		}
		
		@Override
		public void onDestroy()
		{
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// To prevent any ANR timeouts, we perform the update in a service
		Intent service = new Intent(context, UpdateService.class);
		context.startService(service);

	}


}
