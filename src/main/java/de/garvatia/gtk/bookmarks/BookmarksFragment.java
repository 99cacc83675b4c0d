/*
 * Shows the bookmarks of one content package in a ListView whose rows slide sideways to reveal an
 * edit-title view on the left or a delete button on the right. A touch listener records the
 * touched rows in static fields and, on release, closes the previously touched row and settles the
 * current one. The same events then feed a GestureDetector whose listener slides rows during
 * scrolls and opens a bookmark on a single tap. Edits and deletes go to the shared
 * BookmarksManager, which holds this fragment as its callback while the view exists. The bookmark
 * list is created once and afterwards changed only in place.
 */
package de.garvatia.gtk.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.BaseTabFragment;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

import java.util.List;
import java.util.Random;

public final class BookmarksFragment extends BaseTabFragment implements ActionCallback
{
  /**
   * Package key read from the "uniqueName" argument in onCreate; every manager call uses it to
   * pick this package's stored bookmarks.
   */
  private String uniqueName;
  private ListView listView;
  /**
   * Filled in onCreateView and passed to the adapter; reloadBookmarks, DeleteClickListener and
   * onItemSelected change this same list object in place and then notify the adapter, rather than
   * assigning a new list.
   */
  private List<BookmarkModel> bookmarks;
  private BaseAdapter adapter;
  private BookmarksManager bookmarksManager;
  private LayoutInflater inflater;
  private Random random;
  /**
   * The footer currently added to listView, kept so showFooterText and showIconFooter can remove
   * it before adding another.
   */
  private View footerView;

  /**
   * Direction codes chosen in onScroll, where -1 stands for a move that passed neither 100-pixel
   * threshold.
   */
  static final class SwipeDirection
  {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private static final int[] DIRECTIONS = new int[] { UP, DOWN, LEFT, RIGHT };

    protected SwipeDirection()
    {
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    // getArguments() must return a bundle here; without one this line throws before any view is
    // built.
    this.uniqueName = arguments.getString("uniqueName");
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    try
    {
      this.bookmarksManager = BookmarksManager.getInstance();
      // Registering on the singleton replaces whatever callback was set before; onDestroyView
      // clears it again.
      this.bookmarksManager.callback = this;

      View rootView = inflater.inflate(R.layout.bookmarks_layout, container,
          false);
      this.listView = (ListView) rootView.findViewById(R.id.bookmarksList);
      this.random = new Random();
      this.inflater = inflater;
      
      // Its listener slides rows and handles taps; the touch listener below forwards every event
      // to it.
      final GestureDetector swipeGestureDetector = new GestureDetector(getActivity(),
              new SwipeGestureListener());

      this.listView.setOnTouchListener(new View.OnTouchListener()
      {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              try
              {
                  // On press, the row touched in the last gesture moves to previousTouchedPosition
                  // and the new row is recorded; pointToPosition gives INVALID_POSITION when the
                  // point hits no row.
                  if (event.getAction() == MotionEvent.ACTION_DOWN)
                  {
                      if(BookmarksFragment.this.listView != null)
                      {
                          previousTouchedPosition = touchedPosition;
                          touchedPosition = BookmarksFragment.this.listView.pointToPosition((int) event.getX(), (int) event.getY());
                      }
                      else
                      {
                          touchedPosition = AdapterView.INVALID_POSITION;
                      }
                  }
                  
                  // On release or cancel, a row left open by an earlier gesture is slid closed
                  // before the current row is settled open or closed.
                  if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                  {      
                      if(BookmarksFragment.previousTouchedPosition != AdapterView.INVALID_POSITION)
                      {
                          resetItemPosition(BookmarksFragment.previousTouchedPosition);  
                          BookmarksFragment.previousTouchedPosition = AdapterView.INVALID_POSITION;
                      }
                      
                      settleSwipe(touchedPosition);
                  }

                  // When the detector returns false the ListView's own touch handling, including
                  // scrolling, also runs; an exception is printed and the event reported as
                  // unhandled.
                  return swipeGestureDetector.onTouchEvent(event);
              }
              catch(Throwable te)
              {
                  te.printStackTrace();
              }
              return false;
          }
      });
      
      this.bookmarks = this.bookmarksManager.getBookmarks(this.uniqueName);
      this.adapter = new BookmarkAdapter(getActivity(), this.bookmarks);
      this.listView.setAdapter(this.adapter);

      return rootView;
    }
    catch (Throwable th)
    {
        // On any failure the fragment still returns a view: a TextView with the
        // techErrorOnViewCreate text, or with the failure's message if even that cannot be built.
        System.gc();
        th.printStackTrace();
        try
        {
            Context context = getContext();
            TextView textView = new TextView(context);
            textView.setText(context.getText(R.string.techErrorOnViewCreate));
            return textView;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            TextView textView = new TextView(getContext());
            textView.setText(th.getMessage());
            return textView;
        }
    }
  }

