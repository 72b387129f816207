package com.evtevik.khmersong;

/**
 * The drawer menu's listener contract: the host is told the position of the item picked.
 */
public class MenuFragment {

    public interface DrawerListener {
        /**
         * Called with the position of the item picked in the drawer.
         */
        void onDrawerItemSelected(int position);
    }
}
