package app.home.fragment;

import java.util.ArrayList;

/**
 * The answer of a like or delete request: onSuccess on code 200, onFailure otherwise.
 */
public interface DeleteCallback {
    void onSuccess(String response);

    void onFailure(String error);

    void onListReceived(ArrayList list);
}
