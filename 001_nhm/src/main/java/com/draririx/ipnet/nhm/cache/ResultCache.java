/*
 * Holds one process-wide map from task id to the lines gathered for that task; DataReceiveListener
 * puts its growing list here under its task id.
 */
package com.draririx.ipnet.nhm.cache;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ResultCache {

	private static ConcurrentHashMap<String,List<String>> taskMap=new ConcurrentHashMap<String,List<String>>();

	
	public static ConcurrentHashMap<String, List<String>> getTaskMap() {
		return taskMap;
	}

	public static void setTaskMap(ConcurrentHashMap<String, List<String>> taskMap) {
		ResultCache.taskMap = taskMap;
	}

}
