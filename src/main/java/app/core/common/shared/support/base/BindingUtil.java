/*
 * Sets an activity's layout, then binds the block-list views found anywhere under the window's
 * decor view.
 */
package app.core.common.shared.support.base;

import android.app.Activity;

public class BindingUtil {

    public static ActivityUserBlockListBinding setContentView(Activity activity, int layout) {
        activity.setContentView(layout);
        return new ActivityUserBlockListBinding(activity.getWindow().getDecorView());
    }
}
