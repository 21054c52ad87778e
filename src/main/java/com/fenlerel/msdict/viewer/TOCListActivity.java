/*
 * Shows one level of a dictionary's table of contents as a list, built from the document tree that
 * the engine passes to loadDocument. Each screen knows its level, the row index it was opened for
 * (_currIndex) and its parent screen's index (_prevIndex). getRootNode uses these to find the list
 * node for that position, and getNode and getNodesAtLevel walk that list's children to feed the
 * adapter. Tapping an entry with a nested list starts another instance one level deeper, while a
 * link entry opens ArticleActivity. A request to go to the top passes back screen by screen
 * through RESULT_FORCE_TOP_LEVEL until level 1 scrolls to its start.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class TOCListActivity extends DictionaryActivity implements AdapterView.OnItemClickListener
{
  /**
   * Request code used when opening ArticleActivity; onActivityResult switches on the result code
   * only, never on this value.
   */
  protected static int REQUEST_FORWARD = 0;
  /**
   * _currLevel is 1 on the top screen. _currIndex is the row, in the parent screen, of the entry
   * this screen expands, and _prevIndex is the same value for the parent screen; both are -1 at
   * the top.
   */
  private int _currLevel = 1, _prevIndex = -1, _currIndex = -1;
  private MSReaderListAdapter _adapter;
  private ListView _list;
  private MSVDocumentNode _document = null;
  private String _relatedDictionaryId = null;
  /**
   * Set by forceTopLevel on a level-1 screen and consumed in onResume, which then selects row 0.
   */
  private boolean _scrollToTop = false;

  /**
   * Returned by a deeper screen so that its parent also unwinds toward level 1.
   */
  private final static int RESULT_FORCE_TOP_LEVEL = RESULT_FIRST_USER + 1;
  /**
   * Static, so every instance shares the query of the intent processed most recently;
   * GetLastOpenedQuery exposes it.
   */
  private static Uri _query = null;

  public static Uri GetLastOpenedQuery()
  {
    return _query;
  }

  /**
   * A level-3 screen finishes with RESULT_FORCE_TOP_LEVEL, level 2 receives it and finishes the
   * same way, and level 1 then only schedules the scroll.
   */
  private void forceTopLevel()
  {
    if (_currLevel == 1)
    {
      _scrollToTop = true;
    }
    else
    {
      setResult(RESULT_FORCE_TOP_LEVEL);
      finish();
    }
  }

  /**
   * Counts every child type, as getNodesAtLevel does, so row positions line up with the count.
   * Index 2 means FirstChild plus two NextSibling steps; null when the list is missing or has
   * fewer children.
   */
  private MSVDocumentNode getNode(int level, int prevLevelIndex, int index)
  {
    MSVDocumentNode res = null;
    MSVDocumentNode parent = getRootNode(level, prevLevelIndex);
    if (parent != null)
    {
      int count = 0;
      MSVDocumentNode it = parent.FirstChild();
      while (it != null)
      {
        if (count == index)
        {
          res = it;
          break;
        }
        count += 1;
        it = it.NextSibling();
      }
    }
    return res;
  }

  /**
   * Returns 0 while no document is loaded, because getRootNode finds no list then.
   */
  private int getNodesAtLevel(int level, int prevLevelIndex)
  {
    int res = 0;
    MSVDocumentNode parent = getRootNode(level, prevLevelIndex);
    if (parent != null)
    {
      MSVDocumentNode it = parent.FirstChild();
      while (it != null)
      {
        res++;
        it = it.NextSibling();
      }
    }
    return res;
  }

  // Finds the list node at the given nesting level whose enclosing
  // entry is the prevLevelIndex-th entry of its list.
  private MSVDocumentNode getRootNode(int level, int prevLevelIndex)
  {
    // After this step, level is the number of list ancestors the wanted list must have: level 1
    // becomes 0, a list with no list above it. Levels below 1 give null.
    level -= 1;
    if (level >= 0)
    {
      MSVDocumentNode res = _document;
      int currIndex = 0;
      while (res != null)
      {
        if (res.Type() == MSVDocumentNode.LIST)
        {
          MSVDocumentNode tmpParent = res.Parent();
          // Counts every list among the ancestors; a list nested in an entry of the top list gets
          // 1.
          int tmpLevel = 0;
          while (tmpParent != null)
          {
            if (tmpParent.Type() == MSVDocumentNode.LIST)
            {
              tmpLevel += 1;
            }
            tmpParent = tmpParent.Parent();
          }

          // With prevLevelIndex -1 the first list node in flow order is returned whatever its
          // depth, which is the top-level list.
          if (prevLevelIndex == -1)
          {
            return res;
          }

          if (tmpLevel == level)
          {
            MSVDocumentNode parent = res.Parent();
            while (parent != null)
            {
              if (parent.Type() == MSVDocumentNode.LIST_ENTRY)
              {
                // The position of the enclosing entry is the count of entry siblings before it,
                // so siblings of other types do not shift the index.
                MSVDocumentNode it = parent.PrevSibling();
                currIndex = 0;
                while (it != null)
                {
                  if (it.Type() == MSVDocumentNode.LIST_ENTRY)
                  {
                    currIndex += 1;
                  }
                  it = it.PrevSibling();
                }
                break;
              }
              parent = parent.Parent();
            }

            // This screen's own list below the second level must also hang under the list that its
            // parent screen showed, found through _prevIndex, as each chapter has an entry at that index.
            if (currIndex == prevLevelIndex
              && (level + 1 != _currLevel || level < 2 || parent.Parent() == getRootNode(level, _prevIndex)))
            {
              return res;
            }
          }
        }
        res = res.NextInFlow();
      }
    }
    return null;
  }

  private String getText(MSVDocumentNode node)
  {
    String res = null;
    // Text is found only for an entry whose first child is a link holding a text node;
    // any other shape, or no node yet (the document still loading), gives null.
    if (node != null && node.Type() == MSVDocumentNode.LIST_ENTRY
      && node.FirstChild() != null
      && node.FirstChild().Type() == MSVDocumentNode.LINK
      && node.FirstChild().FirstChild() != null
      && node.FirstChild().FirstChild().Type() == MSVDocumentNode.TEXT)
    {
      MSVDocumentNode text = node.FirstChild().FirstChild();
      res = new String(text.Text());
    }
    return res;
  }

  /**
   * Any list among the direct children makes the entry open a deeper screen instead of an article.
   */
  private boolean hasSubList(MSVDocumentNode node)
  {
    boolean res = false;
    if (node != null)
    {
      MSVDocumentNode currNode = node.FirstChild();
      while (currNode != null)
      {
        if (currNode.Type() == MSVDocumentNode.LIST)
        {
          res = true;
          break;
        }
        currNode = currNode.NextSibling();
      }
    }
    return res;
  }

  /**
   * The child gets the same query, this screen's _currIndex as its PrevIndex, and the tapped row
   * as its PrevLevelIndex, which becomes its own _currIndex. Request code 0 is not inspected on
   * return.
   */
  private void openItem(int position)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, _query, getApplicationContext(), TOCListActivity.class);
    intent.putExtra("Level", _currLevel + 1);
    intent.putExtra("PrevIndex", _currIndex);
    intent.putExtra("PrevLevelIndex", position);
    startActivityForResult(intent, 0);
  }

  private void processIntent()
  {
    // Without data, the query points at the dictionary last saved under PREFKEY_LAST_OPEN_DICT, or
    // the first known dictionary, with index 0, article type 1 and operation 0.
    if (getIntent().getData() == null)
    {
      QueryBuilder builder = new QueryBuilder();
      builder.setIndex(0);
      builder.setArticleType((byte) 1);
      builder.setOperation((byte) 0);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      DictDescriptor[] d = MSDictApp.getEngine().getDictionaries();
      String defaultId = d != null && d.length > 0 ? d[0].getId() : null;
      String id = prefs.getString(MSDictApp.PREFKEY_LAST_OPEN_DICT, defaultId);
      // Only the path of the stored id is kept, so the builder's query replaces any query part the
      // id carried.
      String idString = Uri.parse(id).getPath();
      getIntent().setData(Uri.parse(idString + "?" + builder.toString()));
    }
    // Later lookups compare against the adapter's id. setDictionaryId also notifies the observers,
    // so the list recounts before processURL receives the full query string.
    _query = getIntent().getData();
    if (_query != null)
    {
      _adapter.setDictionaryId(_query.getPath());
      processURL(_query.toString());
    }
  }

  /**
   * Builds the same default query as processIntent, but appends it to the given id as it is, not
   * just to its path.
   */
  private void updateIntent(String idString)
  {
    QueryBuilder builder = new QueryBuilder();
    builder.setIndex(0);
    builder.setArticleType((byte) 1);
    builder.setOperation((byte) 0);
    getIntent().setData(Uri.parse(idString + "?" + builder.toString()));
  }

  /**
   * The list redraws before the base class handles the new cache folder.
   */
  @Override
  void cacheFolderSelected()
  {
    _adapter.onUpdate();
    super.cacheFolderSelected();
  }

  /**
   * A null id, as switch_direction gives when no related dictionary is known, changes nothing. The
   * related id is cleared until operationCompleted looks it up for the new dictionary.
   */
  void changeDictionary(String id)
  {
    if (id != null)
    {
      _relatedDictionaryId = null;
      // The old dictionary's contents must not show under the new one's name.
      _document = null;

      updateIntent(id);
      processIntent();
    }
  }

  @Override
  public void dictionaryChanged()
  {
    super.dictionaryChanged();
    changeDictionary(getDictionaryId());
  }

  /**
   * A contents screen shows no article, so this callback and the image, scroll and search-text
   * callbacks below do nothing.
   */
  @Override
  public void documentNotFound(String document)
  {
  }

  @Override
  public void imageLoaded(String name, InputStream stream)
  {
  }

  @Override
  boolean isReusableArticleActivity()
  {
    return false;
  }

  @Override
  public void listUpdated()
  {
    _adapter.onUpdate();
  }

  @Override
  public void loadDocument(String word, MSVDocumentNode document, String pageFile)
  {
    // The new tree replaces the old one whole; word and pageFile are not used.
    _document = document;
    _adapter.onUpdate();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (resultCode)
    {
    case RESULT_FORCE_TOP_LEVEL:
      forceTopLevel();
      break;
    case RESULT_OK:
      // Besides the force-top code, a result with data whose path differs, ignoring case, from the
      // adapter's dictionary id switches to that dictionary. A result with the same path keeps the
      // current tree.
      Uri uri = data.getData();
      String id = uri.toString();
      String path = Uri.parse(id).getPath();
      if (!path.equalsIgnoreCase(_adapter.getDictionaryId()))
      {
        changeDictionary(id);
      }
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.toc_list);
    // The first screen has none of these extras, so it gets level 1 and both indices -1.
    // _currIndex still holds -1 when it serves as the PrevIndex default.
    _currLevel = getIntent().getIntExtra("Level", 1);
    _prevIndex = getIntent().getIntExtra("PrevIndex", _currIndex);
    _currIndex = getIntent().getIntExtra("PrevLevelIndex", -1);

    // The adapter must exist before processIntent, which sets its dictionary id.
    _adapter = new MSReaderListAdapter();
    _list = (ListView) findViewById(R.id.list1);
    _list.setOnItemClickListener(this);
    _list.setAdapter(_adapter);

    processIntent();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.toc_menu, menu);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    // An entry with a nested list opens a deeper screen even if its first child is also a link.
    MSVDocumentNode node = getNode(_currLevel, _currIndex, position);
    if (hasSubList(node))
    {
      openItem(position);
    }
    else if (node.Type() == MSVDocumentNode.LIST_ENTRY
      && node.FirstChild() != null
      && node.FirstChild().Type() == MSVDocumentNode.LINK)
    {
      MSVDocumentNode link = node.FirstChild();
      // The href of the link child is the target; an empty or absent value leaves the tap
      // without effect.
      String strLink = link.Attribute(MSVDocumentNode.ATTR_HREF);
      if (strLink != null && strLink.length() > 0)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLink), getApplicationContext(),
            ArticleActivity.class);
        startActivityForResult(intent, REQUEST_FORWARD);
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Replacing the intent makes processIntent and later resumes read the new data and extras.
    setIntent(intent);
    processIntent();
    updateTitle();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean res = true;
    switch (item.getItemId())
    {
    case R.id.index:
      // Switches to the word list with the app's current search text.
      String str = MSDictApp.getSearchText();
      activateList(str);
      break;
    case R.id.change_dictionary:
      Intent chDict = new Intent(getApplicationContext(), ChangeDictionaryActivity.class);
      // Request code 1; the chooser's answer is handled through RESULT_OK in onActivityResult.
      startActivityForResult(chDict, 1);
      break;
    case R.id.switch_direction:
      changeDictionary(_relatedDictionaryId);
      break;
    case R.id.download_whole_dict:
      MSDictApp.getEngine().downloadDictionary(getDictionaryId());
      showDialog(DIALOG_DOWNLOAD);
      break;
    default:
      res = super.onOptionsItemSelected(item);
    }
    return res;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    final MSDictEngine engine = MSDictApp.getEngine();
    final boolean bApplyDivideRule = _relatedDictionaryId != null;
    // Changing dictionary is offered when none is open, when more than two exist, or when exactly
    // two exist and no related one is known. With two and a related id, change is hidden and
    // switch_direction is shown instead.
    final boolean bChangeDict = !engine.hasOpenDictionary()
        || engine.getDictionaries().length > 2
        || (engine.getDictionaries().length == 2 && !bApplyDivideRule);
    
    menu.findItem(R.id.change_dictionary).setVisible(bChangeDict);
    menu.findItem(R.id.switch_direction).setVisible(bApplyDivideRule);

    menu.findItem(R.id.download_whole_dict).setVisible(canDownloadDictionary());

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (_adapter != null)
    {
      _adapter.onUpdate();
    }

    updateTitle();

    // While the current intent carries this extra, every resume unwinds toward level 1.
    if (getIntent().getBooleanExtra("ForceTopLevel", false))
    {
      forceTopLevel();
    }

    // Checked after forceTopLevel so that a level-1 screen scrolls during the same resume.
    if (_scrollToTop)
    {
      _scrollToTop = false;
      _list.setSelection(0);
    }
    MSDictApp.readHistory().clearBackChain();
  }

  @Override
  public void operationCompleted()
  {
    // Recomputed after each engine operation; a null result hides switch_direction in the menu.
    _relatedDictionaryId = null;
    DictDescriptor d = MSDictApp.getEngine().findRelatedDictionary(getDictionaryId());
    if (d != null)
    {
      _relatedDictionaryId = d.getId();
    }

    super.operationCompleted();
  }

  void reopenDictionary()
  {
    // Without a cache folder nothing is reopened, and getCount keeps returning 0.
    if (MSDictApp.getEngine().getCacheFolder() == null)
    {
      return;
    }
    if (!_waitingResult)
    {
      // open current dictionary
      _waitingResult = true;
      // _waitingResult, set here, stops further getCount calls from posting another exec while it
      // stays set. The exec is posted so that it runs later on this thread's looper rather than
      // inside the adapter call.
      MSDictApp.setCurrentCallback(this);
      Handler h = new Handler();
      h.post(new Runnable()
      {
        @Override
        public void run()
        {
          MSDictApp.getEngine().exec(_adapter.getDictionaryId());
        }
      });
    }
  }

  @Override
  public void scrollList(int top)
  {
  }

  @Override
  public void setSearchText(String searchText)
  {
  }

  @Override
  protected void updateTitle()
  {
    String dictionaryName = getDictionaryName();
    if (dictionaryName != null)
    {
      String tocEntryText = null;
      // Below level 1 the title is the parent screen's entry text, looked up with the parent's
      // level and indices; a level-2 screen opened from row 3 reads getNode(1, -1, 3).
      if (_currLevel > 1)
      {
        MSVDocumentNode tocEntry = getNode(_currLevel - 1, _prevIndex, _currIndex);
        tocEntryText = getText(tocEntry);
        // An entry without a link and text, or a tree not yet loaded, falls back to the generic
        // contents title.
        if (tocEntryText == null)
        {
          tocEntryText = getString(R.string.table_of_contents);
        }
      }
      else
      {
        tocEntryText = getString(R.string.table_of_contents);
      }
      setTitle(tocEntryText + " - " + dictionaryName);
    }
    else
    {
      // With no dictionary name known, only the app's short name is shown.
      setTitle(R.string.app_short_name);
    }
  }

  /**
   * Reads rows straight from the document tree on each call, without holding any copy; onUpdate
   * tells registered observers to redraw.
   */
  protected class MSReaderListAdapter implements ListAdapter
  {
    Set<DataSetObserver> _datasetObservers = new HashSet<DataSetObserver>();
    String _dictionaryId = null;

    public String getDictionaryId()
    {
      return _dictionaryId;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      return true;
    }

    @Override
    public int getCount()
    {
      int count = 0;
      // Rows are counted only when the adapter's id matches the engine's open dictionary, or when
      // either id is unknown. On a mismatch the count is 0 and the adapter's dictionary is
      // reopened.
      if (_dictionaryId == null
          || MSDictApp.getEngine().getDictionaryId() == null
          || _dictionaryId.equals(MSDictApp.getEngine().getDictionaryId()))
      {
        count = getNodesAtLevel(_currLevel, _currIndex);
      }
      else
      {
        reopenDictionary();
      }

      return count;
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public int getItemViewType(int position)
    {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      if (convertView == null)
      {
        final Context ctx = parent.getContext();
        convertView = View.inflate(ctx, R.layout.toc_list_row, null);
      }

      ImageView play = (ImageView) convertView.findViewById(R.id.play);
      // Row views are reused, so the arrow left by a previous row is cleared before this row is
      // set up.
      play.setImageBitmap(null);

      TextView text = (TextView) convertView.findViewById(R.id.text);

      MSVDocumentNode node = getNode(_currLevel, _currIndex, position);
      String str = getText(node);
      if (str != null)
      {
        text.setText(str);
      }
      else
      {
        text.setText(null);
      }

      if (hasSubList(node))
      {
        play.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow));
        // The position is kept as the view's tag and read back as an Integer when the arrow is
        // clicked.
        play.setTag(position);
        play.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            int index = (Integer) v.getTag();
            openItem(index);
          }
        });
      }
      return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
      return 1;
    }

    @Override
    public boolean hasStableIds()
    {
      return true;
    }

    @Override
    public boolean isEmpty()
    {
      return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
      return true;
    }

    public void onUpdate()
    {
      // Each registered list view recounts and redraws from the current tree.
      for (DataSetObserver observer : _datasetObservers)
      {
        observer.onChanged();
      }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
      _datasetObservers.add(observer);
    }

    public void setDictionaryId(String dictionaryId)
    {
      // Later getCount calls compare this id with the engine's open dictionary.
      _dictionaryId = dictionaryId;
      onUpdate();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
      _datasetObservers.remove(observer);
    }
  }
}
