/*
 * Wraps one YisunWavemakeBean as a single event object; the bean stays null until setWaveMakeBean
 * is called.
 */
package waterpump.yisun.com.yisunwaterpump.event;

import waterpump.yisun.com.yisunwaterpump.command.YisunWavemakeBean;

public class YisunWaveMakeEvent {
    private YisunWavemakeBean waveMakeBean;

    public YisunWavemakeBean getWaveMakeBean() {
        return waveMakeBean;
    }

    public void setWaveMakeBean(YisunWavemakeBean waveMakeBean) {
        this.waveMakeBean = waveMakeBean;
    }

    @Override
    public String toString() {
        // YisunWavemakeBean declares no toString, so the quoted part shows the default
        // class-and-hash text, or null when unset.
        return "YisunWaveMakeEvent{" +
                "waveMakeBean='" + waveMakeBean + '\'' +
                '}';
    }
}
