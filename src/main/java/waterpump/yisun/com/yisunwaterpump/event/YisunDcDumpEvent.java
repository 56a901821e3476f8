/*
 * Wraps one YisunDcDumpBean so it travels as a single event object; the bean stays null until set.
 */
package waterpump.yisun.com.yisunwaterpump.event;

import waterpump.yisun.com.yisunwaterpump.command.YisunDcDumpBean;

public class YisunDcDumpEvent {
    private YisunDcDumpBean dumpBean;

    public YisunDcDumpBean getDumpBean() {
        return dumpBean;
    }

    public void setDumpBean(YisunDcDumpBean dumpBean) {
        this.dumpBean = dumpBean;
    }

    @Override
    public String toString() {
        // YisunDcDumpBean does not override toString, so this embeds its default class-and-hash
        // text, or null.
        return "YisunDcDumpEvent{" +
                "dumpBean='" + dumpBean + '\'' +
                '}';
    }
}
