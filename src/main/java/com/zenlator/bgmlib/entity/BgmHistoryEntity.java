/*
 * Mutable record that BgmParser fills through the _set methods of the blecomm BgmHistoryEntity
 * interface. BgmManager reads eventIndex and eventValue to step through the history, and passes
 * the whole object to the caller.
 */
package com.zenlator.bgmlib.entity;

public class BgmHistoryEntity implements com.zenlator.blecomm.parser.BgmHistoryEntity {

    public String dateTime;//时间戳
    public int eventIndex;//事件下标
    public int eventValue;//血糖值
    public int flag;//这是一个标志位,根据这个字段去转换下面的标志
    public boolean hypo;
    public boolean hyper;
    public boolean ketone;
    public boolean preMeal;
    public boolean postMeal;
    public boolean invalid;
    public boolean controlSolution;

    @Override
    public void _setDatetime(String datetime) {
        this.dateTime = datetime;
    }

    /**
     * Temperature, reserved, port, type and level values are accepted and dropped, since the
     * record has no fields for them.
     */
    @Override
    public void _setTemperature(int temperature) {

    }

    @Override
    public void _setFlag(int flag) {
        // The raw flag is kept next to the flag booleans, which each arrive through their own
        // setter.
        this.flag = flag;
    }

    @Override
    public void _setBgValue(int bgValue) {
        // The glucose value lands in eventValue, and BgmManager treats 0 as an empty record.
        this.eventValue = bgValue;
    }

    @Override
    public void _setReserved(int reserved) {

    }

    @Override
    public void _setHypo(boolean hypo) {
        this.hypo = hypo;
    }

    @Override
    public void _setHyper(boolean hyper) {
        this.hyper = hyper;
    }

    @Override
    public void _setKetone(boolean ketone) {
        this.ketone = ketone;
    }

    @Override
    public void _setPreMeal(boolean preMeal) {
        this.preMeal = preMeal;
    }

    @Override
    public void _setPostMeal(boolean postMeal) {
        this.postMeal = postMeal;
    }

    @Override
    public void _setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    @Override
    public void _setControlSolution(boolean controlSolution) {
        this.controlSolution = controlSolution;
    }

    @Override
    public void _setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    @Override
    public void _setEventPort(int eventPort) {

    }

    @Override
    public void _setEventType(int eventType) {

    }

    @Override
    public void _setEventLevel(int eventLevel) {

    }

    /**
     * This setter does not write eventValue; only _setBgValue does.
     */
    @Override
    public void _setEventValue(int eventValue) {

    }

    /**
     * Lists all eleven fields for BgmManager's debug log.
     */
    @Override
    public String toString() {
        return "{" +
                "dateTime='" + dateTime + '\'' +
                ", eventIndex=" + eventIndex +
                ", eventValue=" + eventValue +
                ", flag=" + flag +
                ", hypo=" + hypo +
                ", hyper=" + hyper +
                ", ketone=" + ketone +
                ", preMeal=" + preMeal +
                ", postMeal=" + postMeal +
                ", invalid=" + invalid +
                ", controlSolution=" + controlSolution +
                '}';
    }
}
