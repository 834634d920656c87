package com.zentafen.taxi;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Leaves org.apache.http to the class path (android-all's few copies break HTTPS in the sandbox)
 * and the service stand-in to one class loader, so every sandbox talks to the same instance.
 */
public class TaxiTestRunner extends RobolectricTestRunner {

	public TaxiTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("standin.")
				.build();
	}
}
