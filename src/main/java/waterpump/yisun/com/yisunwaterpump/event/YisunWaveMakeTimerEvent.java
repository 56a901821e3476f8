package waterpump.yisun.com.yisunwaterpump.event;

import waterpump.yisun.com.yisunwaterpump.command.YisunWaveMakeTimeBean;

public class YisunWaveMakeTimerEvent {
    private int index;
    private YisunWaveMakeTimeBean waveMakeTimeBean;

    /**
     * The segment number as sent by the pump; -1 for an unset slot.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns null until setWaveMakeTimeBean is called.
     */
    public YisunWaveMakeTimeBean getWaveMakeTimeBean() {
        return waveMakeTimeBean;
    }

    public void setWaveMakeTimeBean(YisunWaveMakeTimeBean waveMakeTimeBean) {
        this.waveMakeTimeBean = waveMakeTimeBean;
    }

    @Override
    public String toString() {
        // YisunWaveMakeTimeBean overrides no toString, so the bean prints its class name and hash.
        return "YisunWaveMakeTimerEvent{" +
                "index=" + index +
                ", waveMakeTimeBean='" + waveMakeTimeBean + '\'' +
                '}';
    }
}
