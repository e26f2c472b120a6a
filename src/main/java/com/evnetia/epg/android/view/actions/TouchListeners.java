/*
 * Touch handlers for guide rows that act when the finger lifts (ACTION_UP, value 1). The favourite
 * handler toggles a row in the editor's selection. A selected favourite is removed from the store,
 * the selection and the editor's list, ending edit mode once the adapter is empty, while an
 * unselected one joins the selection and turns edit mode on. The channel handler opens the
 * configuration screen when the guide settings are not configured, or the channel browser
 * otherwise, for the selected device entry. Both show the view pressed only on ACTION_DOWN (value
 * 0).
 */
package com.evnetia.epg.android.view.actions;

import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.FavoriteEditor;

public final class TouchListeners
{
    public static final class FavoriteTouchListener
            implements android.view.View.OnTouchListener
    {

        @Override
        public final boolean onTouch(View view, MotionEvent motionevent)
        {
            boolean flag = true;
            if (motionevent.getAction() == 1)
            {
                Integer integer = (Integer)view.getTag();
                com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem favouriteitem = (com.evnetia.android.havaplayer.storage.ChannelFavourites.FavouriteItem)adapter.getItem(integer.intValue());
                if (editor.getSelectedFavorites().contains(favouriteitem))
                {
                    editor.getFavoriteStore().removeFavourite(editor.havaName, editor.getFavoriteFilter(), favouriteitem.programServiceId);
                    editor.getSelectedFavorites().remove(favouriteitem);
                    // Removal is by the tag's position, so the tag must match the item's index in
                    // the editor's list.
                    editor.getFavorites().remove(integer.intValue());
                    // Refreshing after the list change keeps the adapter's count current for the
                    // empty check below.
                    adapter.notifyDataSetChanged();
                    if (adapter.getCount() == 0)
                        editor.setEditMode(false);
                } else
                {
                    editor.getSelectedFavorites().add(favouriteitem);
                    adapter.notifyDataSetChanged();
                    if (!editor.isEditMode())
                        editor.setEditMode(flag);
                }
            }
            if (motionevent.getAction() == 0)
                view.setPressed(flag);
            else
                view.setPressed(false);
            // Returning true consumes the touch, so the view keeps receiving the rest of the
            // gesture.
            return flag;
        }

        FavoriteEditor editor;
        BaseAdapter adapter;

        public FavoriteTouchListener(FavoriteEditor favoriteeditor, BaseAdapter baseadapter)
        {
            editor = favoriteeditor;
            adapter = baseadapter;
        }
    }


    public static final class ChannelTouchListener
            implements android.view.View.OnTouchListener
    {

        @Override
        public final boolean onTouch(View view, MotionEvent motionevent)
        {
            boolean flag = true;
            if (motionevent.getAction() == 1)
                if (!EpgManager.getInstance().getSettings().isConfigured())
                {
                    HavaEntry havaentry = HavaManager.getInstance(activity.getApplicationContext()).getSelectedEntry();
                    // Passes the selected entry's name with the activity's address and video
                    // input; the remaining arguments are fixed values.
                    GuideLauncher.openConfiguration(activity, havaentry.getName(), activity.havaIp, activity.videoInput, 1, null, null, null, 0, 0);
                } else
                {
                    GuideLauncher.openChannelBrowser(activity, HavaManager.getInstance(activity.getApplicationContext()).getSelectedEntry().getName(), activity.havaIp, activity.videoInput);
                }
            if (motionevent.getAction() == 0)
                view.setPressed(flag);
            else
                view.setPressed(false);
            // Returns false, so this handler does not consume the touch.
            return false;
        }

        private HBaseHttpActivity activity;

        public ChannelTouchListener(HBaseHttpActivity hbasehttpactivity)
        {
            activity = null;
            activity = hbasehttpactivity;
        }
    }
}
