/*
 * Stand-in for the OpenVPN engine's connection levels. The app relies on the order: the first is
 * connected, the sixth (ordinal 5) not connected, and every other one counts as connecting.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_AUTHENTICATING,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_START,
    LEVEL_NOTCONNECTED
}
