/*
 * Reads every public field of every public nested class of R by reflection, and checks that the
 * resource each id resolves to has the class's type name and the field's name, with dots in entry
 * names read as underscores; the final count fixes how many are checked.
 */
package com.evsatix.bboom;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** The committed R.java is compiled as it is, so aapt must give each resource the same id. */
	@Test
	public void everyIdInRNamesItsOwnResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				assertEquals(field.getName(), type.getSimpleName() + "/" + field.getName(),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'));
				checked++;
			}
		}
		assertEquals(238, checked);
	}
}
