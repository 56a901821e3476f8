/*
 * Wraps one YisunSkimmerBean as a single event object; the bean stays null until setSkimmerBean is
 * called.
 */
package waterpump.yisun.com.yisunwaterpump.event;

import waterpump.yisun.com.yisunwaterpump.command.YisunSkimmerBean;

public class YisunSkimmerEvent {
    private YisunSkimmerBean skimmerBean;

    public YisunSkimmerBean getSkimmerBean() {
        return skimmerBean;
    }

    public void setSkimmerBean(YisunSkimmerBean skimmerBean) {
        this.skimmerBean = skimmerBean;
    }

    @Override
    public String toString() {
        // YisunSkimmerBean has no toString of its own, so the quoted part shows its default
        // class-and-hash text, or null.
        return "YisunSkimmerEvent{" +
                "skimmerBean='" + skimmerBean + '\'' +
                '}';
    }
}
