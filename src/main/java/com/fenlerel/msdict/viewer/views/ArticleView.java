/*
 * Shows a document laid out by MSVDocView and lets the user scroll it, zoom it and pick links or
 * words in it. The view's scroll position is in screen pixels and the doc view's visible offset is
 * in document pixels. The two are converted by multiplying or dividing by _scaleFactor and
 * rounding half up. scrollTo clamps a position and then, through onScrollChanged, pushes it into
 * the doc view, so every scroll path ends there. onShowPress selects the link or word under the
 * finger, and onSingleTapConfirmed reports that selection to the OnLinkListener. Pinch, zoom
 * buttons and double-tap all change the zoom through setScale.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;
import android.widget.ZoomButtonsController.OnZoomListener;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocView.TLink;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVRect;
import com.fenlerel.msdict.viewer.views.ScaleGestureDetector.ScaleGestureListener;

public class ArticleView extends View {

	/**
	 * Installed into the graphic context by setImageDrawer, which draws images through it at the
	 * given position.
	 */
	public interface ImageDrawer {
		public void DrawImage(final Canvas canvas, final Paint paint, int x, int y, IMSVImage image);
	}

	/**
	 * The three accepted values of setTextSize: small, large and normal map to text factors 0.8,
	 * 1.4 and 1.
	 */
	final public static String TEXT_SIZE_LARGE = "large";

	final public static String TEXT_SIZE_NORMAL = "normal";

	final public static String TEXT_SIZE_SMALL = "small";

	private MSVDocView m_docView;

	/**
	 * Field initializers run after View's constructor, so getContext() already returns the context
	 * here. onMeasure's throwaway doc views share this context with m_docView.
	 */
	private GraphicContext m_graphicContext = new GraphicContext(getContext());

	/**
	 * Screen pixels per document pixel. setScale clamps it to 1..3, and setTextSize resets it to
	 * 1.
	 */
	float _scaleFactor = 1;

	/**
	 * Non-null only after setZoomEnabled(true) on platforms older than Eclair. When both this and
	 * _scaleGestureDetector are null, double-tap zoom is off too.
	 */
	ZoomButtonsController _zoomController = null;

	ScaleGestureDetector _scaleGestureDetector = null;

	/**
	 * Drives flings. It is stopped on key down, touch down and setDocument so a running fling
	 * cannot override the new position.
	 */
	Scroller _scroller;

	public ArticleView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}

	private OnLinkListener _onLinkListener;

	/**
	 * With _document null, onMeasure reports a laid-out height of 0 until the next setDocument.
	 */
	public void ClearContent() {
		_document = null;
		m_docView.ClearContent();
	}

	private IArticleViewKeyHandler _keyHandler;

	/**
	 * GestureDetector also registers this listener for double taps because the listener implements
	 * OnDoubleTapListener.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new OnGestureListener());

	public int FirstVisibleCharOffset() {
		return m_docView.FirstVisibleCharOffset();
	}

	/**
	 * The doc view moves first, and the view scroll is then synced from the doc view's new visible
	 * offset. The cursor is then placed at the offset and moved up a line. For offsets 0 and 1 it
	 * is not moved back down.
	 */
	public void MoveTo(int fileOffset) {
		m_docView.MoveTo(fileOffset);
		scrollTo((int) (m_docView.VisibleRectOffsetX() * _scaleFactor + 0.5), (int)(m_docView.VisibleRectOffsetY() * _scaleFactor + 0.5));

		m_docView.SetCursorPos(fileOffset, false);
		m_docView.MoveCursorUp(1, false);
		if (fileOffset > 1) {
			m_docView.MoveCursorDown(1, false);
		}
	}

	/**
	 * Collapses the selection to an empty range at the cursor. A redraw is posted only if the
	 * graphic context reports it dirty.
	 */
	protected void clearSelection() {
		if (this.m_docView.selectionLength() > 0) {
			this.m_docView.SetSelection(m_docView.cursorPos(), m_docView.cursorPos(),
					false);
			if (this.m_graphicContext.dirty())
				postInvalidate();
		}
	}

	/**
	 * Extents are the padded content size in screen pixels. The offsets and ranges below scale
	 * document pixels by _scaleFactor, e.g. a doc offset of 101 at scale 1.5 gives (int)(151.5 +
	 * 0.5) = 152.
	 */
	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return (int) (_scaleFactor * m_docView.VisibleRectOffsetX() + 0.5);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return (int) (_scaleFactor * m_docView.DocWidthInPixels() + 0.5);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return (int) (_scaleFactor * m_docView.VisibleRectOffsetY() + 0.5);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return (int) (_scaleFactor * m_docView.DocHeightInPixels() + 0.5);
	}

	/**
	 * The doc view starts with an empty rect and is sized to the window's visible display frame
	 * until onSizeChanged gives the real size. The word-selection handler matches the initial true
	 * of _wordSelecionAllowed.
	 */
	protected void construct() {
		MSVRect mrect = new MSVRect();
		mrect.SetSize(0, 0);
		m_docView = new MSVDocView(m_graphicContext, mrect, null);
		Rect visibleRect = new Rect();
		getWindowVisibleDisplayFrame(visibleRect);
		m_docView.SetSize(visibleRect.width(), visibleRect.height(), true);
		_scroller = new Scroller(getContext());

		_keyHandler = new ArticleViewWordSelectionHandler();
	}

	private boolean _wordSelecionAllowed = true;

	/**
	 * Besides swapping the key handler, the flag gates openWord and the word branch of
	 * onSingleTapConfirmed.
	 */
	public void enableWordScrolling(boolean enabled) {
		if (enabled)
			_keyHandler = new ArticleViewWordSelectionHandler();
		else
			_keyHandler = new ArticleViewScrollKeyHandler();
		_wordSelecionAllowed = enabled;
	}

	public MSVDocView getDocView() {
		return m_docView;
	}

	public int getDocumentWidth() {
		return m_docView.DocWidthInPixels();
	}

	public int getDocumnetLength() {
		return m_docView.DocumentLength();
	}

	/**
	 * Returns the language attribute at the selection start, or null when nothing is selected.
	 * getSelectedLink and getSelectedText follow the same rule.
	 */
	public String getSelectedLanguage() {
		if (m_docView.selectionLength() > 0)
			return m_docView.GetAttribute(m_docView.selectionStart(), MSVDocumentNode.ATTR_LANG);
		return null;
	}

	public String getSelectedLink() {
		if (m_docView.selectionLength() > 0) {
			TLink link = m_docView.GetLinkByDocOffset(m_docView.selectionStart());
			if (link != null)
				return link.szHref;
		}
		return null;
	}

	public String getSelectedText() {
		if (m_docView.selectionLength() > 0)
			return m_docView.ExtractText(m_docView.selectionStart(), m_docView.selectionLength(), false);
		return null;
	}

	public String getText() {
		return m_docView.ExtractText(0, m_docView.DocumentLength(), false);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (_zoomController != null) {
			_zoomController.setVisible(false);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The canvas is already translated by the scroll, so the clip is the padded area shifted by
	 * the scroll. With padding 10, scroll (0,200) and size 300x500, the clip is
	 * (10,210)-(290,690). The canvas must reach the graphic context before Draw, since the doc
	 * view paints through it.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		final int clipleft = getPaddingLeft() + getScrollX();
		final int clipTop = getPaddingTop() + getScrollY();
		final int clipRight = getWidth() - getPaddingLeft() - getPaddingRight() + clipleft;
		final int clipBottom = getHeight() - getPaddingTop() - getPaddingBottom() + clipTop;
		canvas.clipRect(clipleft, clipTop, clipRight, clipBottom);
		m_graphicContext.setCanvas(canvas);
		m_docView.Draw();
	}

	/**
	 * The fling is stopped first so it cannot move the view after the key. When the handler
	 * consumes the key, the view scroll is resynced from the doc view's visible offset, which the
	 * handler may have moved.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		_scroller.forceFinished(true);
		boolean result;
		if (_keyHandler.onKeyDown(keyCode, event, this)) {
			scrollTo((int) (m_docView.VisibleRectOffsetX() * _scaleFactor + 0.5),
					(int) (m_docView.VisibleRectOffsetY() * _scaleFactor + 0.5));
			if (m_graphicContext.dirty())
				postInvalidate();			
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Kept only so onMeasure can lay the document out again at a candidate width.
	 */
	private MSVDocumentNode _document = null;

	/**
	 * The width comes from the spec, or from the document width when the spec is UNSPECIFIED. The
	 * height comes from laying _document out in a throwaway doc view of that width minus padding,
	 * which leaves m_docView untouched. AT_MOST caps the height, EXACTLY replaces it and
	 * UNSPECIFIED keeps it.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = m_docView.DocWidthInPixels();

		int height;
		if (width > 0 && _document != null) {
			MSVRect mrect = new MSVRect();
			mrect.SetSize(width - getPaddingLeft() - getPaddingRight(), 0);
			MSVDocView mdocView = new MSVDocView(m_graphicContext, mrect, null);
			if (_document != null)
				mdocView.SetDocument(_document, false);
			height = mdocView.DocHeightInPixels();
		} else
			height = 0;

		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (height > MeasureSpec.getSize(heightMeasureSpec))
				height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * This runs after super.scrollTo and also directly from scrollTo when the position is
	 * unchanged, so the doc view is resynced either way. Screen scroll is divided by the scale,
	 * e.g. l = 300 at scale 2 gives docX = 150.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		int docX = (int) (l / _scaleFactor + 0.5);
		int docY = (int) (t / _scaleFactor + 0.5);
		m_docView.SetPosition(getPaddingLeft() + docX, getPaddingTop() + docY);
		m_docView.ScrollHorTo(docX);
		m_docView.ScrollVertTo(docY);
		if (m_graphicContext.dirty())
			postInvalidate();
	}

	/**
	 * Zero-sized changes are ignored. With no selection, the cursor is pinned to the first visible
	 * character before resizing. The second SetSize leaves the doc view sized in document pixels,
	 * e.g. 600x800 content at scale 2 gives 300x400. The scroll is then recomputed from the doc
	 * view's offset.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h > 0 && w > 0) {
			if (m_docView.selectionLength() == 0) {
				int firstVisibleChar = this.FirstVisibleCharOffset();
				this.m_docView.SetCursorPos(firstVisibleChar, false);
			}

			final int rightPadding = w - (getPaddingLeft() + getPaddingRight());
			final int bottomPadding = h - (getPaddingTop() + getPaddingBottom());
			m_docView.SetPosition(getPaddingLeft(), getPaddingTop());
			m_docView.SetSize(rightPadding, bottomPadding, true);
			m_docView.SetSize((int) (rightPadding / _scaleFactor + 0.5), (int) (bottomPadding / _scaleFactor + 0.5), false);
			float scrollX = m_docView.VisibleRectOffsetX();
			float scrollY = m_docView.VisibleRectOffsetY();
			scrollTo((int) (scrollX * _scaleFactor + 0.5), (int) (scrollY * _scaleFactor + 0.5));
			postInvalidate();
		}
	}

	/**
	 * The pinch detector sees each event first. An event it consumes never reaches the gesture
	 * detector.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result;
		if (_scaleGestureDetector != null && _scaleGestureDetector.onTouch(event))
			result = true;
		else if (gestureDetector.onTouchEvent(event))
			result = true;
		else
			result = super.onTouchEvent(event);
		return result;
	}

	void openLink(final String href) {
		if (_onLinkListener != null)
			_onLinkListener.onLink(href);
	}

	/**
	 * Does nothing when word selection is disabled or no listener is set. openLink only needs a
	 * listener.
	 */
	void openWord(final String word, final String language) {
		if (_wordSelecionAllowed && _onLinkListener != null)
			_onLinkListener.onWord(word, language);
	}

	/**
	 * Always posts a redraw. The scroll is re-clamped through scrollTo because the doc size may
	 * have changed.
	 */
	public void relayout() {
		m_docView.Invalidate();
		scrollTo((int) (m_docView.VisibleRectOffsetX() * _scaleFactor + 0.5), (int) (m_docView.VisibleRectOffsetY() * _scaleFactor + 0.5));
		postInvalidate();
	}

	/**
	 * The base is the doc view's scaled offset, not getScrollX(), so the move is relative to where
	 * the doc view is.
	 */
	@Override
	public void scrollBy(int x, int y) {
		scrollTo((int) (m_docView.VisibleRectOffsetX() * _scaleFactor + 0.5) + x,
				(int) (m_docView.VisibleRectOffsetY() * _scaleFactor + 0.5) + y);
	}

	/**
	 * Clamps each axis to [0, range - extent]. The lower bound is applied last, so content smaller
	 * than the view pins to 0. Example: range 500, extent 300, x 260 gives 200. super.scrollTo
	 * does not report an unchanged position, so onScrollChanged is called directly.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (computeHorizontalScrollExtent() + x > computeHorizontalScrollRange())
			x = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (x < 0)
			x = 0;
		if (computeVerticalScrollExtent() + y > computeVerticalScrollRange())
			y = computeVerticalScrollRange() - computeVerticalScrollExtent();
		if (y < 0)
			y = 0;
		if (x != getScrollX() || y != getScrollY())
			super.scrollTo(x, y);
		else
			onScrollChanged(x, y, x, y);
	}

	/**
	 * Also stops any fling and returns to the top-left corner.
	 */
	public void setDocument(final MSVDocumentNode doc) {
		_document = doc;
		_scroller.forceFinished(true);
		m_docView.SetDocument(doc);
		scrollTo(0, 0);
		postInvalidate();
	}

	public void setImageDrawer(ImageDrawer imageDrawer) {
		m_graphicContext.setImageDrawer(imageDrawer);
	}

	public void setImageLoader(IMSVImageLoader imageLoader) {
		m_docView.setImageLoader(imageLoader);
	}

	public void setOnLinkListener(final OnLinkListener onLinkListener) {
		this._onLinkListener = onLinkListener;
	}

	/**
	 * Clamps to 1..3 and keeps the document point under (px,py) fixed. The new scroll is old
	 * scroll times ratio plus p times (ratio - 1). Example: scale 1 to 2, px 100, scrollX 50 gives
	 * 200, and the doc x stays (50+100)/1 = (200+100)/2 = 150. dx and dy must be computed before
	 * _scaleFactor is overwritten. The doc view is resized in document pixels before scrollTo so
	 * the clamp sees the new ranges.
	 */
	protected void setScale(float newScale, float px, float py) {
		if (newScale < 1)
			newScale = 1;
		else if (newScale > 3)
			newScale = 3;

		float dx = px * newScale / _scaleFactor - px;
		float dy = py * newScale / _scaleFactor - py;
		final int newScrollX = (int) (dx + getScrollX() * newScale / _scaleFactor + 0.5);
		final int newScrollY = (int) (dy + getScrollY() * newScale / _scaleFactor + 0.5);

		_scaleFactor = newScale;
		m_graphicContext.setScaleFactor(_scaleFactor);
		m_docView.SetSize((int) ((getWidth() - getPaddingLeft() - getPaddingRight()) / _scaleFactor + 0.5),
				(int) ((getHeight() - getPaddingTop() - getPaddingBottom()) / _scaleFactor + 0.5), false);

		scrollTo(newScrollX, newScrollY);

		int newFirstCharOffset = m_docView.FirstVisibleCharOffset();
		m_docView.SetCursorPos(newFirstCharOffset, false);
		postInvalidate();
	}

	/**
	 * An unknown value throws a RuntimeException. If the factor equals the current one, nothing
	 * changes, and zoom is kept.
	 */
	public void setTextSize(final String textSize) {
		float fs;
		if (TEXT_SIZE_SMALL.equals(textSize))
			fs = 0.8f;
		else if (TEXT_SIZE_LARGE.equals(textSize))
			fs = 1.4f;
		else if (TEXT_SIZE_NORMAL.equals(textSize))
			fs = 1;
		else
			throw new RuntimeException("Unsuported text size");

		if (this.m_graphicContext.getTextSize() != fs) {
			this.m_graphicContext.setTextSize(fs);
			_scaleFactor = 1;
			this.m_graphicContext.setScaleFactor(_scaleFactor);
			if (this.m_docView.selectionLength() == 0) {
				int firstVisibleCharOffset = FirstVisibleCharOffset();
				this.m_docView.SetCursorPos(firstVisibleCharOffset, false);
			}
			// The doc view gets the view's size and the view its scroll again, as setScale does for
			// scale 1.
			m_docView.SetSize(getWidth() - getPaddingLeft() - getPaddingRight(),
					getHeight() - getPaddingTop() - getPaddingBottom(), false);
			relayout();
		}
	}

	/**
	 * From Eclair on, enabling installs a pinch detector, and older platforms get zoom buttons
	 * instead. Enabling again while a detector already exists does nothing. Disabling hides the
	 * buttons and drops both.
	 */
	public void setZoomEnabled(boolean enabled) {
		if (enabled) {
			if (_scaleGestureDetector == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					_scaleGestureDetector = new ScaleGestureDetector();
					ScaleGestureListener l = new ScaleGestureListener() {
						// Scale at gesture start. Each change sets this times the detector's
						// getScale(), so scale is not compounded from the previous change.
						float _initialScale;

						@Override
						public void changeGestureScale(final ScaleGestureDetector detector) {
							float newScale = _initialScale * detector.getScale();
							setScale(newScale, detector.getScalePoint().x, detector.getScalePoint().y);
						}

						@Override
						public void endGestureScale(ScaleGestureDetector detector) {
						}

						@Override
						public void startGestureScale(ScaleGestureDetector detector) {
							_initialScale = _scaleFactor;
						}
					};
					_scaleGestureDetector.setListener(l);
				} else {
					if (_zoomController == null) {
						OnZoomListener l = new OnZoomListener() {

							@Override
							public void onVisibilityChanged(boolean visible) {
							}

							// Zooming in multiplies by 1.25 and out by 0.8, so one of each returns
							// to the start (2 to 2.5 to 2). Zooming centres on the view middle.
							// Zoom out stays enabled while content is wider than the view, and
							// zoom in while the scale is below 3.
							@Override
							public void onZoom(boolean zoomIn) {
								float newScale = _scaleFactor;
								if (zoomIn)
									newScale += newScale / 4;
								else
									newScale -= newScale / 5;
								setScale(newScale, getWidth() / 2, getHeight() / 2);
								_zoomController.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
								_zoomController.setZoomInEnabled(_scaleFactor < 3);
							}
						};
						_zoomController = new ZoomButtonsController(ArticleView.this);
						_zoomController.setOnZoomListener(l);
					}
				}
			}

		} else {
			if (_zoomController != null)
				_zoomController.setVisible(false);
			_zoomController = null;
			_scaleGestureDetector = null;
		}
	}

	class OnGestureListener implements android.view.GestureDetector.OnGestureListener, android.view.GestureDetector.OnDoubleTapListener {

		ZoomAnimation _zoomAnimation;

		/**
		 * Toggles between 1 and 2, so any scale other than exactly 1 goes back to 1. Cancelling
		 * the previous animation snaps it to its end, so its pending run returns early. With zoom
		 * disabled, the selection is only cleared.
		 */
		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			clearSelection();
			if (_scaleGestureDetector != null || _zoomController != null) {
				if (_zoomAnimation != null)
					_zoomAnimation.cancel();
				final float newScale;
				if (_scaleFactor == 1)
					newScale = 2;
				else
					newScale = 1;
				_zoomAnimation = new ZoomAnimation(_scaleFactor, newScale, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		/**
		 * Returning true makes onTouchEvent return true for the down event, so the rest of the
		 * gesture still arrives. The zoom buttons appear on each touch.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			_scroller.forceFinished(true);
			clearSelection();
			if (_zoomController != null) {
				_zoomController.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
				_zoomController.setVisible(true);
			}
			return true;
		}

		/**
		 * Velocities are negated because content moves against the scroll offset. scrollTo clamps
		 * each step. The runnable reposts every 42 ms until computeScrollOffset returns false,
		 * which forceFinished also causes.
		 */
		@Override
		public boolean onFling(final MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			clearSelection();
			_scroller.fling(computeHorizontalScrollOffset(), computeVerticalScrollOffset(), (int) -velocityX, (int) -velocityY, 0, computeHorizontalScrollRange(),
					0, computeVerticalScrollRange());
			final Runnable scroller = new Runnable() {
				@Override
				public void run() {
					if (_scroller.computeScrollOffset()) {
						ArticleView.this.scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
						postDelayed(this, 42);
					}
				}
			};
			post(scroller);
			return true;
		}

		/**
		 * Skipped while a pinch is still in progress.
		 */
		@Override
		public void onLongPress(MotionEvent arg) {
			if (_scaleGestureDetector == null || _scaleGestureDetector.isFinnished())
				ArticleView.this.performLongClick();
		}

		/**
		 * Distances are previous minus current position, so scrollBy moves the content with the
		 * finger.
		 */
		@Override
		public boolean onScroll(final MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			clearSelection();
			ArticleView.this.scrollBy((int) distanceX, (int) distanceY);
			return true;
		}

		/**
		 * Converts the touch point to document pixels, e.g. x 200 at scale 2 with doc offset 50
		 * gives 150. A link takes priority over a word. Selection is set end first, then start. A
		 * negative offset means no character there, and the selection is cleared.
		 */
		@Override
		public void onShowPress(final MotionEvent e) {
			final int docOffset = ArticleView.this.m_docView.PointToDocOffset(
					(int) (e.getX() / _scaleFactor + 0.5) + ArticleView.this.m_docView.VisibleRectOffsetX(),
					(int) (e.getY() / _scaleFactor + 0.5) + ArticleView.this.m_docView.VisibleRectOffsetY(), true);
			if (docOffset < 0)
				clearSelection();
			else {
				final TLink link = ArticleView.this.m_docView.GetLinkByDocOffset(docOffset);
				if (link != null && link.szHref != null) {
					ArticleView.this.m_docView.SetSelection(link.nContentOffset + link.nContentLength, link.nContentOffset, false);
					if (m_graphicContext.dirty())
						ArticleView.this.postInvalidate();
				} else {
					final TLink word = ArticleView.this.m_docView.GetWordByDocOffset(docOffset);
					if (word != null) {
						ArticleView.this.m_docView.SetSelection(word.nContentOffset + word.nContentLength, word.nContentOffset, false);
						if (m_graphicContext.dirty())
							ArticleView.this.postInvalidate();
					} else
						clearSelection();
				}
			}
		}

		/**
		 * Acts on the selection onShowPress made. The start is saved before clearing. Reports the
		 * link href, or else the word text and language when word selection is allowed. Returns
		 * true only if a callback fired.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean linkClicked = false;
			if (ArticleView.this._onLinkListener != null) {
				if (ArticleView.this.m_docView.selectionLength() != 0) {
					int selectionStart = ArticleView.this.m_docView.selectionStart();
					clearSelection();
					TLink link = ArticleView.this.m_docView.GetLinkByDocOffset(selectionStart);
					if (link != null && link.szHref != null) {
						ArticleView.this._onLinkListener.onLink(link.szHref);
						linkClicked = true;
					} else if (_wordSelecionAllowed) {
						TLink word = ArticleView.this.m_docView.GetWordByDocOffset(selectionStart);
						if (word != null) {
							String szWord = ArticleView.this.m_docView.ExtractText(word.nContentOffset, word.nContentLength, false);
							String szLang = ArticleView.this.m_docView.GetAttribute(word.nContentOffset, MSVDocumentNode.ATTR_LANG);
							ArticleView.this._onLinkListener.onWord(szWord, szLang);
							linkClicked = true;
						}
					}
				}
			}
			return linkClicked;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		/**
		 * Moves the scale by 0.25 per step every 42 ms and clamps at the end. 1 to 2 takes four
		 * setScale calls (1.25, 1.5, 1.75, 2). The constructor runs the first step at once.
		 */
		class ZoomAnimation implements Runnable {
			static final float STEP = 0.25F;
			float _current;
			float _end;
			float _x;
			float _y;

			ZoomAnimation(final float start, final float end, final float x, final float y) {
				_current = start;
				_end = end;
				_x = x;
				_y = y;
				run();
			}

			/**
			 * Setting the current scale to the end makes the next run return without scaling or
			 * reposting.
			 */
			void cancel() {
				_current = _end;
			}

			@Override
			public void run() {
				if (_current < _end) {
					_current += STEP;
					if (_current > _end)
						_current = _end;
				} else if (_current > _end) {
					_current -= STEP;
					if (_current < _end)
						_current = _end;
				} else
					return;
				setScale(_current, _x, _y);
				if (_current != _end)
					postDelayed(this, 42);
			}
		}
	}

	/**
	 * onLink receives a link's href, and onWord receives the word's text and the language
	 * attribute at its start.
	 */
	public interface OnLinkListener {
		public void onLink(final String file);

		public void onWord(final String word, final String langCode);
	}

}