  @Override
  public final void onDestroyView()
  {
    super.onDestroyView();
    // The singleton manager no longer calls back into this fragment once its view is gone.
    if (this.bookmarksManager != null && this.bookmarksManager.callback == this)
    {
      this.bookmarksManager.callback = null;
    }
  }
  
  /**
   * Static, so every instance of this fragment in the process shares the last two touched row
   * positions.
   */
  private static int touchedPosition = AdapterView.INVALID_POSITION;
  private static int previousTouchedPosition = AdapterView.INVALID_POSITION;
  
  final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
  {
      
      /**
       * Row under the finger at onDown; onScroll slides a row only while the scroll is still over
       * this same row.
       */
      private int pressedPosition;
      
      @Override
      public boolean onDown(MotionEvent e)
      {
          pressedPosition = BookmarksFragment.this.listView.pointToPosition((int) e.getX(), (int) e.getY());

          return super.onDown(e);
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
              float distanceY)
      {
          boolean result = super.onScroll(e1, e2, distanceX, distanceY);
          
          if(e1 == null || e2 == null)
          {
              return result;
          }

          // Distances are measured from the gesture's first event. Example: diffX 40, diffY 10
          // passes neither 100-pixel check, so direction stays -1 and the row still slides; diffX
          // 20, diffY 150 gives DOWN and closes the open row instead.
          float diffY = e2.getY() - e1.getY();
          float diffX = e2.getX() - e1.getX();

          // determine the direction of the scroll
          int direction = -1;

          if (Math.abs(diffX) > Math.abs(diffY))
          {
              if (Math.abs(diffX) > 100)
              {
                  if (diffX > 0)
                  {
                      direction = SwipeDirection.RIGHT;
                  }
                  else
                  {
                      direction = SwipeDirection.LEFT;
                  }
              }
          }
          else
          {
              if (Math.abs(diffY) > 100)
              {
                  if (diffY > 0)
                  {
                      direction = SwipeDirection.DOWN;
                  }
                  else
                  {
                      direction = SwipeDirection.UP;
                  }
              }
          }

          // reset previous pressed sliding listItem
          if (direction != -1
                  && (direction == SwipeDirection.UP || direction == SwipeDirection.DOWN))
          {
              //We make sure we do not have any opened list item
              if(BookmarksFragment.previousTouchedPosition != AdapterView.INVALID_POSITION)
              {
                  resetItemPosition(BookmarksFragment.previousTouchedPosition);  
                  BookmarksFragment.previousTouchedPosition = AdapterView.INVALID_POSITION;
              }    
          }
          else
          {
              // Row under the current point, found with the first event's X and the current
              // event's Y; a negative result means no row and ends this step.
              int pressedPosition = BookmarksFragment.this.listView.pointToPosition((int) e1.getX(), (int) e2.getY());

              if(pressedPosition < 0)
              {
                  return result;
              }
              
              // slide the pressed item horizontally, limited by the edit or delete button width
              if (this.pressedPosition == pressedPosition)
              {
                  // True when the finger is now right of where it started; the row may then move
                  // right up to the edit view's width, otherwise left down to minus the delete
                  // button's width.
                  boolean leftScroll = (e1.getX() - e2.getX()) < 0;
                  
                  View listItem = BookmarksFragment.this.getBookmarkView(pressedPosition);               
                  if (listItem != null)
                  {
                      LinearLayout linearLayout = (LinearLayout) listItem
                              .findViewById(R.id.bkLinearLayout);
                      TextView tv = (TextView) listItem
                              .findViewById(R.id.bkEditTextView);
                      ImageButton deleteBttn = (ImageButton) listItem
                              .findViewById(R.id.bkDelete);
                      
                      if (linearLayout != null
                              && tv != null
                              && deleteBttn != null)
                      {
                          // The listeners capture this row's position and layout; settleSwipe and
                          // resetItemPosition later decide which of the two views stays clickable.
                          tv.setOnClickListener(new EditTitleClickListener(pressedPosition,
                                  linearLayout));
                          deleteBttn.setOnClickListener(new DeleteClickListener(pressedPosition,
                                  linearLayout));
                          
                          int maxX = leftScroll ? tv.getWidth() : -deleteBttn.getWidth();
                          
                          float oldX = linearLayout.getX();
                          // distanceX is the step since the previous scroll event, so the row
                          // follows the finger; a step that would pass the limit is skipped, not
                          // clamped. Example: edit width 120, x 100, distanceX -30 gives 130, so x
                          // stays 100.
                          float newX = oldX - distanceX;
                          
                          if(leftScroll && newX <= maxX)    
                          {
                              linearLayout.setX(newX);
                          }
                          
                          if(!leftScroll && newX >= maxX)
                          {
                              linearLayout.setX(newX);                            
                          }
                          
                      }
                  }
              }
          }
          return result;
      }

      @Override
      public void onShowPress(MotionEvent e)
      {
          super.onShowPress(e);
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
          if (e == null)
              return super.onSingleTapUp(e);

          int position = BookmarksFragment.this.listView.pointToPosition((int)e.getX(), (int)e.getY());
          openBookmark(position);

          return true;
      }

  }
  
