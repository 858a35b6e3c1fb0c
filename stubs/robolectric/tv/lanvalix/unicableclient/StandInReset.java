package tv.lanvalix.unicableclient;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import tv.lanvalix.unicableclient.com.SimulatedOdu;

/**
 * Part of the stand-ins on the Robolectric host: Robolectric calls a ShadowProvider's reset after
 * each test (the @Resetter of a shadow registered in robolectric.properties is never called), so
 * each test meets a fresh simulated ODU, as it meets fresh files and preferences. Registered in
 * src/test/resources/META-INF/services; it lies outside the instrumented packages, as Robolectric
 * loads it before its class handler is set.
 */
public class StandInReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        SimulatedOdu.resetDevice();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
