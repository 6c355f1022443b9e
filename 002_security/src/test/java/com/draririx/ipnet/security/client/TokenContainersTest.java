/*
 * Tests the two static token registries, keyed by token text and holding TokenTrack entries.
 * TokenLocalContainer invalidates the session of a token it invalidates, SupermeTicketContainer
 * only forgets the token, and both keep every entry when four threads add 20000 tokens each while
 * also listing all entries. The containers are static and shared by the tests, so the concurrent
 * test removes its 80000 tokens at the end.
 */
package com.draririx.ipnet.security.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.draririx.ipnet.security.bo.TokenTrack;

public class TokenContainersTest {

	@Test
	public void tokenLocalContainerEndsTheSessionOfAnInvalidatedToken() {
		MockHttpSession first = new MockHttpSession();
		TokenTrack one = new TokenTrack(first);
		TokenTrack two = new TokenTrack(new MockHttpSession());
		TokenLocalContainer.add("t1", one);
		TokenLocalContainer.add("t2", two);
		// Adding t1 again leaves a single entry for it, as the list check shows.
		TokenLocalContainer.add("t1", one);
		assertSame(two, TokenLocalContainer.getTokenTrack("t2"));
		// The list is expected in the order the tokens were first added.
		assertEquals(Arrays.asList(one, two), TokenLocalContainer.getTokenListAll());
		TokenLocalContainer.invalidateToken("t1");
		assertTrue(first.isInvalid());
		assertFalse(TokenLocalContainer.containToken("t1"));
		// An unknown token is ignored, with no exception.
		TokenLocalContainer.invalidateToken("unknown");
		assertEquals(Arrays.asList(two), TokenLocalContainer.getTokenListAll());
	}

	@Test
	public void supermeTicketContainerForgetsAnInvalidatedTokenOnly() {
		MockHttpSession session = new MockHttpSession();
		TokenTrack track = new TokenTrack(session);
		SupermeTicketContainer.add("s1", track);
		assertTrue(SupermeTicketContainer.containToken("s1"));
		assertEquals(Arrays.asList(track), SupermeTicketContainer.getTokenListAll());
		SupermeTicketContainer.invalidateToken("s1");
		assertNull(SupermeTicketContainer.getTokenTrack("s1"));
		// Unlike TokenLocalContainer, this container leaves the session valid.
		assertFalse(session.isInvalid());
	}

	@Test
	public void bothContainersKeepEveryTokenOfConcurrentRequests() throws Exception {
		final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread[] requests = new Thread[4];
		for (int t = 0; t < requests.length; t++) {
			final String name = "r" + t + "-";
			requests[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 20000; i++) {
						TokenTrack track = new TokenTrack(new MockHttpSession());
						TokenLocalContainer.add(name + i, track);
						SupermeTicketContainer.add(name + i, track);
						// Listing every 100 adds reads the containers while the other threads
						// write, which must not throw, such as ConcurrentModificationException.
						if (i % 100 == 0) {
							TokenLocalContainer.getTokenListAll();
							SupermeTicketContainer.getTokenListAll();
						}
					}
				} catch (Throwable e) {
					failures.add(e);
				}
			});
			requests[t].start();
		}
		for (Thread request : requests) {
			request.join();
		}
		// Each thread catches any Throwable into failures, so an empty list means no thread threw.
		assertEquals(Collections.emptyList(), failures);
		for (int t = 0; t < requests.length; t++) {
			for (int i = 0; i < 20000; i++) {
				assertTrue(TokenLocalContainer.containToken("r" + t + "-" + i));
				assertTrue(SupermeTicketContainer.containToken("r" + t + "-" + i));
				// Removing every token keeps the static containers from carrying these entries
				// into other tests.
				TokenLocalContainer.invalidateToken("r" + t + "-" + i);
				SupermeTicketContainer.invalidateToken("r" + t + "-" + i);
			}
		}
	}
}
