package com.dalnetix.cintransaction.cinmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

public class CinMessageParserTest {

	@Test
	public void messageSurvivesTheWire() {
		CinPacket request = new CinPacket((byte) 28);
		request.addHeader(new CinParameter((byte) 1, 4200000000L));
		request.addHeader(new CinParameter((byte) 13, 2L));
		request.addHeader(new CinParameter((byte) 11, "名字"));
		request.addHeader(new CinParameter((byte) 18, new byte[] { 1, -2 }));
		request.addHeader(new CinParameter((byte) 22, -5L));
		request.addHeader(new CinParameter((byte) 22, 0L));
		request.setKeyParameter(new CinParameter((byte) 4, 7L));
		request.addBody("body".getBytes());
		request.addBody(new byte[0]);

		CinMessage read = CinMessageParser.parse(request.toBytes());
		assertTrue(read.isType(CinMessageType.CinRequest) && read.toRequest().isMethod((byte) 28));
		assertEquals(4200000000L, read.from.getLong());
		assertEquals(2, read.event.getLong());
		assertEquals("名字", read.getHeader((byte) 11).getString());
		assertEquals("01FE", read.getHeader((byte) 18).getHexString());
		assertEquals(-5L, read.getHeaders((byte) 22).get(0).getLong());
		assertEquals(0, read.getHeaders((byte) 22).get(1).getBytes()[0]);
		assertEquals("body", read.getBody().getString());
		assertEquals(2, read.getBodies().size());

		CinMessage answer = CinMessageParser.parse(new CinResponse(read.toRequest(), (byte) -128).toBytes());
		assertTrue(answer.isType(CinMessageType.CinResponse) && answer.toResponse().hasFlag((byte) -128));
		assertEquals("7", answer.toResponse().getTransactionKey());
	}

	@Test
	public void streamSplitsJoinedAndPartialReads() {
		CinPacket first = new CinPacket((byte) 7);
		first.addHeader(new CinParameter((byte) 13, 1L));
		CinResponse second = new CinResponse((byte) -123);
		second.addBody(new BodyMessage("denied"));
		byte[] a = first.toBytes(), b = second.toBytes();
		byte[] stream = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, stream, a.length, b.length);

		CinMessageParser parser = new CinMessageParser();
		int cut = a.length + 4;
		LinkedList<CinMessage> got = parser.parse(stream, cut);
		assertEquals(1, got.size());
		assertEquals(1, got.get(0).event.getLong());
		assertEquals(0, parser.parse(new byte[0], 0).size());
		got = parser.parse(Arrays.copyOfRange(stream, cut, stream.length), stream.length - cut);
		assertEquals(1, got.size());
		assertTrue(got.get(0).toResponse().isStatus((byte) -123));
		assertArrayEquals("denied".getBytes(), got.get(0).getBody().getValue());

		byte[] broken = first.toBytes();
		broken[4]--;
		try {
			parser.parse(broken, broken.length);
			fail();
		} catch (CinParseException expected) {
		}
	}
}
