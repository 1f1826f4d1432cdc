/*
 * Checks that BACK on the main menu and its exit row each end the program with status 0, read from
 * the exit trap set as security manager, which the finally block removes.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExitTest extends GameTest {

	@Test
	public void backOrExitOnTheMainMenuEndTheProgram() throws Exception {
		startToMainMenu();
		Device.ExitTrap trap = new Device.ExitTrap();
		System.setSecurityManager(trap);
		try {
			try {
				device.press(BACK);
				fail("BACK on the main menu goes on");
			} catch (SecurityException e) {
				assertEquals(Integer.valueOf(0), trap.status);
			}
			trap.status = null;
			// Three DOWN presses reach exit, the third row of the main menu.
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
