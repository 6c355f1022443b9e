package com.draririx.ipnet.security.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
		TokenLocalContainer.add("t1", one);
		assertSame(two, TokenLocalContainer.getTokenTrack("t2"));
		assertEquals(Arrays.asList(one, two), TokenLocalContainer.getTokenListAll());
		TokenLocalContainer.invalidateToken("t1");
		assertTrue(first.isInvalid());
		assertFalse(TokenLocalContainer.containToken("t1"));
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
		assertFalse(session.isInvalid());
	}
}
