/*
 * Checks that Arche hands out the instances declared for a class, one per call and in order. It
 * also checks that Arche fails with ArcheException when a class has no descriptor or when more
 * instances are asked for than were declared.
 */
package com.googlecode.ralnevia.arche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.googlecode.ralnevia.badgerfish.Badgerfish;
import com.googlecode.ralnevia.badgerfish.Connect;
import com.googlecode.ralnevia.init.Reset;
import com.googlecode.ralnevia.service.LoggerFactory;

import javax.xml.parsers.DocumentBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;

public class ArcheTest {

	@BeforeClass
	public static void setUp() {
		Arche.getArche(Reset.class, new LoggerFactory());
	}

	@Test
	public void serviceFactoryGivesBoundLoggersByName() {
		Logger logger = new LoggerFactory().getLogger("sample");

		assertEquals("sample", logger.getName());
		assertTrue(logger.isInfoEnabled());
	}

	@Test
	public void handsOutDeclaredInstancesInOrder() {
		Arche arche = Arche.getArche(Reset.class);

		// The first Reset instance is a Logger named after Reset's canonical name.
		assertEquals(Reset.class.getCanonicalName(), ((Logger) arche.getInstance()).getName());

		arche = Arche.getArche(Badgerfish.class);
		// The first Badgerfish instance is skipped, and the second must be a DocumentBuilder.
		arche.getInstance();
		assertTrue(arche.getInstance() instanceof DocumentBuilder);
	}

	@Test
	public void classWithoutDescriptorFails() {
		try {
			Arche.getArche(ArcheTest.class);
			fail();
		} catch (ArcheException e) {
			assertTrue(e.getMessage().contains("ArcheTest.xml"));
		}
	}

	@Test
	public void instancePastDeclaredArgumentsFails() {
		Arche arche = Arche.getArche(Connect.class);

		// One call succeeds and the next fails, so Connect declares a single argument.
		arche.getInstance();
		try {
			arche.getInstance();
			fail();
		} catch (ArcheException e) {
			assertTrue(e.getMessage().contains("argument not declared"));
		}
	}
}
