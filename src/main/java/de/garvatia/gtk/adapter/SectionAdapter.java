/*
 * Lists FAQ section names with ArrayAdapter's default binding, which writes each name into the
 * section_label view of the section row layout, and adds an icon chosen by the row's position.
 * Positions 1 to 4 each get their own icon; 0 and anything above 4 get the general one, the same
 * mapping FaqExpandableAdapter uses for its headers.
 */
package de.garvatia.gtk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.porsche.cn.goodtoknow.R;

/**
 * Custom Adapter Class for rendering the FAQ sections with their icons.
 *
 */

public final class SectionAdapter extends ArrayAdapter<String> {

    private Context context;


    /* Public Methods */

    public SectionAdapter(@NonNull Context context, @NonNull String[] sections)
    {
        // ArrayAdapter inflates this layout and writes each string into R.id.section_label.
        super(context, R.layout.connect_faq_section_list_item, R.id.section_label, sections);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // The superclass handles recycling and the label; the icon is set on every call because a
        // reused row may still carry another position's icon.
        View view = super.getView(position, convertView, parent);
        ImageView icon = (ImageView) view.findViewById(R.id.section_icon);
        switch (position)
        {
            case 1:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_usage));
                break;
            case 2:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_management));
                break;
            case 3:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_trouble));
                break;
            case 4:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_other));
                break;
            default:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_general));
        }

        return view;
    }
}
