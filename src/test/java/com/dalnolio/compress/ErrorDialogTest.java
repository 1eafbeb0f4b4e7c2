/*
 * Robolectric tests that show ErrorDialog through a live activity's fragment manager. They check
 * that it displays the message resource, that OK tells an optional listener which dialog closed
 * and then closes it, and that the message comes back after the activity is recreated. One test
 * also checks that ULog.toast shows its text.
 */
package com.dalnolio.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import com.dalnolio.model.ULog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

    /**
     * Each JUnit test gets a new instance, so each test has its own activity, already created,
     * started and resumed by setup().
     */
    private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = screen.get();

    private AlertDialog show(ErrorDialog dialog) {
        dialog.show(activity.getFragmentManager(), ErrorDialog.TAG);
        // Idling commits the fragment transaction and builds the dialog. Without it,
        // getLatestAlertDialog could return nothing or an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okTellsTheListenerAndCloses() {
        ErrorDialog dialog = ErrorDialog.newInstance(android.R.string.unknownName);
        ErrorDialog[] dismissed = new ErrorDialog[1];
        // The listener records the dialog it is given, so the test can check that it is the same
        // object that was shown.
        dialog.setListener(errorDialog -> dismissed[0] = errorDialog);
        AlertDialog shown = show(dialog);
        assertEquals(activity.getString(android.R.string.unknownName), shadowOf(shown).getMessage().toString());

        Button ok = shown.getButton(AlertDialog.BUTTON_POSITIVE);
        // The label comes from the framework's resources in the test's default locale.
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, dismissed[0]);
        assertFalse(shown.isShowing());
    }

    @Test
    public void messageIsShownAgainAfterTheScreenIsRecreated() {
        show(ErrorDialog.newInstance(android.R.string.unknownName));
        // The restored fragment is a new instance created by the framework. The message therefore
        // has to come from state the dialog saved, not from the object built above.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(android.R.string.unknownName),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void okWithoutListenerJustCloses() {
        // No listener is set here, so the click must still close the dialog without failing.
        AlertDialog shown = show(ErrorDialog.newInstance(android.R.string.unknownName));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void toastShowsTheText() {
        ULog.toast(activity, "Note saved");
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
    }
}
