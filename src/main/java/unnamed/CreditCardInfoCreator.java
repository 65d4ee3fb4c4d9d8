/*
 * Rebuilds CreditCardInfo objects from a Parcel and allocates typed arrays of them for Android's
 * Parcelable unmarshalling.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvalia.infocard.CreditCardInfo;

public final class CreditCardInfoCreator implements Parcelable.Creator {

	public final Object createFromParcel(Parcel in) {
		return new CreditCardInfo(in);
	}

	public final Object[] newArray(int size) {
		return new CreditCardInfo[size];
	}
	
}
