/*
 * Shows a video's comments and lets the user add one. onCreateView builds the list and asks for
 * showVideoComments at once, and sending asks for postComment. Both answers go to showComments,
 * which refills the comments list and the count text. Only the answer to a post reports the new
 * count to the CountListener.
 */
package app.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belretro.tikitlite.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The comments of one video (arguments video_id, user_id), over the feed: lists them from the API
 * and posts a new one, then reports the new count to the listener.
 */
public class CommentsFragment extends Fragment {
    /**
     * The count shown before the first answer arrives; after that, the text follows the list size.
     */
    private final int commentCount;
    private final CountListener countListener;
    /**
     * The adapter's backing list, refilled in place so the adapter keeps seeing the same object.
     */
    private final ArrayList<String> comments = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView countText;

    public CommentsFragment(int commentCount, CountListener countListener) {
        this.commentCount = commentCount;
        this.countListener = countListener;
    }

    /** The fragment manager restores an open screen with this; its page is gone, so none hears the count. */
    public CommentsFragment() {
        this(0, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        countText = view.findViewById(R.id.comment_count);
        countText.setText(commentCount + " comments");
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, comments);
        ((ListView) view.findViewById(R.id.comments_list)).setAdapter(adapter);
        EditText commentEdit = view.findViewById(R.id.comment_edit);
        view.findViewById(R.id.send_btn).setOnClickListener(v -> postComment(commentEdit));
        ApiClient.post(requireContext(), "showVideoComments", params(), response -> showComments(response, false));
        return view;
    }

    /**
     * fb_id is the stored "u_id", or "0" when none is stored. requireArguments throws if the
     * fragment was created without arguments.
     */
    private JSONObject params() {
        JSONObject params = new JSONObject();
        try {
            params.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
            params.put("video_id", requireArguments().getString("video_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private void postComment(EditText commentEdit) {
        String comment = commentEdit.getText().toString().trim();
        // Blank or whitespace-only text sends nothing.
        if (comment.isEmpty()) {
            return;
        }
        JSONObject params = params();
        try {
            params.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared before the answer comes, so the box is empty even if the post fails.
        commentEdit.setText("");
        // The post answer is read like the list answer: code "200", with the full comment list in
        // msg.
        ApiClient.post(requireContext(), "postComment", params, response -> showComments(response, true));
    }

    private void showComments(String response, boolean posted) {
        try {
            JSONObject object = new JSONObject(response);
            // A failed request, such as ApiClient's code "0" body, leaves the list as it was.
            if (!object.optString("code").equals("200") || adapter == null) {
                return;
            }
            JSONArray array = object.getJSONArray("msg");
            comments.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject comment = array.getJSONObject(i);
                // For example, {"user_info":{"username":"ann"},"comments":"nice"} becomes the row
                // "ann: nice".
                comments.add(comment.getJSONObject("user_info").optString("username") + ": " + comment.optString("comments"));
            }
            adapter.notifyDataSetChanged();
            countText.setText(comments.size() + " comments");
            // Reported only after a post, since loading the list does not change the count.
            if (posted && countListener != null) {
                countListener.onCommentCountChanged(String.valueOf(comments.size()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
