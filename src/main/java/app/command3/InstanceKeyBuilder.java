/*
 * Builds a key from the device id's hash code in upper-case hex, left-padded with zeros to 16
 * characters and followed by "_M"; a hash of 0x1A2B gives 0000000000001A2B_M.
 */
package app.command3;

import app.common.DeviceInfo;

public class InstanceKeyBuilder {

    public static String buildKey() throws java.net.UnknownHostException {
	String deviceId8 = String.format("%X", DeviceInfo.getDeviceId2().hashCode());
	if (deviceId8.length() < 16) {
	    while (deviceId8.length() < 16) {
		deviceId8 = "0" + deviceId8;
	    }
	}
	String timestampStr = String.format("%s_%s", deviceId8, String.format("M"));
	return timestampStr;
    }

}
