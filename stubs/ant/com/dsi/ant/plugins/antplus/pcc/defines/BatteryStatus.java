/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus { NEW, GOOD, OK, LOW, CRITICAL, INVALID, UNRECOGNIZED }
