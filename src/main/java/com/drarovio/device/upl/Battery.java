/*
 * Holds one set of battery readings as public fields, most of them text strings, with integer ok
 * and status values, for callers to fill and read directly.
 */
package com.drarovio.device.upl;

public class Battery {
        public int ok;
        public String BatteryVolts;
        public int BatteryStatus;
        public String BatteryCapacity;
        public String BatterySoc;
        public String BatterySOH;
        public String BatteryRemainTime;
        public String BatteryChrgCurrent;
        public String BatteryTemperature;
        public String BatteryDischrgTime;
        public String BatteryDischrgCurrent;

    public void clear() {
        }
}
