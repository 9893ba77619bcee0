/*
 * Gives WingsStart a Robolectric runner that differs from the stock one only in how its sandbox
 * loads classes.
 */
package com.garvenex.adaa.wings;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the phone that Wings runs on. The app's org.apache.http classes come whole from
 * httpclient 4.5.14, as a phone's legacy Apache HTTP library gives them, and not partly from the few
 * older ones that android-all holds, which the sandbox would otherwise prefer.
 */
public class WingsRunner extends RobolectricTestRunner {
    public WingsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeps every rule of the base configuration for this method and adds one. The trailing
        // dot makes the prefix cover all of org.apache.http and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
