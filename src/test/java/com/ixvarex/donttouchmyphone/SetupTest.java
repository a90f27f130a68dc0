/*
 * Walks the setup screens, building each activity fresh, and checks where each input lands: the
 * PIN in the default preferences under "PIN", the chosen time in the "sp" file under "real", and
 * the flash and vibration choices as booleans in the default preferences. Navigation is checked
 * through the next intent each activity started and whether it is finishing.
 */
package com.ixvarex.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the launcher screen through the time, the PIN and the options. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next recorded intent; if none was started it is null and this throws, so call it
     * only after a click that navigates.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchOpensMainWhoseButtonOpensStartAndBackReturns() throws Exception {
        // Launching through the manifest confirms MainActivity is the launcher entry.
        Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);

        main.findViewById(R.id.go).performClick();
        assertEquals(StartActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());

        // Robolectric records started activities without opening them, so StartActivity is built
        // here by hand.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class.getName(), next(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void chosenTimeShowsAndIsSavedAsReal() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_time).performClick();

        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The positive button fires the time-set callback; minute 5 is kept unpadded, so both the
        // field and the saved value read "19:5".
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("19:5", ((EditText) start.findViewById(R.id.in_time)).getText().toString());
        assertEquals("19:5", app.getSharedPreferences("sp", Activity.MODE_PRIVATE).getString("real", null));
    }

    @Test
    public void pinAndTimeSavePinAndOpenOptions() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.pinEditText)).setText("1234");
        ((EditText) start.findViewById(R.id.in_time)).setText("19:5");
        // The time is typed straight into the field, so no picker is needed for start to accept
        // it.
        start.findViewById(R.id.start).performClick();

        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(app).getString("PIN", null));
        assertEquals(PinSetupActivity.class.getName(), next(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void missingPinOrTimeToastsAndStays() {
        // Each click lacks one field, first the PIN and then the time; both must toast and neither
        // may save.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.in_time)).setText("19:5");
        start.findViewById(R.id.start).performClick();

        ((EditText) start.findViewById(R.id.pinEditText)).setText("1234");
        ((EditText) start.findViewById(R.id.in_time)).setText("");
        start.findViewById(R.id.start).performClick();

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please set PIN and Timer both", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
        // A null PIN after the click with a PIN typed shows the check runs before anything is
        // saved.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("PIN", null));
    }

    private static int image(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView shows, revealing whether a
        // toggle is on.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void togglesFlipSavedChoicesAndImagesAndKeepThem() {
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        // With nothing saved, flash starts unselected.
        assertEquals(R.drawable.unpresed, image(setup, R.id.flasha));

        // Flash is toggled twice, back to off, while vibration is toggled once, to on.
        setup.findViewById(R.id.flasha).performClick();
        setup.findViewById(R.id.vibrata).performClick();
        setup.findViewById(R.id.flasha).performClick();
        assertEquals(R.drawable.unpresed, image(setup, R.id.flasha));
        assertEquals(R.drawable.presed, image(setup, R.id.vibrata));

        // A new activity must show the saved choices, not the defaults.
        PinSetupActivity reopened = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        assertEquals(R.drawable.unpresed, image(reopened, R.id.flasha));
        assertEquals(R.drawable.presed, image(reopened, R.id.vibrata));
        // The getBoolean defaults are the opposite of the expected values, so a missing key fails
        // the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("flash", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vibration", false));

        // backy returns to StartActivity and finishes the options screen.
        reopened.findViewById(R.id.backy).performClick();
        assertEquals(StartActivity.class.getName(), next(reopened));
        assertTrue(reopened.isFinishing());
    }
}
