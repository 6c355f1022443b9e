/*
 * Holds the tracks of local tokens in a process-wide synchronized map keyed by token string that
 * keeps insertion order. Removal through invalidateToken also calls invalidate on the removed
 * track.
 */
package com.draririx.ipnet.security.client;

import com.draririx.ipnet.security.bo.TokenTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本地Token容器
 * 
 */
public class TokenLocalContainer {
	private static final Log logger = LogFactory.getLog(TokenLocalContainer.class);

	private static Map<String, TokenTrack> tokenMap = Collections.synchronizedMap(new LinkedHashMap<String, TokenTrack>());

	public static void add(String token, TokenTrack track) {
		// Adding a token that is already present replaces its track. The token must not be null,
		// because the log line calls toString on it.
		tokenMap.put(token, track);
		logger.debug("add tokentrack[" + token.toString() + "] to the container.[token=" + token + "]");
	}

	public static void invalidateToken(String token) {
		// remove returns the previous track, so invalidate and the log line run only when the
		// token was held; unknown tokens do nothing.
		TokenTrack track = tokenMap.remove(token);
		if (null != track) {
			track.invalidate();
			logger.debug("remove session[" + token.toString() + "] in the container.[token=" + token + "]");
		}
	}

	public static TokenTrack getTokenTrack(final String token) {
		return tokenMap.get(token);
	}

	public static boolean containToken(String token) {
		return tokenMap.containsKey(token);
	}

	public static List<TokenTrack> getTokenListAll() {
		// The returned copy lists tracks in the order they were added.
		return new ArrayList<TokenTrack>(tokenMap.values());
	}
}
