/*
 * Robolectric tests for reporting and blocking a video's uploader as user u2, through the page's
 * vertical popup menu, the action sheet opened by the share button, and the block-list screen.
 * Helpers open the popup, call its click listener directly, fill in and submit the reason dialog,
 * and press alert buttons. Assertions read the reports and block pairs recorded by Host.server,
 * and each VideoItem's isBlocked flag, "1" or "0".
 */
package app.home.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belretro.tikitlite.R;
import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;
import com.belretro.tikitlite.indian.blockUserList.UserBlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportBlockTest {
    private MainMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before launch, so the requests in these tests carry fb_id u2, as the report maps
        // show.
        AppPrefs.prefs.edit().putString("u_id", "u2").commit();
        activity = Host.start().get();
        Host.waitFor(() -> Host.currentPage(activity) != null);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private HomeVideoFragment swipeTo(int position) {
        HomeFragment home = Host.home(activity);
        // The pager clamps to the pages that exist, so the test waits until the feed is long
        // enough before turning.
        Host.waitFor(() -> activity.homeController.getFeedState().getVideoList().size() > position);
        home.viewPager.setCurrentItem(position, false);
        Host.waitFor(() -> Host.currentPage(activity) != null && Host.currentPage(activity).pagePosition == position);
        return Host.currentPage(activity);
    }

    private Menu openMenu(HomeVideoFragment page) {
        page.viewHolder.verticalMenuIcon.performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void clickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's own click listener with the item found by id, rather than tapping a
        // shown row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private Dialog submitReason(String reason) {
        // Acts on whatever dialog is latest, so the report and block dialogs share this helper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reason)).setText(reason);
        dialog.findViewById(R.id.submit).performClick();
        return dialog;
    }

    private void waitForToast(String text) {
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void verticalMenuOffersReportBlockAndBlockList() {
        Menu menu = openMenu(Host.currentPage(activity));
        // The third item is checked by id only.
        assertEquals(3, menu.size());
        assertEquals("Report", menu.getItem(0).getTitle());
        assertEquals("Block", menu.getItem(1).getTitle());
        assertEquals(R.id.blockList, menu.getItem(2).getItemId());
    }

    @Test
    public void reportNeedsReasonThenIsSentAndAnswered() {
        openMenu(Host.currentPage(activity));
        clickMenuItem(R.id.report);
        Dialog dialog = submitReason("");
        assertEquals("Please Enter Reason", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(Host.server.reports.isEmpty());

        submitReason("Spam");
        waitForToast("Report submitted");
        assertFalse(dialog.isShowing());
        assertEquals(Map.of("fb_id", "u2", "video_id", "v1", "reason", "Spam"), Host.server.reports.get(0));
    }

    @Test
    public void blockSetsFlagAndNextMenuOffersUnBlock() {
        // v2 belongs to u3; after the block, the item's isBlocked is "1" and the rebuilt menu
        // offers unBlock in place of Block.
        HomeVideoFragment page = swipeTo(1);
        openMenu(page);
        clickMenuItem(R.id.block);
        assertEquals("Block", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        submitReason("Rude");
        waitForToast("User blocked");
        assertTrue(Host.server.isBlocked("u2", "u3"));
        assertEquals("1", page.videoItem.isBlocked);

        Menu menu = openMenu(page);
        assertNotNull(menu.findItem(R.id.unBlock));
        assertNull(menu.findItem(R.id.block));
    }

    @Test
    public void unBlockAsksThenClearsFlag() {
        // Turns through page 1 so that page 2 exists; v3's uploader u4 is offered unBlock in the
        // menu, which the positive answer carries out.
        swipeTo(1);
        HomeVideoFragment page = swipeTo(2);
        assertEquals("u4", page.videoItem.fbId);
        openMenu(page);
        clickMenuItem(R.id.unBlock);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast("User unblocked");
        assertFalse(Host.server.isBlocked("u2", "u4"));
        assertEquals("0", page.videoItem.isBlocked);
    }

    @Test
    public void blockListShowsBlockedUsersAndUnblocksAfterConfirming() {
        openMenu(Host.currentPage(activity));
        clickMenuItem(R.id.blockList);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBlockListActivity.class.getName(), intent.getComponent().getClassName());
        UserBlockListActivity list = Robolectric.buildActivity(UserBlockListActivity.class, intent).setup().get();
        RecyclerView rows = list.binding.recyclerView;
        Host.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("dan", ((TextView) rows.getChildAt(0).findViewById(R.id.username)).getText().toString());
        ImageView pic = rows.getChildAt(0).findViewById(R.id.user_pic);
        Host.waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 64); // u4.png, not the placeholder

        rows.getChildAt(0).findViewById(R.id.unblock_btn).performClick();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        UserBlockListActivity reopened = Robolectric.buildActivity(UserBlockListActivity.class, intent).setup().get();
        Host.waitFor(() -> reopened.binding.recyclerView.getChildCount() == 1);
        assertEquals(1, rows.getAdapter().getItemCount());

        rows.getChildAt(0).findViewById(R.id.unblock_btn).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast("User unblocked");
        assertEquals(0, rows.getAdapter().getItemCount());
        assertFalse(Host.server.isBlocked("u2", "u4"));

        list.binding.backButton.performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void homeFragmentReportAndBlockPath() {
        HomeFragment home = Host.home(activity);
        HomeVideoFragment page = Host.currentPage(activity);
        // The first share tap only tries an ad, as a long press does; the second opens the sheet,
        // whose view tagged "report" leads to the same reason dialog.
        page.viewHolder.sharedLayout.performClick();
        Host.waitFor(() -> home.adShown);
        page.viewHolder.sharedLayout.performClick();
        Host.waitFor(() -> home.getChildFragmentManager().findFragmentByTag("") != null);
        DialogFragment sheet = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("");
        sheet.getView().findViewWithTag("report").performClick();
        Dialog dialog = submitReason("");
        assertEquals("Please Enter Reason", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        submitReason("Spam");
        waitForToast("Report submitted");
        assertEquals(Map.of("fb_id", "u2", "video_id", "v1", "reason", "Spam"), Host.server.reports.get(0));

        // Called with false, the dialog takes the block path for u3 and marks the feed's second
        // video as blocked.
        home.showReportDialog("u3", "v2", false, 1);
        submitReason("Rude");
        waitForToast("User blocked");
        assertTrue(Host.server.isBlocked("u2", "u3"));
        assertEquals("1", activity.homeController.getFeedState().getVideoList().get(1).isBlocked);
    }
}
