/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus { SUCCESS, FAIL_OTHER, FAIL_DEVICE_COMMUNICATION_FAILURE, FAIL_PLUGINS_SERVICE_VERSION, UNRECOGNIZED }
