/*
 * Tests JsonVelratorLogEventWriter, which appends named values to a JSONStringer owned by the
 * caller. The caller opens and closes the object, and the writer only emits keys and values inside
 * it. Event objects are written as nested objects built from their attribute maps.
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velrator.logging.logger.IVelratorLogEventObject;
import com.velrator.logging.logger.VelratorLogEventWriterException;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.jupiter.api.Test;

class JsonVelratorLogEventWriterTest {

	@Test
	void writesValuesIntoOpenObject() throws Exception {
		JSONStringer json = new JSONStringer();
		json.object();
		JsonVelratorLogEventWriter writer = new JsonVelratorLogEventWriter(json);
		// A lambda serves as the event object. Its attribute map becomes the nested JSON object.
		IVelratorLogEventObject obj = () -> Map.of("k", "v");

		writer.writeAttribute("name", "value");
		writer.writeAttribute("count", 42L);
		writer.writeAttribute("nested", obj);
		writer.writeArray("strings", new String[] { "a", "b" });
		writer.writeArray("objects", new IVelratorLogEventObject[] { obj, obj });
		json.endObject();

		// toMap is compared because JSONObject does not keep key order.
		assertEquals(new JSONObject("{\"name\":\"value\",\"count\":42,\"nested\":{\"k\":\"v\"},"
				+ "\"strings\":[\"a\",\"b\"],\"objects\":[{\"k\":\"v\"},{\"k\":\"v\"}]}").toMap(),
				new JSONObject(json.toString()).toMap());
	}

	@Test
	void writeOutsideObjectThrows() {
		JsonVelratorLogEventWriter writer = new JsonVelratorLogEventWriter(new JSONStringer());

		// With no object open the stringer refuses a key. The writer reports this as
		// VelratorLogEventWriterException for both attributes and arrays.
		assertThrows(VelratorLogEventWriterException.class, () -> writer.writeAttribute("name", "value"));
		assertThrows(VelratorLogEventWriterException.class, () -> writer.writeArray("a", new String[0]));
	}
}
