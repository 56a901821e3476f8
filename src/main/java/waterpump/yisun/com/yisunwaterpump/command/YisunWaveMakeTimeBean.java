/*
 * Serializable value for one timed entry with index and start and end strings; mode and maxPower
 * start at -1.
 */
package waterpump.yisun.com.yisunwaterpump.command;

import java.io.Serializable;

public class YisunWaveMakeTimeBean implements Serializable {

    public int mode = -1;
    public int maxPower = -1;
    public int minPower;
    public int freq;
    public int index;
    public String startTime;
    public String endTime;
}
