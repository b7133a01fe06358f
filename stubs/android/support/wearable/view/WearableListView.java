/*
 * Stand-in for the Wearable Support Library's WearableListView, which no registry serves: only
 * the click listener and the view holder that this app names.
 */
package android.support.wearable.view;

import android.view.View;

public class WearableListView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