  /**
   * Runs on release: a row slid far enough snaps fully open on its side, otherwise back to 0, and
   * only the button on the open side stays clickable.
   */
  private void settleSwipe(int position)
  { 
      if( position != AdapterView.INVALID_POSITION && position <= this.bookmarks.size())
      {
          View listItem = getBookmarkView(position);
          if (listItem != null)
          {
              LinearLayout linearLayout = (LinearLayout) listItem
                      .findViewById(R.id.bkLinearLayout);
              TextView tv = (TextView) listItem
                      .findViewById(R.id.bkEditTextView);
              ImageButton deleteBttn = (ImageButton) listItem
                      .findViewById(R.id.bkDelete);
              
              boolean snap = false;
              
              
              if (linearLayout != null
                      && tv != null
                      && deleteBttn != null)
              {
                  if(linearLayout.getX() > 0)
                  {
                      // onScroll made both buttons clickable; the bin stays hidden on this side
                      deleteBttn.setClickable(false);
                      if ( (int)linearLayout.getX() != tv.getWidth())
                      {
                          // Opens when 1.5 times the offset passes the edit view's width. Example:
                          // width 120, x 90 gives 135 and animates to 120; x 70 gives 105 and
                          // snaps back to 0.
                          if(Math.abs(linearLayout.getX()* 1.5) > tv.getWidth())
                          {
                              linearLayout.animate().x(tv.getWidth());
                              deleteBttn.setClickable(false);
                              tv.setClickable(true);
                          }
                          else
                          {
                              snap = true;
                          }
                      }
                  }
                  else
                  {
                      // An offset of exactly 0 also lands here and, failing the test below, is
                      // snapped to 0 with both buttons unclickable.
                      tv.setClickable(false);
                      if ( (int)linearLayout.getX() != -deleteBttn.getWidth())
                      {
                          
                          // Example: delete width 80, x -60 gives -90, below -80, so the row opens
                          // to -80; x -50 gives -75 and snaps back.
                          if((int)(linearLayout.getX()* 1.5) < -deleteBttn
                                  .getWidth())
                          {
                              linearLayout.animate().x(-deleteBttn.getWidth());
                              tv.setClickable(false);
                              deleteBttn.setClickable(true);
                          }
                          else
                          {
                              snap = true;
                          }
                      }
                  }
              }
              
              // Closing clears both buttons so neither hidden view takes taps.
              if(snap)
              {                  
                  deleteBttn.setClickable(false);
                  tv.setClickable(false);
                  linearLayout.animate().x(0);
              }
                  
            }
      }
  }
  
  /**
   * Tapping the revealed edit view swaps the row's title TextView for an EditText holding the same
   * text and stores the new title when Enter is pressed.
   */
  final class EditTitleClickListener implements View.OnClickListener
  {

      /**
       * Row index captured when the row was slid; onKey reads bookmarks at this index when Enter
       * is pressed.
       */
      private int position;
      private LinearLayout layout;

      public EditTitleClickListener(int position, LinearLayout layout)
      {
          this.position = position;
          this.layout = layout;
      }

