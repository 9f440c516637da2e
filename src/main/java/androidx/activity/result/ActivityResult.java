/*
 * Holds an activity's result code and an optional Intent, and makes the pair Parcelable.
 * writeToParcel writes the code, then a 0/1 flag for whether an Intent follows, then the Intent
 * itself. The Parcel constructor reads these back in the same order, so the two must change
 * together. toString prints the code through ResultCodeNames.
 */
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityResult implements Parcelable {
    private final Intent data;
    private final int resultCode;

    public static final ResultCodeNames resultCodeNames = new ResultCodeNames(null);
    /**
     * CREATOR rebuilds each instance through the Parcel constructor, which reads fields in the
     * order writeToParcel wrote them.
     */
    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        public ActivityResult createFromParcel(Parcel p) {
            Intrinsics.checkNotNullParameter(p, "parcel");
            return new ActivityResult(p);
        }

        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };

    public static final class ResultCodeNames {
        private ResultCodeNames() {
        }

        public ResultCodeNames(DefaultConstructorMarker marker) {
            this();
        }

        public final String codeName(int code) {
            // Any code other than RESULT_OK and RESULT_CANCELED prints as its decimal value, so 5
            // gives "5".
            if (code == Activity.RESULT_OK) {
                return "RESULT_OK";
            }
            if (code != Activity.RESULT_CANCELED) {
                return String.valueOf(code);
            }
            return "RESULT_CANCELED";
        }
    }

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public final Intent getData() {
        return this.data;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "ActivityResult{resultCode=" + resultCodeNames.codeName(this.resultCode) + ", data=" + this.data + "}";
    }

    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeInt(this.resultCode);
        // The flag lets a null Intent survive the round trip: 0 means nothing follows the code, 1
        // means an Intent is written next.
        dest.writeInt(this.data == null ? 0 : 1);
        if (this.data != null) {
            this.data.writeToParcel(dest, flags);
        }
    }

    public ActivityResult(Parcel parcel) {
        // Java evaluates arguments left to right, so the result code is read before the presence
        // flag, and the Intent is only read when the flag is nonzero.
        this(parcel.readInt(), parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel));
    }
}
