/*
 * Serializable holder of mode, power range, frequency, pause time and two flags, carried by
 * YisunWaveMakeEvent.
 */
package waterpump.yisun.com.yisunwaterpump.command;

import java.io.Serializable;

public class YisunWavemakeBean implements Serializable {

    public int mode;
    public int maxPower;
    public int minPower;
    public int freq;
    public int pauseTime;
    public boolean isPowerOn;
    public boolean isDanger;

}
