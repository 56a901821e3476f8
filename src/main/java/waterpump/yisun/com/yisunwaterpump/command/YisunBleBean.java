/*
 * Holds a device address, a name and three int fields, and lets Android pass it between components
 * as a Parcelable by writing and reading the fields in one fixed order.
 */
package waterpump.yisun.com.yisunwaterpump.command;

import android.os.Parcel;
import android.os.Parcelable;

public class YisunBleBean implements Parcelable {
    private String address;
    private String name;
    private int isSync;
    private int isSelected;
    private int isFirst;

    /**
     * Only CREATOR calls this; the reads must follow writeToParcel's order (address, name,
     * isFirst, isSelected, isSync), or the three ints land in the wrong fields.
     */
    private YisunBleBean(Parcel in) {
        address = in.readString();
        name = in.readString();
        isFirst = in.readInt();
        isSelected = in.readInt();
        isSync = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays when
     * unparcelling.
     */
    public static final Creator<YisunBleBean> CREATOR = new Creator<YisunBleBean>() {
        @Override
        public YisunBleBean createFromParcel(Parcel in) {
            return new YisunBleBean(in);
        }

        @Override
        public YisunBleBean[] newArray(int size) {
            return new YisunBleBean[size];
        }
    };

    /**
     * Leaves every field at its default: null strings and zero ints.
     */
    public YisunBleBean() {

    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    public int getIsFirst() {
        return isFirst;
    }

    public void setIsFirst(int isFirst) {
        this.isFirst = isFirst;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // same order as the Parcel constructor reads
        parcel.writeString(address);
        parcel.writeString(name);
        parcel.writeInt(isFirst);
        parcel.writeInt(isSelected);
        parcel.writeInt(isSync);

    }
}
