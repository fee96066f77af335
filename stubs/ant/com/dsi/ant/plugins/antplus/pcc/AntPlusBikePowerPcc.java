/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc
{
    /**
     * These public receiver fields exist only in the stub, so that a test can call a subscribed
     * receiver directly; in the plugin library, events reach the receivers from the sensor through
     * the plugin service.
     */
    public ICalculatedPowerReceiver calculatedPowerReceiver;
    public ICalculatedTorqueReceiver calculatedTorqueReceiver;
    public CalculatedWheelSpeedReceiver calculatedWheelSpeedReceiver;
    public CalculatedWheelDistanceReceiver calculatedWheelDistanceReceiver;
    public ICalculatedCrankCadenceReceiver calculatedCrankCadenceReceiver;
    public IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    public ITorqueEffectivenessReceiver torqueEffectivenessReceiver;
    public IPedalPowerBalanceReceiver pedalPowerBalanceReceiver;
    public IPedalSmoothnessReceiver pedalSmoothnessReceiver;
    public IRawCtfDataReceiver rawCtfDataReceiver;
    public ICalibrationMessageReceiver calibrationMessageReceiver;
    public IAutoZeroStatusReceiver autoZeroStatusReceiver;
    public ICrankParametersReceiver crankParametersReceiver;

    public AntPlusBikePowerPcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    /**
     * The stub ignores context and searchProximityThreshold and lists only devices added with
     * AntPluginPcc.addDevice, whereas the library searches the radio for power sensors.
     */
    public static AsyncScanController<AntPlusBikePowerPcc> requestAsyncScanController(Context context, int searchProximityThreshold,
                                                                                     AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        return new AsyncScanController<>(AntPlusBikePowerPcc.class, receiver);
    }

    // A request succeeds while the app holds access to the device.
    private boolean request(IRequestFinishedReceiver r)
    {
        // The stub answers at once from the device state alone and sends nothing to a sensor,
        // unlike the library, which sends the request and reports its result later.
        boolean ok = getCurrentDeviceState() == com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.TRACKING;
        r.onNewRequestFinished(ok ? RequestStatus.SUCCESS : RequestStatus.FAIL_DEVICE_COMMUNICATION_FAILURE);
        return ok;
    }

    public boolean requestManualCalibration(IRequestFinishedReceiver r) { return request(r); }
    /**
     * The stub ignores autoZeroEnable, whereas the library sends the setting to the power meter.
     */
    public boolean requestSetAutoZero(boolean autoZeroEnable, IRequestFinishedReceiver r) { return request(r); }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver r) { calculatedPowerReceiver = r; }
    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver r) { calculatedTorqueReceiver = r; }
    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver r) { calculatedWheelSpeedReceiver = r; }
    public void subscribeCalculatedWheelDistanceEvent(CalculatedWheelDistanceReceiver r) { calculatedWheelDistanceReceiver = r; }
    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver r) { calculatedCrankCadenceReceiver = r; }
    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver r) { instantaneousCadenceReceiver = r; }
    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver r) { torqueEffectivenessReceiver = r; }
    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver r) { pedalPowerBalanceReceiver = r; }
    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver r) { pedalSmoothnessReceiver = r; }
    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver r) { rawCtfDataReceiver = r; }
    public void subscribeCalibrationMessageEvent(ICalibrationMessageReceiver r) { calibrationMessageReceiver = r; }
    public void subscribeAutoZeroStatusEvent(IAutoZeroStatusReceiver r) { autoZeroStatusReceiver = r; }
    public void subscribeCrankParametersEvent(ICrankParametersReceiver r) { crankParametersReceiver = r; }

    public enum DataSource { POWER_ONLY_DATA, TORQUE_DATA, CTF_DATA, INVALID_CTF_CAL_REQ, COAST_OR_STOP_DETECTED, UNRECOGNIZED }
    public enum CalibrationId { GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CUSTOM_CALIBRATION_RESPONSE, CUSTOM_CALIBRATION_UPDATE_SUCCESS, UNRECOGNIZED }
    public enum AutoZeroStatus { NOT_SUPPORTED, ON, OFF, UNRECOGNIZED }
    public enum CrankLengthStatus { INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY, UNRECOGNIZED }

    public static class CalibrationMessage
    {
        public Integer calibrationData;
        public CalibrationId calibrationId;
        public Integer ctfOffset;
        public byte[] manufacturerSpecificData;
    }

    public static class CrankParameters
    {
        CrankLengthStatus crankLengthStatus;

        public CrankParameters(CrankLengthStatus status) { crankLengthStatus = status; }
        public CrankLengthStatus getCrankLengthStatus() { return crankLengthStatus; }
    }

    public interface ICalculatedPowerReceiver { void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower); }
    public interface ICalculatedTorqueReceiver { void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque); }

    public abstract static class CalculatedWheelSpeedReceiver
    {
        protected final BigDecimal wheelCircumference;
        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference) { this.wheelCircumference = wheelCircumference; }
        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelSpeed);
    }

    public abstract static class CalculatedWheelDistanceReceiver
    {
        protected final BigDecimal wheelCircumference;
        public CalculatedWheelDistanceReceiver(BigDecimal wheelCircumference) { this.wheelCircumference = wheelCircumference; }
        public abstract void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelDistance);
    }

    public interface ICalculatedCrankCadenceReceiver { void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedCrankCadence); }
    public interface IInstantaneousCadenceReceiver { void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, int instantaneousCadence); }
    public interface ITorqueEffectivenessReceiver { void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness); }
    public interface IPedalPowerBalanceReceiver { void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage); }
    public interface IPedalSmoothnessReceiver { void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness); }
    public interface IRawCtfDataReceiver { void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount, BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp); }
    public interface ICalibrationMessageReceiver { void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage); }
    public interface IAutoZeroStatusReceiver { void onNewAutoZeroStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AutoZeroStatus autoZeroStatus); }
    public interface ICrankParametersReceiver { void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters); }
}