      @Override
      public final void onClick(View view)
      {
          try
          {
              final TextView tv = (TextView) layout.findViewById(R.id.bkTextView);
              final EditText description = (EditText) layout
                      .findViewById(R.id.bkEditDescription);
              description.setText(tv.getText());
              description.setOnKeyListener(new View.OnKeyListener()
              {
                  @Override
                  public boolean onKey(View view, final int keyCode,
                          final KeyEvent event)
                  {
                      try
                      {
                          // Only Enter key-down with non-empty text is handled; an empty field
                          // keeps the editor open and returns false so the key is processed
                          // further.
                          if (event.getAction() == KeyEvent.ACTION_DOWN
                                  && keyCode == KeyEvent.KEYCODE_ENTER)
                          {
                              if (!"".equals(description.getText().toString()))
                              {
                                  BookmarkModel bookmark = bookmarks
                                          .get(position);
                                  // An unchanged title only closes the editor; a changed one is
                                  // stored and the list reloaded, which re-sorts it by title.
                                  if (!bookmark.title
                                          .equals(description.getText()
                                                  .toString()))
                                  {
                                      // update the title
                                      bookmark.title = description.getText()
                                              .toString();
                                      bookmarksManager.updateTitle(uniqueName,
                                              bookmark);
                                      // and reload the list
                                      reloadBookmarks();
                                  }
                                  // The editor closes and the keyboard hides in both cases;
                                  // returning true consumes the Enter key.
                                  description.setVisibility(View.GONE);
                                  tv.setVisibility(View.VISIBLE);
                                  AppApplication.hideKeyboard(description
                                          .getWindowToken());
                                  return true;
                              }
                          }

                      }
                      catch (Throwable th)
                      {
                          th.printStackTrace();
                      }
                      return false;
                  }
              });
              tv.setVisibility(View.GONE);
              description.setVisibility(View.VISIBLE);
              // Puts the cursor after the last character of the copied title.
              description.setSelection(description.getText().length());  
              
              //Swipe back 
              layout.setX(0);
              // hidden again, the button takes no more taps
              view.setClickable(false);
          }
          catch (Throwable th)
          {
              th.printStackTrace();
          }
      }
  }
  
  /**
   * Tapping the revealed delete button removes the bookmark from the in-memory list and from
   * storage, then logs the deletion.
   */
  final class DeleteClickListener implements View.OnClickListener
  {

      private int position;
      private View layout;

      public DeleteClickListener(int position, View layout)
      {
          this.position = position;
          this.layout = layout;          
      }

      @Override
      public final void onClick(View view)
      {
          try
          {              
              // The model is read before removal so its path and title stay available for storage
              // and logging.
              BookmarkModel bookmark = bookmarks.get(position);
              //Swipe back
              this.layout.setX(0);
              // hidden again, the button takes no more taps
              view.setClickable(false);
              bookmarks.remove(position);
              bookmarksManager.removeBookmark(uniqueName, bookmark.path);
              adapter.notifyDataSetChanged();
              
              //log the action
              final EventLogger eventLogger = EventLogger.getInstance();
              String filepath = bookmark.path;

              // Everything from the first '#' on is dropped from the logged path, e.g.
              // "a/b.html#sec2" is logged as "a/b.html"; the storage removal above uses the full
              // path.
              if(filepath.contains("#"))
              {
                  filepath = filepath.substring(0, filepath.indexOf("#"));
              }
              // The logged details are a quoted string with packageid, filepath and bookmarktitle
              // fields.
              final String data = "\'\"packageid\":\"" + BookmarksFragment.this.uniqueName + "\",\"filepath\":\"" + filepath + "\",\"bookmarktitle\":\"" + bookmark.title + "\"\'";
              eventLogger.logEvent(TrackingConstants.EventType.Action, TrackingConstants.TrackingAction.DelBookmark, TrackingConstants.TrackingTarget.BookmarkList, TrackingConstants.EventLabel.Details,  data);
          }
          catch (Throwable th)
          {
              th.printStackTrace();
          }
      }
  }

  /**
   * Slides a row back to 0 and makes both its buttons unclickable; rows not on screen are left
   * alone because getBookmarkView returns null for them.
   */
  private void resetItemPosition(final int position)
  {
      if( position != AdapterView.INVALID_POSITION && position <= this.bookmarks.size())
      {
          View listItem = getBookmarkView(position);
          if (listItem != null)
          {
              LinearLayout linearLayout = (LinearLayout) listItem
                      .findViewById(R.id.bkLinearLayout);
              if (linearLayout != null)
              {
                  linearLayout.animate().x(0);
                  listItem.findViewById(R.id.bkEditTextView).setClickable(false);
                  listItem.findViewById(R.id.bkDelete).setClickable(false);
              }
          }
      }
      
  }

  /**
   * Refills the same list object from storage, so the adapter sees the new, title-sorted contents
   * after the notify call.
   */
  final void reloadBookmarks()
  {
      this.bookmarks.clear();
      this.bookmarks.addAll(this.bookmarksManager
              .getBookmarks(this.uniqueName));
      this.adapter.notifyDataSetChanged();
  }

