package cn.fenverel.phone.engine.extras;

import org.littleshoot.proxy.extras.SelfSignedMitmManager;

/**
 * Man-in-the-middle for HTTPS traffic through the engine, with LittleProxy's self-signed
 * certificates.
 */
public class SmartMitmManager extends SelfSignedMitmManager {
}
