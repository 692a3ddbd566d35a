package app.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * The video's action sheet: a row per action; a tap closes it and hands {"action": word} back.
 * Delete is offered only on the signed-in user's own video (arguments video_id, user_id).
 */
public class VideoActionSheet extends DialogFragment {
    private static final String[][] ACTIONS = {
            {"save", "Save Video"}, {"gifedit", "Create GIF"}, {"whatsApp", "WhatsApp"},
            {"Facebook", "Facebook"}, {"Messanger", "Messenger"}, {"Instagram", "Instagram"},
            {"report", "Report"}, {"delete", "Delete"}};

    public interface OnActionListener {
        void onAction(Bundle args);
    }

    private final OnActionListener listener;

    public VideoActionSheet(String videoId, OnActionListener listener) {
        this.listener = listener;
    }

    /** The fragment manager restores an open sheet with this; with no feed item to act on, it closes. */
    public VideoActionSheet() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        String userId = requireArguments().getString("user_id");
        boolean own = userId != null && userId.equals(AppPrefs.prefs.getString("u_id", null));
        for (String[] action : ACTIONS) {
            if (action[0].equals("delete") && !own) {
                continue;
            }
            TextView row = new TextView(requireContext());
            row.setText(action[1]);
            row.setTag(action[0]);
            row.setPadding(40, 30, 40, 30);
            row.setOnClickListener(v -> {
                dismiss();
                Bundle args = new Bundle();
                args.putString("action", action[0]);
                listener.onAction(args);
            });
            rows.addView(row);
        }
        return rows;
    }
}
