/*
 * Callback with one method for each direction of an expand or collapse change.
 */
package com.valraren.gamesdk.widgets;

public interface ExpandCollapseCallback {
    void onExpand();

    void onCollapse();
}
