package com.velrator.logging.internal.logger;

import java.lang.management.ThreadInfo;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Utilities class used for common JSON tasks.
 */
public final class JsonUtil {
	/**
	 * Writes a new thread info object to any JSON writer.
	 * @param wri JSON writer to write out the object
	 * @param info Thread info object to write out.
	 * @throws JSONException Rethrown exception from JSON writer class.
	 */
	public static void writeThreadInfo(JSONWriter wri, ThreadInfo info) throws JSONException {
		// Writes threadId, threadName, state and stackTrace. Frames keep ThreadInfo's order, top
		// of stack first.
		wri.object();
		wri.key("threadId").value(info.getThreadId());
		wri.key("threadName").value(info.getThreadName());
		wri.key("state").value(info.getThreadState().toString());
		wri.key("stackTrace").array();
		// A ThreadInfo captured without a stack trace yields an empty array, which is written as
		// "stackTrace":[].
		for (StackTraceElement frame : info.getStackTrace()){
			wri.value(frame.toString());
		}
		wri.endArray();
		wri.endObject();
	}
}
