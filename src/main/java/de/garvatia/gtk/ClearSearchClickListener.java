/*
 * Click handler that toggles the map fragment's sliding pane and clears focus from its search
 * field.
 */
package de.garvatia.gtk;

import android.view.View;

final class ClearSearchClickListener implements View.OnClickListener {
    private final MapDealerFragment mdf;

    ClearSearchClickListener(MapDealerFragment mdf){
        this.mdf = mdf;
    }

    @Override
    public void onClick(View v){
        this.mdf.views.slidingPane.toggle();
        this.mdf.views.searchText.clearFocus();

    }
}
