/*
 * Keeps ticket tracks keyed by token string and offers add, lookup, a membership test, removal and
 * a listing of all tracks.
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
 * Static token store shared by all callers. It keeps insertion order and is synchronized.
 */
public class SupermeTicketContainer {
	private static final Log logger = LogFactory.getLog(SupermeTicketContainer.class);

	private static Map<String, TokenTrack> tokenMap = Collections.synchronizedMap(new LinkedHashMap<String, TokenTrack>());

	public static void add(String token, TokenTrack track) {
		tokenMap.put(token, track);
		// The token must not be null: it is stored first, and then the log line calls toString on
		// it.
		logger.debug("add tokentrack[" + token.toString() + "] to the container.[token=" + token + "]");
	}

	public static void invalidateToken(String token) {
		// Only drops the entry. Unlike TokenLocalContainer it does not call invalidate on the
		// track, and an unknown token is ignored.
		tokenMap.remove(token);
	}

	public static TokenTrack getTokenTrack(final String token) {
		return tokenMap.get(token);
	}

	public static boolean containToken(String token) {
		return tokenMap.containsKey(token);
	}

	public static List<TokenTrack> getTokenListAll() {
		// Returns a new list in insertion order, so callers may change the list without touching
		// the map.
		return new ArrayList<TokenTrack>(tokenMap.values());
	}
}
