package com.valvirex.sdk.otf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recording's state as the engine reports it; carried in a Bundle, so Parcelable.
 */
public class RecordingState implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Nothing is written to the parcel, so every instance read back from one is a new
     * RecordingState with no fields.
     */
    public static final Parcelable.Creator<RecordingState> CREATOR = new Parcelable.Creator<RecordingState>() {
        @Override
        public RecordingState createFromParcel(Parcel in) {
            return new RecordingState();
        }

        @Override
        public RecordingState[] newArray(int size) {
            return new RecordingState[size];
        }
    };
}
