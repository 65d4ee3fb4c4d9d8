/*
 * Parcelable creator that rebuilds InfoCardOptions objects from a Parcel and allocates
 * InfoCardOptions arrays of a requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvalia.infocard.InfoCardOptions;

public final class InfoCardOptionsCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel in) {
        return new InfoCardOptions(in);
    }
    
    public final Object[] newArray(int size) {
        return new InfoCardOptions[size];
    }
    
}
