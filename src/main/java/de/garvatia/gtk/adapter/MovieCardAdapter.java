/*
 * Supplies the cards of one horizontal row, built either from a list of clips or from an array of
 * chapters; each constructor sets one source, and getItemCount and onBindViewHolder check clips
 * before chapters. Binding sets the caption, duration and right margin, hands the clip or chapter
 * to the MovieClipView, and sets a cover bitmap that bindCover loads, scales to thumbWidth and
 * stores in the owning MovieGroupAdapter's shared bitmapCache. On an OutOfMemoryError the adapter
 * halves thumbWidth and asks the owner to replace its cache, so later covers are scaled into
 * smaller bitmaps.
 */
package de.garvatia.gtk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.MovieClipView2;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.gui.view.MovieClipView;

import java.io.InputStream;
import java.util.List;

public final class MovieCardAdapter extends RecyclerView.Adapter {
    
    private Context context;
    private List<MovieClipView2> clips;
    private de.garvatia.gtk.MovieClipGroupView[] chapters;
    private MovieGroupAdapter owner;
    /**
     * Cover width in pixels; -1 until the first bind measures it, and halved after each
     * OutOfMemoryError.
     */
    private int thumbWidth = -1;
    
    public MovieCardAdapter(final MovieGroupAdapter adapter, final List<MovieClipView2> clips, final Context context) {
        this.clips = clips;
        this.context = context;
        this.owner = adapter;
    }
    
    public MovieCardAdapter(final MovieGroupAdapter adapter, final de.garvatia.gtk.MovieClipGroupView[] chapters, final Context context) {
        this.chapters = chapters;
        this.context = context;
        this.owner = adapter;
    }

    public static final class CardHolder extends RecyclerView.ViewHolder {
        
        public GTKCardView card;    

