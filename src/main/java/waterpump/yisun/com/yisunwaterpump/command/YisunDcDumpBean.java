/*
 * Groups mode, power range, feed timing and two flags into one Serializable value, carried by
 * YisunDcDumpEvent.
 */
package waterpump.yisun.com.yisunwaterpump.command;

import java.io.Serializable;

public class YisunDcDumpBean implements Serializable {

    public int mode;

    public int frqrenaly;

    public int feedTime;

    public boolean isFeedOn;

    public int maxPower;

    public int minPower;

    public boolean isDanger;

}
