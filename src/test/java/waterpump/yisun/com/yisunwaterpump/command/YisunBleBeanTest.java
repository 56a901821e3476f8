/*
 * Checks that a YisunBleBean written to a Parcel and read back through CREATOR keeps its address,
 * name and three int fields, as when it is passed between screens.
 */
package waterpump.yisun.com.yisunwaterpump.command;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YisunBleBeanTest {

    @Test
    public void thePumpListCrossesBetweenScreensUnchanged() {
        YisunBleBean bean = new YisunBleBean();
        bean.setAddress("C4:7F:51:00:00:01");
        bean.setName("Pump 1");
        // Distinct values 1, 2 and 3 make any swap in the read order of the ints fail an
        // assertion.
        bean.setIsFirst(1);
        bean.setIsSelected(2);
        bean.setIsSync(3);
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first written value.
        parcel.setDataPosition(0);

        YisunBleBean copy = YisunBleBean.CREATOR.createFromParcel(parcel);
        assertEquals("C4:7F:51:00:00:01", copy.getAddress());
        assertEquals("Pump 1", copy.getName());
        assertEquals(1, copy.getIsFirst());
        assertEquals(2, copy.getIsSelected());
        assertEquals(3, copy.getIsSync());
    }
}