  @Override
  public final void onStart()
  {
    super.onStart();
    // An empty or missing list always gets the icon tip; otherwise one of two text tips or the
    // icon tip is picked at random, each with chance one in three.
    if (this.bookmarks == null || this.bookmarks.size() <= 0)
    {
      showIconFooter();
    }
    else if (this.inflater != null)
    {
      int number = this.random.nextInt(3);
      int text;
      switch (number)
      {
      case 0:
        text = R.string.bookmarksTipText2;
        showFooterText(text);
        break;
      case 1:
        text = R.string.bookmarksTipText3;
        showFooterText(text);
        break;
      case 2:
        showIconFooter();
        break;
      default:
        break;
      } 
    }
  }

  /**
   * Replaces any earlier footer with the text footer showing the given string resource; a failure
   * while building it is printed and no footer is added.
   */
  private void showFooterText(final int textRsId)
  {
    if(this.listView.getFooterViewsCount() > 0)
    {
        if(this.footerView != null) this.listView.removeFooterView(this.footerView);
    }

    try
    {
      this.footerView = inflater.inflate(R.layout.bookmarks_footer,
          null, false);
      TextView tv = (TextView) this.footerView.findViewById(R.id.bookmarksTipText);
      tv.setText(getResources().getString(textRsId));
      this.listView.addFooterView(this.footerView);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  private void showIconFooter()
  {

    try
    {
        if(this.listView.getFooterViewsCount() > 0)
        {
            if(this.footerView != null) this.listView.removeFooterView(this.footerView);
        }
        
      this.footerView = inflater.inflate(
          R.layout.bookmarks_footer_icon, null, false);
      TextView tv = (TextView) this.footerView.findViewById(R.id.bookmarksTipText);
      String text = getResources().getString(R.string.bookmarksTipText1);
      // "#I#" marks where the bookmark icon is drawn
      int index = text.indexOf("#I#");

      SpannableString ss = new SpannableString(text);

      Drawable d = getResources().getDrawable(R.drawable.bookmark_active);
      // The drawable is drawn at its intrinsic size over the three marker characters, which the
      // bookmarksTipText1 resource must contain for setSpan to succeed.
      d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
      ImageSpan span = new ImageSpan(d);
      ss.setSpan(span, index, index + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tv.setText(ss, TextView.BufferType.SPANNABLE);

      this.listView.addFooterView(this.footerView);
         }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Removes the bookmark with the given path from the list
   */
  @Override
  public final void onItemSelected(final String bookmarkPath)
  {
      if(this.bookmarks != null && this.adapter != null)
      {
          // Only the first entry whose path matches is removed, and only from this list; an empty
          // path or no match leaves it unchanged.
          int index = -1;
          if(!"".equals(bookmarkPath))
          {
              for( int i = 0;i < this.bookmarks.size();i++)
              {
                  if(bookmarkPath.equals(this.bookmarks.get(i).path))
                  {
                      index = i;
                      break;
                  }
              }
          }
          if(index != -1)
          {
              this.bookmarks.remove(index);
              this.adapter.notifyDataSetChanged();
          }
      }
  }

  @Override
  public final void onDismiss()
  {
      // Reload the bookmark list items
      reloadBookmarks();
  }
  
  /**
   * Positions outside the list, such as INVALID_POSITION from a tap on no row, are ignored.
   */
  private void openBookmark(int position)
  {
      if (position >= 0 && position < this.bookmarks.size())
      {
          BookmarkModel bookmarkModel = this.bookmarks.get(position);
          if (bookmarkModel != null)
          {
              Log.d("BookmarksFragment",
                      "openBookmarkActivity:" + bookmarkModel.toString());

              Intent intent;
              // Tablets open ContentAreaActivity, other devices ContentViewActivity; both receive
              // the original title, the path and the saved scroll offset.
              if (GTKApp.isTablet())
              {
                  intent = new Intent(getActivity(),
                          ContentAreaActivity.class);
              }
              else
              {
                  intent = new Intent(getActivity(),
                          ContentViewActivity.class);
              }
              intent.putExtra("CONTENT_TITLE", bookmarkModel.originalTitle);
              intent.putExtra("CONTENT_FILE", bookmarkModel.path);
              intent.putExtra("CONTENT_SCROLLY", bookmarkModel.scrollY);
              startActivity(intent);
          }
      }
      
  }
  
  /**
   * Maps an adapter position to its visible child view. Example: with first visible position 5 and
   * no headers, position 7 is child 2; rows scrolled off screen give null.
   */
  private View getBookmarkView(int position)
  {
      final int firstPosition = this.listView.getFirstVisiblePosition() - this.listView.getHeaderViewsCount();
      
      int childIndex = position - firstPosition;
      
      if( childIndex >= 0 && childIndex < this.listView.getChildCount())
          return this.listView.getChildAt(childIndex);
      
      return null;
  }
}
