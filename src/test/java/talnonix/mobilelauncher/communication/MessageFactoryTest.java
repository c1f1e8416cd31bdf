/*
 * Checks MessageFactory, as plain JUnit, with a small inline definition. The definition holds one
 * message "Test" of version 3 with a GET command, an int16 with limits and two defaults, a uint32
 * with a value list, and a three-byte string. Loading adds the prefix "Pre", so the message is
 * requested as "PreTest". The tests write values, rebuild a message from its buffer, and check the
 * size, version, type and limit errors.
 */
package talnonix.mobilelauncher.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

import talnonix.mobilelauncher.communication.factory.GenericMessage;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.communication.factory.exception.MessageFieldTypeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageSizeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageVersionException;

public class MessageFactoryTest {
	private final MessageFactory factory = new MessageFactory();

	@Before
	public void load() throws Exception {
		String xml = "<messages><message name=\"Test\" version=\"3\"><command name=\"GET\" id=\"40\"/>"
				+ "<variable name=\"a\" type=\"int16\" min=\"-100\" max=\"100\" default=\"7\" default_fast=\"9\"/>"
				+ "<variable name=\"b\" type=\"uint32\" values=\"1,4000000000\"/><string name=\"s\" size=\"3\"/></message></messages>";
		// The second argument is put in front of each message name.
		factory.load(new ByteArrayInputStream(xml.getBytes()), "Pre");
	}

	@Test
	public void aMessageReadsBackWhatItWrites() throws Exception {
		GenericMessage message = factory.getMessage("PreTest");
		assertEquals(40, message.getCommandID("GET"));
		// Size 11: two header bytes holding the version, then 2 for a, 4 for b and 3 for s.
		assertEquals(2 + 2 + 4 + 3, message.getSize());
		message.setLongValue("a", -5);
		// 4000000000 is above the int range but fits a uint32, and reads back unsigned.
		message.setLongValue("b", 4000000000L);
		message.setStringValue("s", "ab");
		GenericMessage copy = factory.getMessage("PreTest", message.getBuffer());
		assertEquals(-5, copy.getLongValue("a"));
		assertEquals(4000000000L, copy.getLongValue("b"));
		// The string field keeps its full size, so "ab" reads back padded with a zero byte.
		assertEquals("ab\0", copy.getStringValue("s"));
		// The version 3 is stored low byte first in the first two bytes.
		assertArrayEquals(new byte[] { 3, 0 }, java.util.Arrays.copyOf(copy.getBuffer(), 2));
		// A new message starts zeroed, not at the default of 7.
		assertEquals(0, factory.getMessage("PreTest").getLongValue("a"));
		// The default is chosen by suffix: "fast" picks default_fast, and an empty suffix picks
		// the plain default.
		assertEquals(9, copy.getDefaultLongValue("a", "fast"));
		assertEquals(7, copy.getDefaultLongValue("a", ""));
	}

	@Test
	public void sizeVersionTypeAndLimitsAreChecked() throws Exception {
		GenericMessage message = factory.getMessage("PreTest");
		try {
			// Ten bytes is one short of the message size of 11.
			message.fromBuffer(new byte[10]);
			fail();
		} catch (MessageSizeException e) {
			assertEquals(11, e.getMessageSize());
			assertEquals(10, e.getBufferSize());
		}
		try {
			// The size is right, but the version bytes read 0, not 3.
			message.fromBuffer(new byte[11]);
			fail();
		} catch (MessageVersionException e) {
			assertEquals(3, e.getMessageVersion());
			assertEquals(0, e.getBufferVersion());
		}
		try {
			// s is a string, so reading it as a number fails and the exception names the field.
			message.getLongValue("s");
			fail();
		} catch (MessageFieldTypeException e) {
			assertEquals("s", e.getFieldName());
		}
		assertTrue(message.validate("a", 100));
		// The bounds -100 and 100 are inclusive.
		assertFalse(message.validate("a", 101));
		// With a values list, only listed values pass, and 2 is neither 1 nor 4000000000.
		assertFalse(message.validate("b", 2));
		assertEquals(-100, message.getLongValueMinimum("a"));
	}
}
