/*
 * Java side of the app's native core, libzalbetix. request sends one named command with a JSON
 * argument and returns the core's JSON answer; failures come back as an object with an error
 * field rather than as exceptions. The capture methods hand shared-screen frames to the host
 * session, and waitForHostInput lets a worker thread sleep until a viewer sends input.
 * selectPhysicalNetwork keeps the core's traffic off a VPN when another network can carry it.
 */
package ru.zalbetix.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.nio.ByteBuffer;

/** Static entry points into libzalbetix; all of them are safe to call from any thread. */
final class NativeBridge {
    static {
        System.loadLibrary("zalbetix");
    }

    private NativeBridge() {
    }

    /** Runs command with a JSON object (or "null") argument and returns the answer as JSON text. */
    static native String request(String command, String json);

    /**
     * Keeps a copy of one RGBA frame for the host session: width * 4 bytes are taken from each
     * row, and rows start rowStride bytes apart in the buffer.
     */
    static native void captureFrame(ByteBuffer frame, int width, int height, int rowStride);

    /** Drops the kept frame, for example after the capture size changed. */
    static native void clearCaptureFrame();

    /** Blocks up to millis until viewer input is queued; returns whether input is waiting. */
    static native boolean waitForHostInput(int millis);

    /**
     * Binds the process to a network that has internet access and is not a VPN, preferring the
     * active one. If there is no such network, or the system refuses, the binding is left as it
     * was.
     */
    @SuppressWarnings("deprecation")
    static void selectPhysicalNetwork(Context context) {
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity == null) return;
            Network active = connectivity.getActiveNetwork();
            if (physical(connectivity, active)) {
                connectivity.bindProcessToNetwork(active);
                return;
            }
            Network[] networks = connectivity.getAllNetworks();
            if (networks == null) return;
            for (Network network : networks) {
                if (physical(connectivity, network)) {
                    connectivity.bindProcessToNetwork(network);
                    return;
                }
            }
        } catch (RuntimeException ignored) {
            // A missing permission or an unsupported test double leaves the default network.
        }
    }

    private static boolean physical(ConnectivityManager connectivity, Network network) {
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
