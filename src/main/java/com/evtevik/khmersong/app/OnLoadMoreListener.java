/*
 * Single-method callback interface; implementers supply onLoadMore, which takes no arguments and
 * returns nothing.
 */
package com.evtevik.khmersong.app;

public interface OnLoadMoreListener {
    void onLoadMore();
}
