/* Stand-in for the OpenVPN engine's server entry of a profile: host, port and protocol. */
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
