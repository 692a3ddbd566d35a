/*
 * Receives the body text of an API request on the main thread, as ApiClient delivers it.
 */
package app.home.fragment;

public interface ApiCallback {
    void onResponse(String response);
}