        public CardHolder(final View itemView) {
            super(itemView);
            try {
                this.card = (GTKCardView) itemView.findViewById(R.id.card);
            } 
            catch (final Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any failure; after an OutOfMemoryError the current cover stays unset, but
     * the halved thumbWidth applies to covers scaled afterwards.
     */
    private Bitmap scaleBitmap(Bitmap original, int width, int height) {
       Bitmap result = null;
       try {        
           result = Bitmap.createScaledBitmap(original, width, height, false);
        } catch (Throwable t) {
          if(t instanceof OutOfMemoryError) { 
              if (owner != null) {
              this.thumbWidth = this.thumbWidth / 2;
              owner.clearBitmapCache();
              System.gc();
              }
          }
          t.printStackTrace();
        }
       return result;
    }
    
    /**
     * Decodes the item's stream at full size and closes it in finally, ignoring close errors;
     * returns null when opening or decoding fails.
     */
    private Bitmap loadCoverBitmap(de.garvatia.gtk.data.MovieItem mi)
    {
        InputStream photoStream = null;
        Bitmap result = null;
        try {
        	photoStream = mi.openStream();
        	result = BitmapFactory.decodeStream(photoStream);
        	
        } catch (Throwable t) {
          if(t instanceof OutOfMemoryError) { 
              if (owner != null) {
              this.thumbWidth = this.thumbWidth / 2;
              owner.clearBitmapCache();
              System.gc();
              }
          }
          t.printStackTrace();
     	   result = null;
        } finally {
        	if (photoStream != null) {
        		try {
        			photoStream.close();
        		} catch (Exception e) {
        		}
        	}
        }
        return result; 
	}

	@SuppressLint("NewApi")
    private static CardHolder createCardHolder(final ViewGroup parent) {
        try {
            final MovieClipView clipView = (MovieClipView)LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_list_item_card_tablet, parent, false);
            return new CardHolder(clipView);
        } 
        catch (final Throwable t) {
            t.printStackTrace();
            return new CardHolder(new TextView(parent.getContext()));
        }
    }

    /**
     * Looks up the cover under the item's src and padded number joined by "@", and loads and
     * scales it only on a miss. The height keeps the source aspect ratio: a 1600x900 image with
     * thumbWidth 300 gives ratio 1.777..., so the height is (int)(300 / 1.777...) = 168. If
     * loading or scaling fails, nothing is stored and the final lookup hands null to
     * setBackground; after an OutOfMemoryError that lookup reads the owner's freshly replaced,
     * empty map.
     */
    private void bindCover(GTKCardView card, de.garvatia.gtk.data.MovieItem itm) {
    synchronized (this.owner.bitmapCache) {
    	String compoundKey = itm.src + "@" + itm.getPaddedNumber();
        Bitmap ibmp = null;
        if(!this.owner.bitmapCache.containsKey(compoundKey)) {
            ibmp = this.loadCoverBitmap(itm);
            if(ibmp != null) {
                double ratio = (double)ibmp.getWidth() / (double)ibmp.getHeight();
                int scaledWidth = this.thumbWidth;
                int scaledHeight = (int)(scaledWidth / ratio);
                try {
	                Bitmap scaledImage = scaleBitmap(ibmp, scaledWidth, scaledHeight);
	                if (scaledImage != null) {
	                    this.owner.bitmapCache.put(compoundKey, scaledImage);
	                }
                } catch (Throwable t) {
                	if (t instanceof OutOfMemoryError) {
                		if (this.owner != null) {
                			this.thumbWidth = this.thumbWidth / 2;
                			this.owner.clearBitmapCache();
                			System.gc();
                		}
                	}
                }
            }
        }
        card.setBackground(this.owner.bitmapCache.get(compoundKey));
    	}
    }

    @Override
    public int getItemCount() {
        int result = 0;
        // Clips take precedence; with neither source set the row has no cards.
        if(this.clips != null) {
            result = this.clips.size();
        }

        else if(this.chapters != null) {
            result = this.chapters.length;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final CardHolder cardHolder = (CardHolder)holder;
        try {
            // The last card drops its right margin so the row ends flush; the others keep the
            // layout's 8dp, also when their holder showed the last card before.
            boolean lastItem = this.clips != null && position + 1 >= this.clips.size() || this.chapters != null && position + 1 >= this.chapters.length;
            if(lastItem) {
               ((RelativeLayout.LayoutParams)cardHolder.card.getLayoutParams()).rightMargin = 0;
            } else {
               ((RelativeLayout.LayoutParams)cardHolder.card.getLayoutParams()).rightMargin = de.garvatia.gtk.gui.DensityUtils.dpToPx(8, this.context);
            }

            // Measured once, from the first card bound: a card layout width of 400 px gives a
            // thumbWidth of 300 for every later cover of this adapter.
            if(this.thumbWidth < 0) {
               this.thumbWidth = (int)(cardHolder.card.getLayoutParams().width * 0.75F);
            }

            de.garvatia.gtk.data.MovieItem itm = null;
            if(this.clips != null) {
               MovieClipView2 clip = this.clips.get(position);
               itm = clip.clip;
               cardHolder.card.setCaption(itm.title);
               cardHolder.card.setDuration(de.garvatia.gtk.data.MovieItem.formatTime(itm.getDuration()));
               ((MovieClipView)cardHolder.itemView).setMovieClip(clip);
               this.bindCover(cardHolder.card, itm);
            }
            else if(this.chapters != null) {
               de.garvatia.gtk.MovieClipGroupView cgv = this.chapters[position];               
               cardHolder.card.setCaption(cgv.title);
               cardHolder.card.setDuration(de.garvatia.gtk.data.MovieItem.formatTime(cgv.durationSeconds));
               ((MovieClipView)cardHolder.itemView).setMovieClipChapter(cgv);
               // A chapter's cover is the cover of its first clip, so each chapter needs at least
               // one clip.
               this.bindCover(cardHolder.card, cgv.clips[0]);
            }
        }
        catch(Throwable t) {
           // Any failure ends this bind early and is only printed, which can leave the card partly
           // filled.
           t.printStackTrace();
        }

    }

    @Override
    @SuppressLint("NewApi")
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createCardHolder(parent);
    }
}
