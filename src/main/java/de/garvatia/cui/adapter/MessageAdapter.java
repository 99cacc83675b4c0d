/*
 * Feeds a RecyclerView from a list of ViewItem objects that the caller passes in and that is kept
 * by reference. getItemViewType maps each item's class to a number, and onCreateViewHolder
 * inflates the matching bubble layout for that number. onBindViewHolder then fills in text only
 * when the item class and the holder class pair up. A card's image, link, header and footer views
 * are added to its row when the row is attached to the window and removed again when it is
 * detached, so the same child views move in and out instead of being created during binding. A
 * spacer item can be added and later removed as a loading placeholder.
 */
package de.garvatia.cui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.bean.view.ButtonItem;
import de.garvatia.cui.bean.view.CardItem;
import de.garvatia.cui.bean.view.LabelItem;
import de.garvatia.cui.bean.view.SpacerItem;
import de.garvatia.cui.bean.view.TextItem;
import de.garvatia.cui.bean.view.ViewItem;
import de.garvatia.cui.selectable.SelectableContent;
import de.garvatia.cui.selectable.SelectableImage;
import de.garvatia.cui.selectable.SelectableImageLarge;
import de.garvatia.cui.selectable.SelectableMovieLarge;
import de.garvatia.cui.viewholder.BaseViewHolder;
import de.garvatia.cui.viewholder.BodyViewHolder;
import de.garvatia.cui.viewholder.ExamplesViewHolder;
import de.garvatia.cui.viewholder.LoadingViewHolder;
import de.garvatia.cui.viewholder.TextContentViewHolder;
import de.garvatia.cui.viewholder.TextViewHolder;
import de.garvatia.cui.viewholder.TitleViewHolder;

import java.util.List;

