/* Stand-in for the OpenVPN engine's random-number fix: nothing the app depends on, so it does nothing. */
package de.blinkt.openvpn.core;

public class PRNGFixes {
    public static void apply() {
    }
}
