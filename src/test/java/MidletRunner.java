/*
 * methodInvoker replaces JUnit's direct call. It loads the test class by name through a newly
 * built loader, creates an instance with the no-argument constructor, and calls the test method on
 * it by reflection. The emulator device is brought up only on the first call, so later tests reuse
 * it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs each test method on a fresh copy of the game's classes, loaded by MicroEmulator's MIDlet
 * class loader as the emulator loads the MIDlet, with the emulator's device brought up in-process
 * as org.microemu.app.Headless does.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
	/**
	 * Static, so that initParams runs once per JVM however many tests follow.
	 */
	private static boolean deviceUp;

	public MidletRunner(Class<?> test) throws InitializationError
	{
		super(test);
	}

	/**
	 * The test object that JUnit passes in is not used, because its class came from JUnit's
	 * loader.
	 */
	@Override
	protected Statement methodInvoker(final FrameworkMethod method, Object test)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				Class<?> fresh = freshLoader().loadClass(getTestClass().getName());
				try
				{
					// getMethod finds only public methods without parameters, and every test
					// method here has that form.
					fresh.getMethod(method.getName()).invoke(fresh.getDeclaredConstructor().newInstance());
				}
				catch (InvocationTargetException e)
				{
					// Rethrows the test's own failure so that JUnit reports the assertion and not
					// the reflection wrapper.
					throw e.getCause();
				}
			}
		};
	}

	/**
	 * Synchronized so that two threads cannot both see deviceUp false and set the device up twice.
	 */
	private static synchronized ClassLoader freshLoader() throws Exception
	{
		if (!deviceUp)
		{
			Headless headless = new Headless();
			// initParams is reached through Headless's private emulator field; the 240 by 320 size
			// matches the area that paint clips to.
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
			((Common) emulator.get(headless)).initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320")), device, J2SEDevice.class);
			deviceUp = true;
		}
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("delegating");
		MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader());
		loader.configure(config, true);
		// These emulator runtime classes are loaded without the loader's class preprocessing.
		loader.disableClassPreporcessing(Injected.class);
		loader.disableClassPreporcessing(MIDletThread.class);
		loader.disableClassPreporcessing(MIDletTimer.class);
		loader.disableClassPreporcessing(MIDletTimerTask.class);
		// Adds the class path locations that hold GloftDEHO and MidletRunner, so that both game
		// and test classes load through this loader.
		loader.addClassURL("GloftDEHO");
		loader.addClassURL("MidletRunner");
		// Points the emulator's resource lookups at this loader, so reads such as "/11" find the
		// test resources.
		MIDletResourceLoader.classLoader = loader;
		return loader;
	}
}
