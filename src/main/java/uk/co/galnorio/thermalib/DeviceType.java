/*
 * Lists the known device models, each with a display name, a transport code and a feature bitmap;
 * toString returns the display name, not the constant's name.
 */
package uk.co.galnorio.thermalib;

import androidx.annotation.NonNull;

public enum DeviceType
{
    UNKNOWN       ("Unknown",            0xff, 0x0000),
    /**
     * Features 0x0049 combine the Device.Feature bits SETTABLE_ALARMS (0x40), DISPLAY (0x08) and
     * AUTO_OFF (0x01).
     */
    BT_ONE        ("BlueTherm\u00AE One", 0x01, 0x0049),
    Q_BLUE        ("ThermaQ\u00AE Blue",  0x01, 0x0069),
    PEN_BLUE      ("Thermapen\u00AE Blue",0x01, 0x0041),
    /**
     * WIFI_Q and WIFI_TD have identical transport and features, so only the constant or its name
     * tells them apart.
     */
    WIFI_Q        ("ThermaQ\u00AE WiFi",  0x02, 0x01fa),
    WIFI_TD       ("ThermaData\u00AE WiFi",0x02, 0x01fa),
    RT_BLUE       ("RayTemp Blue",        0x01, 0x004d),
    TEMPTEST_BLUE ("TempTest Blue",       0x01, 0x0049),
    DISHTEMP_BLUE ("DishTemp Blue",       0x01, 0x0088),
    SIMULATED     ("Simulated",           0x80, 0x0000);

    private final String name;
    private final int transport;
    private final int features;

    private DeviceType(String name, int transport, int features)
    {
        this.name = name;
        this.transport = transport;
        this.features = features;
    }

    @NonNull
    @Override
    public String toString()
    {
        return this.name;
    }

    public int getFeatures()
    {
        return this.features;
    }
    public int getTransport()
    {
        return this.transport;
    }
}
