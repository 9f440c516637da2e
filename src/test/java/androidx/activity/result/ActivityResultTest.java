/*
 * Checks that an ActivityResult survives being written to a Parcel and read back, both with an
 * Intent and with null data. It also checks that toString spells out the two platform result codes
 * by name and prints any other code as a plain number.
 */
package androidx.activity.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest {
    /**
     * Writes the result with flags 0, then rewinds the parcel to offset 0 so the CREATOR reads
     * from the start. The parcel is recycled before the copy is returned.
     */
    private static ActivityResult roundTrip(ActivityResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityResult back = ActivityResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void parcelRoundTripKeepsCodeAndIntent() {
        Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/document/a.csv"));
        ActivityResult back = roundTrip(new ActivityResult(Activity.RESULT_OK, data));
        assertEquals(Activity.RESULT_OK, back.getResultCode());
        assertEquals(data.getData(), back.getData().getData());
        assertEquals(Intent.ACTION_VIEW, back.getData().getAction());

        ActivityResult empty = roundTrip(new ActivityResult(7, null));
        assertEquals(7, empty.getResultCode());
        assertNull(empty.getData());
    }

    @Test
    public void toStringNamesTheResultCode() {
        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED; 5 has no name, so it stays numeric.
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", new ActivityResult(-1, null).toString());
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", new ActivityResult(0, null).toString());
        assertEquals("ActivityResult{resultCode=5, data=null}", new ActivityResult(5, null).toString());
    }
}
