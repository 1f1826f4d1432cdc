package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Permission;

import org.junit.Test;

public class ExitTest extends GameTest {

	/** Stands between the game and System.exit, which would end the test's JVM. */
	static class ExitTrap extends SecurityManager {
		volatile Integer status;

		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void backOrExitOnTheMainMenuEndTheProgram() throws Exception {
		startToMainMenu();
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			try {
				device.press(BACK);
				fail("BACK on the main menu goes on");
			} catch (SecurityException e) {
				assertEquals(Integer.valueOf(0), trap.status);
			}
			trap.status = null;
			for (int i = 0; i < 3; i++)
				device.press(DOWN);
			device.press(CENTER);
			assertTrue(device.until(() -> trap.status != null, 5000) || trap.status != null);
			assertEquals(Integer.valueOf(0), trap.status);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
