package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 *
 * This interface defines the remote settings of a thermal sensing
 * device, for the device as a whole and per sensor channel.
 */
interface RemoteSettings_I
{
    // Device
    int getMeasurementInterval();
    int getTransmissionInterval();
    int getMaxSensorCount();

    Device.Unit getTemperatureDisplayUnit();

    int getSignalStrength();
    /**
     * A long is used so that large counts do not overflow.
     */
    long getSampleCount();  // Sample count
    boolean isAuditEnabled(); // Whether audit mode is enabled
    Date getStartDate(); // Record start time

    // Per-channel properties
    boolean isSensorEnabled(int channel);

    // Limits - high and low alarm levels
    boolean isSensorHighAlarmEnabled(int channel);
    boolean isSensorLowAlarmEnabled(int channel);
    float getSensorHighLimit(int channel);
    float getSensorLowLimit(int channel);
    // Max & min readings
    float getSensorMaxReading(int channel);
    float getSensorMinReading(int channel);


    /**
     * The channel index here is the same index space as the other per-channel getters.
     */
    String getSensorName(int channel);

    // Trim
    Date getSensorTrimDate(int channel);
    float getSensorTrimValue(int channel);
    // Alarm delays
    long getSensorAlarmDelay(int channel);
}
