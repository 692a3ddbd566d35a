/*
 * Declares one callback that receives a comment count as text.
 */
package app.home.fragment;

public interface CountListener {
    void onCommentCountChanged(String count);
}
