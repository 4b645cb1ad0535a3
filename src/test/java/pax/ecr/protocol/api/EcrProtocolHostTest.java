/*
 * Runs EcrProtocolHost against an in-memory Terminal through Link, which records each frame the
 * host sends and lets a test alter, drop or double chosen frames in either direction. Frames are
 * read by offset: pack number at 2, frame number at 4, body from 8, and LRC second to last. Pack 0
 * carries ACK or NAK, 1 the sync, 3 reports, 4 cancel, and 1000 up data. Each test installs its
 * change before the call it targets, then counts frames in link.sent, checks what the terminal
 * collected, or compares exception codes.
 */
package pax.ecr.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;
import pax.ecr.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class EcrProtocolHostTest {
	/**
	 * 45 bytes, which at frame size 16 make three data frames of 16, 16 and 13 bytes.
	 */
	private static final byte[] REQUEST = bytes("SALE 0000012.50 REF 000042 CARD 4111 EXP 1228");
	private static final byte[] REPLY = bytes("APPROVED AUTH 123456 RRN 987654321");

	private final Terminal terminal = new Terminal(64, 16);
	private final Link link = new Link(terminal);
	private final EcrProtocolHost host = new EcrProtocolHost(link, report -> bytes("OK " + text(report)));

	@Test
	public void sendDeliversAPackOfSeveralFramesWhole() throws Exception {
		host.send(REQUEST);

		assertEquals(64, host.getPackSize());
		assertEquals(16, host.getFrameSize());
		assertEquals(3, link.sentOf(f -> pack(f) >= 1000));
		assertArrayEquals(REQUEST, terminal.received().get(0));
	}

	@Test
	public void receiveJoinsFramesRoundAfterRound() throws Exception {
		// A reply before the first send is taken too, and the send after it syncs.
		terminal.reply(REPLY);
		assertArrayEquals(REPLY, host.recv());
		for (int round = 0; round < 2; round++) {
			host.send(REQUEST);
			terminal.reply(REPLY);
			assertArrayEquals(REPLY, host.recv());
		}
		// The first recv sent no data pack, so the terminal holds only the two requests.
		assertEquals(2, terminal.received().size());
	}

	@Test
	public void packNumbersCountUpToFfffThenStartAgainAt1000() throws Exception {
		byte[] request = bytes("STATUS");
		// 64536 round trips use numbers 1000 through 0xFFFF. STATUS fits one frame, so the last
		// frame sent is the only data frame of the next send.
		for (int packNo = 1000; packNo <= 0xFFFF; packNo++) {
			host.send(request);
			terminal.reply(REPLY);
			host.recv();
		}
		host.send(request);
		assertEquals(1000, pack(link.sent.get(link.sent.size() - 1)));
	}

	@Test
	public void reportIsAnsweredBeforeOrWithinTheReply() throws Exception {
		host.send(REQUEST);
		terminal.report(bytes("CARD READ"));
		terminal.reply(REPLY);

		assertArrayEquals(REPLY, host.recv());
		assertEquals("OK CARD READ", text(terminal.received().get(1)));

		// A report between the reply's frames is confirmed as frame 1, and the reply goes on.
		host.send(REQUEST);
		terminal.reply(REPLY);
		// The reply's first frame is already out, so this report, put at the front of the queue,
		// is released once the host ACKs that frame.
		terminal.report(bytes("PIN ENTERED"));
		assertArrayEquals(REPLY, host.recv());
		assertEquals("OK PIN ENTERED", text(terminal.received().get(3)));
		assertEquals(1, link.sentOf(f -> pack(f) == 1));
	}

	@Test
	public void cancelReturnsOnTheTerminalsAck() throws Exception {
		host.cancel();
		assertEquals(1, link.sentOf(f -> pack(f) == 4));

		// Three frames that are no confirm end the wait, and the cancel is sent again.
		link.toHost = once(f -> pack(f) == 0, f -> {
			// A body byte of 0 is neither ACK nor NAK, and set keeps the LRC valid, so only the
			// content is wrong.
			byte[] noConfirm = set(f.clone(), 8, 0);
			return concat(concat(noConfirm, noConfirm), concat(noConfirm, f));
		});
		host.cancel();
		// One cancel comes from the first call, and two from the second call, its first send and
		// its resend; the real ACK queued after the three copies ends it.
		assertEquals(3, link.sentOf(f -> pack(f) == 4));
	}

	@Test
	public void refusesWithoutLinkOversizedPackOrSync() {
		assertCode(-100, () -> new EcrProtocolHost(null, null).send(REQUEST));
		link.connected = false;
		assertCode(-100, () -> host.send(REQUEST));

		link.connected = true;
		// 65 bytes exceed the pack size of 64, and no data frame goes out.
		assertCode(-103, () -> host.send(new byte[65]));
		assertEquals(0, link.sentOf(f -> pack(f) >= 1000));

		EcrProtocolHost fresh = new EcrProtocolHost(link, null);
		// Sync replies are dropped in Link.recv, which keeps reading until Terminal.recv throws
		// for lack of data; the host ends this with -108.
		link.toHost = f -> pack(f) == 1 ? null : f;
		assertCode(-108, () -> fresh.send(REQUEST));
	}

	@Test
	public void sendResendsAFrameThatArrivedDamaged() throws Exception {
		// Byte 9 lies in the body of frame 2, so its LRC fails, the terminal NAKs and the frame is
		// resent: four data frames in all.
		link.toTerminal = once(f -> pack(f) >= 1000 && frame(f) == 2, f -> flip(f, 9));
		host.send(REQUEST);

		assertEquals(4, link.sentOf(f -> pack(f) >= 1000));
		assertArrayEquals(REQUEST, terminal.received().get(0));
	}

	@Test
	public void sendResyncsAndResendsThePackOnAnOutOfStepReply() throws Exception {
		// Byte 3 is the low byte of the pack number, so the confirm of frame 2 arrives as pack 2
		// with a valid LRC.
		link.toHost = once(f -> pack(f) == 0 && frame(f) == 2, f -> set(f, 3, 2));
		host.send(REQUEST);

		assertEquals(2, link.sentOf(f -> pack(f) == 1));
		// The resync clears what the terminal had collected from the first try, so the resent pack
		// is kept once and whole.
		assertEquals(1, terminal.received().size());
		assertArrayEquals(REQUEST, terminal.received().get(0));
	}

	@Test
	public void receiveNaksABadLrcOrStxAndTakesTheResentFrame() throws Exception {
		host.send(REQUEST);
		// The second byte from the end is the LRC of frame 2.
		link.toHost = once(f -> pack(f) >= 1000 && frame(f) == 2, f -> flip(f, f.length - 2));
		terminal.reply(REPLY);
		assertArrayEquals(REPLY, host.recv());

		host.send(REQUEST);
		link.toHost = once(f -> pack(f) >= 1000 && frame(f) == 1, f -> flip(f, 0));
		terminal.reply(REPLY);
		assertArrayEquals(REPLY, host.recv());

		// One NAK from the host for each damaged frame; 0x15 in body byte 8 is NAK.
		assertEquals(2, link.sentOf(f -> pack(f) == 0 && f[8] == 0x15));
	}

	@Test
	public void receiveAcksARepeatedFrameWithoutJoiningIt() throws Exception {
		host.send(REQUEST);
		link.toHost = once(f -> pack(f) >= 1000 && frame(f) == 1, f -> concat(f, f));
		terminal.reply(REPLY);

		assertArrayEquals(REPLY, host.recv());
		// The reply's three frames and the repeat, which is ACKed under its own number.
		assertEquals(4, link.sentOf(f -> pack(f) == 0 && f[8] == 0x06));
		assertEquals(2, link.sentOf(f -> pack(f) == 0 && frame(f) == 1 && f[8] == 0x06));
	}

	@Test
	public void receiveEndsWhenNothingArrivesOrAFrameIsOutOfStep() throws Exception {
		host.send(REQUEST);
		assertCode(-104, host::recv);

		// A transport that returns null for a timeout.
		EcrProtocolHost silent = new EcrProtocolHost(new Link(terminal) {
			@Override
			public byte[] recv(int n) {
				return null;
			}
		}, null);
		assertCode(-104, silent::recv);

		// A frame of another pack leads to a resync, and the receive ends there.
		link.toHost = once(f -> pack(f) >= 1000, f -> set(f, 3, 0xE9));
		terminal.reply(REPLY);
		assertCode(-102, host::recv);
		assertEquals(2, link.sentOf(f -> pack(f) == 1));
	}

	@Test
	public void cancelUnansweredEndsInSyncError() {
		link.toTerminal = f -> pack(f) == 4 ? null : f;
		assertCode(-108, host::cancel);
	}

	/** The link between host and terminal, where chosen frames are altered, dropped or doubled. */
	private static class Link implements IProtoComm {
		private final Terminal terminal;
		/**
		 * Each frame is recorded as the host sent it, before toTerminal can change or drop it.
		 */
		private final List<byte[]> sent = new ArrayList<>();
		private byte[] pending = new byte[0];
		boolean connected = true;
		UnaryOperator<byte[]> toTerminal = f -> f;
		UnaryOperator<byte[]> toHost = f -> f;

		Link(Terminal terminal) {
			this.terminal = terminal;
		}

		int sentOf(Predicate<byte[]> which) {
			return (int) sent.stream().filter(which).count();
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public void send(byte[] bytes) throws EcrProtocolException {
			sent.add(bytes);
			// The clone keeps the recorded frame unchanged when toTerminal edits in place, as flip
			// and set do.
			byte[] frame = toTerminal.apply(bytes.clone());
			if (frame != null) {
				terminal.send(frame);
			}
		}

		@Override
		public byte[] recv(int n) throws EcrProtocolException {
			while (pending.length < n) {
				byte[] head = terminal.recv(8);
				// Reads a whole frame, the 8-byte head and then the body length plus LRC and ETX,
				// so toHost always sees complete frames. The length is read unsigned.
				byte[] frame = toHost.apply(concat(head, terminal.recv((ByteUtils.readShort(head, 6) & 0xFFFF) + 2)));
				if (frame != null) {
					pending = concat(pending, frame);
				}
			}
			byte[] bytes = Arrays.copyOf(pending, n);
			pending = Arrays.copyOfRange(pending, n, pending.length);
			return bytes;
		}

		@Override
		public void reset() {
			pending = new byte[0];
			terminal.reset();
		}
	}

	private interface Call {
		void run() throws EcrProtocolException;
	}

	private static void assertCode(int code, Call call) {
		try {
			call.run();
			fail("expected error " + code);
		} catch (EcrProtocolException e) {
			assertEquals(code, e.getExceptionCode());
		}
	}

	private static UnaryOperator<byte[]> once(Predicate<byte[]> which, UnaryOperator<byte[]> change) {
		// An array holds the flag so the lambda can change it. Only the first matching frame is
		// changed, and later ones pass through.
		boolean[] done = { false };
		return f -> {
			if (done[0] || !which.test(f)) {
				return f;
			}
			done[0] = true;
			return change.apply(f);
		};
	}

	private static int pack(byte[] frame) {
		// Masked so that numbers above 0x7FFF read as positive: 0xFFFF gives 65535, not -1.
		return ByteUtils.readShort(frame, 2) & 0xFFFF;
	}

	private static int frame(byte[] frame) {
		return ByteUtils.readShort(frame, 4) & 0xFFFF;
	}

	/** Damages one byte: the LRC no longer matches. */
	private static byte[] flip(byte[] frame, int index) {
		frame[index] ^= 0x40;
		return frame;
	}

	/** Sets one byte and keeps the LRC right. */
	private static byte[] set(byte[] frame, int index, int value) {
		// The LRC is the XOR of every byte before it, so XORing in the old and new values removes
		// the old byte and adds the new one. The index must lie before the LRC.
		frame[frame.length - 2] ^= frame[index] ^ (byte) value;
		frame[index] = (byte) value;
		return frame;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
