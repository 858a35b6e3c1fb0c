/*
 * Holds the summary of a long-term log: reboot count, hours, and minimum and maximum temperature,
 * with every setter clamping its value. Negative hours or reboots become 0, a maximum above 200
 * becomes 200, and a minimum below -54 becomes -54. It is Serializable so it can travel as a
 * broadcast extra.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import java.io.Serializable;

public class LongTermStatus implements Serializable
{

    private int reboots;
    private int hours;

    static final int TEMPERATURE_MIN = (-54);
    static final int TEMPERATURE_MAX = 200;

    private float maxTemp;
    private float minTemp;

    public void setHours(int hours)
    {
        if(hours < 0) this.hours = 0;
        else
        this.hours = hours;
    }

    public void setReboots(int reboots)
    {
        if(reboots < 0)  this.reboots = 0;
        else
        this.reboots = reboots;
    }

    public void setMaxTemp(float maxTemp)
    {
        // Only the upper side is clamped: setMaxTemp(250) stores 200, while setMaxTemp(-100)
        // stores -100.
        if(maxTemp> TEMPERATURE_MAX) this.maxTemp = TEMPERATURE_MAX;
        else
        this.maxTemp = maxTemp;
    }

    public void setMinTemp(float minTemp)
    {
        if(minTemp< TEMPERATURE_MIN) this.minTemp = TEMPERATURE_MIN;
        else
        this.minTemp = minTemp;
    }

    public int getReboots()
    {
        return reboots;
    }

    public int getHours()
    {
        return hours;
    }

    public float getMaxTemp()
    {
        return maxTemp;
    }

    public float getMinTemp()
    {
        return minTemp;
    }

    public LongTermStatus()
    {
        clean();
    }

    /**
     * Copies through the setters, so the clamping is applied again to the source's values.
     */
    public void set(LongTermStatus ltl)
    {
        set(ltl.getReboots(), ltl.getHours(),
                ltl.getMinTemp(), ltl.getMaxTemp());

    }

    public void set(int reboots, int hours, float minTemp, float maxTemp)
    {
        setReboots(reboots);
        setHours(hours);
        setMinTemp(minTemp);
        setMaxTemp(maxTemp);
    }

    /**
     * The int temperatures widen to float and go through the same set.
     */
    public LongTermStatus(int reboots, int hours, int minTemp, int maxTemp)
    {
        set(reboots, hours, minTemp, maxTemp);
    }

    public LongTermStatus(int reboots, int hours, float minTemp, float maxTemp)
    {
        set(reboots, hours, minTemp, maxTemp);
    }

    /**
     * Min starts at the top bound and max at the bottom, so the first real temperature replaces
     * both.
     */
    public void clean()
    {
        reboots = 0;
        hours = 0;
        minTemp = 200.0f;
        maxTemp = (float)(-54);
    }
}
