/*
 * Receives an Unblock tap with the row's current adapter position and the user's name.
 */
package app.core.common.shared.support.base;

public interface OnUnblockListener {
    void onUnblockRequested(int position, String name);
}
