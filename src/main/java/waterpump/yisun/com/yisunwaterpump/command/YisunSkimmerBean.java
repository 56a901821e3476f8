/*
 * Plain value holder carried by YisunSkimmerEvent; feedTime starts at 3.
 */
package waterpump.yisun.com.yisunwaterpump.command;

public class YisunSkimmerBean {

    public int delayTime;

    public int power;

    public int feedTime = 3;

    public boolean isFeedOn;

    public boolean isDanger;

}
