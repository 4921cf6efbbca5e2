/*
 * Offers only getters for a device's stored settings: device-wide intervals, sensor count, display
 * unit, signal strength, sample count, audit flag and start date, plus per-channel flags, limits,
 * extremes, names, trims and alarm delays. Each one overrides its RemoteSettings_I twin unchanged.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 *
 * This interface extends RemoteSettings_I so that the methods
 * defined there are made public at an external level.
 */

public interface RemoteSettings
    extends RemoteSettings_I
{
    @Override
    int getMaxSensorCount();

    @Override
    int getMeasurementInterval();

    @Override
    long getSampleCount();

    /**
     * Channel-indexed getters place no bound on the index here.
     */
    @Override
    long getSensorAlarmDelay(int channel);

    @Override
    float getSensorHighLimit(int channel);

    @Override
    float getSensorLowLimit(int channel);

    @Override
    float getSensorMaxReading(int channel);

    @Override
    float getSensorMinReading(int channel);

    @Override
    String getSensorName(int channel);

    /**
     * Dates here are java.util.Date, whereas Sensor exchanges trim dates as Device.DateStamp.
     */
    @Override
    Date getSensorTrimDate(int channel);

    @Override
    float getSensorTrimValue(int channel);

    @Override
    int getSignalStrength();

    @Override
    Date getStartDate();

    @Override
    Device.Unit getTemperatureDisplayUnit();

    @Override
    int getTransmissionInterval();

    @Override
    boolean isAuditEnabled();

    @Override
    boolean isSensorEnabled(int channel);

    @Override
    boolean isSensorHighAlarmEnabled(int channel);

    @Override
    boolean isSensorLowAlarmEnabled(int channel);
}