public final class MessageAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Public and shared with the caller; changing it directly skips the notify calls that the
     * RecyclerView relies on to stay in step.
     */
    public final List<ViewItem> items;
    /**
     * -1 means no placeholder has been added yet, and removePlaceholderItem then does nothing.
     */
    private int placeholderPosition = -1;

    public MessageAdapter(Context context, List<ViewItem> items) {
        this.context = context;
        this.items = items;
    }

    // view types: 0 intro, 1 label with title, 2 plain text, 3 card, 4 query, 5 loading
    @NonNull
    private BaseViewHolder createViewHolder(int type) {
        // Layouts are inflated with a null parent, so the layout_ attributes on their root
        // elements are not applied.
        try {
            LayoutInflater lf = LayoutInflater.from(context);
            switch (type) {

                case 3:
                    View viewSelection = lf.inflate(R.layout.bubble_selection, null);
                    return new TextContentViewHolder(viewSelection);

                case 4:
                    View viewQuery = lf.inflate(R.layout.bubble_query, null);
                    return new BodyViewHolder(viewQuery);

                case 5:
                    View viewLoading = lf.inflate(R.layout.bubble_loading, null);
                    return new LoadingViewHolder(viewLoading);

                case 1:
                    View viewInfo = lf.inflate(R.layout.bubble_info, null);
                    return new TitleViewHolder(viewInfo);

                case 0:
                    View viewExamples = lf.inflate(R.layout.bubble_intro, null);
                    return new ExamplesViewHolder(viewExamples);

                // Covers type 2 and any unknown number, including the -1 from getItemViewType, so
                // every item still gets a text row.
                default:
                    View viewText = lf.inflate(R.layout.bubble_text, null);
                    return new TextViewHolder(viewText);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Falls back to a plain TextView so the RecyclerView still receives a holder instead
            // of an exception.
            TextView view = new TextView(this.context);
            view.setText("Error occoured");
            return new TextViewHolder(view);
        }
    }

    /**
     * Remembers where the spacer landed so removePlaceholderItem can take it out. The spacer is
     * appended last, so its index is size minus one.
     */
    public final void addPlaceholderItem() {
        try {
            SpacerItem item = new SpacerItem();
            addItem(item);
            this.placeholderPosition = items.indexOf(item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void addItem(ViewItem item) {
        try {
            items.add(item);
            // The new item is always last, so its insertion is announced at size minus one.
            notifyItemInserted(items.size() - 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void removeItem(int position) {
        try {
            // Positions outside 0 to size minus one are ignored without notice.
            if ((position < items.size()) && (position >= 0)) {
                items.remove(position);
                // A range of one has the same effect as a single-item removal; the rows below
                // shift up by one.
                notifyItemRangeRemoved(position, 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * placeholderPosition is not cleared or shifted after a removal, so a second call, or removals
     * before this index, will remove whatever item now sits there.
     */
    public final void removePlaceholderItem() {
        try {
            if (this.placeholderPosition >= 0) {
                removeItem(this.placeholderPosition);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public final ViewItem getItem(int position) {
        // Returns null for a missing list or for an index outside 0 to size minus one.
        if ((items != null) && (position < items.size()) && (position >= 0)) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public final int getItemCount() {
        return this.items != null ? items.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        try {
            // The checks run in order and the first matching class wins.
            ViewItem item = items.get(position);

            if (item instanceof ButtonItem) {
                return 0;
            }

            if (item instanceof CardItem) {
                return 3;
            }

            if (item instanceof LabelItem) {
                LabelItem labelItem = (LabelItem) item;
                // A LabelItem with a null label is shown as plain text (type 2). A non-null but
                // empty label still gets the title layout, and onBindViewHolder then hides that
                // title.
                if (labelItem.label != null) {
                    return 1;
                } else {
                    return 2;
                }
            }

            if (item instanceof TextItem) {
                return 4;
            }

            if (item instanceof SpacerItem) {
                return 5;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // On any failure the row is treated as plain text.
            return 2;
        }

        // Returned for item classes not listed above; the default branch of createViewHolder turns
        // it into a text row.
        return -1;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        BaseViewHolder holder = (BaseViewHolder) viewHolder;
        // Negative positions and positions past the end of the list return without binding
        // anything.
        if (position < 0) {
            return;
        }

        try {
            if (position >= items.size()) {
                return;
            }

            // Only the item and holder pairs below set text; any other pairing, such as a spacer
            // with the loading holder, gets just the long-click listener.
            final ViewItem item = items.get(position);

            if (item instanceof ButtonItem && holder instanceof ExamplesViewHolder) {
                ExamplesViewHolder examplesViewHolder = (ExamplesViewHolder) holder;
                ButtonItem buttonItem = (ButtonItem) item;

                String title = buttonItem.title;
                // Update title TextView
                try {
                    examplesViewHolder.titleView.setText(title);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                String body = buttonItem.subtitle;
                // Update body TextView
                try {
                    examplesViewHolder.bodyView.setText(body);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Example links are added only while the holder has none, so binding again adds no
                // duplicates.
                if (!examplesViewHolder.hasExamples()) {
                    String[] options = buttonItem.options;
                    View.OnClickListener onClick = buttonItem.clickListener;
                    try {
                        for (String s : options) {
                            // Add new TextView to content layout for every example
                            TextView tv = new TextView(examplesViewHolder.itemView.getContext());
                            tv.setText(s);
                            tv.setTextAppearance(examplesViewHolder.itemView.getContext(), R.style.LinkText);
                            tv.setOnClickListener(onClick);

                            examplesViewHolder.examplesLayout.addView(tv);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else if (item instanceof LabelItem && holder instanceof TitleViewHolder) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                LabelItem labelItem = (LabelItem) item;

                // Title and body visibility are set on every bind, whether shown or hidden, so a
                // recycled holder does not keep the previous row's text showing when the new text
                // is null or empty.
                if (TextUtils.isEmpty(labelItem.label)) {
                    titleViewHolder.setTitleVisibility(View.GONE);
                } else {
                    titleViewHolder.setTitleVisibility(View.VISIBLE);

                    String s = labelItem.label;
                    // Update title TextView
                    try {
                        titleViewHolder.titleView.setText(s);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // Update body TextView
                if (TextUtils.isEmpty(labelItem.value)) {
                    titleViewHolder.setBodyVisibility(View.GONE);
                } else {
                    titleViewHolder.setBodyVisibility(View.VISIBLE);

                    String s = labelItem.value;
                    try {
                        titleViewHolder.bodyView.setText(s);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else if (item instanceof LabelItem && holder instanceof TextViewHolder) {
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                LabelItem labelItem = (LabelItem) item;

                // Only the value is shown here, because a label reaching this holder was null:
                // non-null labels go to the title layout.
                String s = labelItem.value;
                try {
                    textViewHolder.textView.setText(s);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (item instanceof CardItem && holder instanceof TextContentViewHolder) {
                TextContentViewHolder viewHolderTextContent = (TextContentViewHolder) holder;
                CardItem cardItem = (CardItem) item;

                String s = cardItem.text;
                try {
                    viewHolderTextContent.textView.setText(s);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (item instanceof TextItem && holder instanceof BodyViewHolder) {
                BodyViewHolder viewHolderBodyText = (BodyViewHolder) holder;
                TextItem textItem = (TextItem) item;

                String s = textItem.text;
                try {
                    viewHolderBodyText.bodyView.setText(s);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Each bind replaces the previous listener with one that captures this position's
            // item. The action's return value decides whether the long click is consumed, and rows
            // without an action return false.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (item != null && item.action != null) {
                        return item.action.onAction(item);
                    }
                    return false;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createViewHolder(viewType);
    }

    @Override
    public final void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        BaseViewHolder holder = (BaseViewHolder) viewHolder;
        try {
            // If the holder has no adapter position, get throws and the catch skips adding the
            // card content.
            final ViewItem item = items.get(holder.getAdapterPosition());

            if (holder instanceof TextContentViewHolder && item instanceof CardItem) {
                TextContentViewHolder viewHolderCard = (TextContentViewHolder) holder;
                CardItem cardItem = (CardItem) item;

                // The images and links are view objects held by the card item and added as they
                // are; when one still has another parent, addView throws and the per-view catch
                // skips only that view.
                for (SelectableImageLarge img : cardItem.images) {
                    try {
                        viewHolderCard.contentLayout.addView(img);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                for (SelectableImage link : cardItem.links) {
                    try {
                        viewHolderCard.contentLayout.addView(link);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // The footer comes after the images and links; the header is put first in
                // contentLayout.
                addFooter(viewHolderCard, cardItem.footer);
                addHeader(viewHolderCard, cardItem.header);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addHeader(TextContentViewHolder holder, SelectableContent header) {
        try {
            if (header != null) {
                // Index 0 puts the header above the images, links and footer, even though it is
                // added after them.
                holder.contentLayout.addView(header, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void addFooter(TextContentViewHolder holder, SelectableMovieLarge footer) {
        try {
            if (footer != null) {
                holder.contentLayout.addView(footer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        BaseViewHolder holder = (BaseViewHolder) viewHolder;

        try {
            if (holder instanceof TextContentViewHolder) {
                TextContentViewHolder viewHolderCard = (TextContentViewHolder) holder;

                try {
                    // Empties the content layout so that the next attach can add the same card
                    // views again; otherwise they would keep this parent and the later addView
                    // calls would throw.
                    viewHolderCard.contentLayout.removeAllViews();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
