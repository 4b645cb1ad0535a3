package pax.ecr.terminal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pax.ecr.protocol.api.ByteUtils;
import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

/**
 * Stand-in for the payment terminal, a device that isn't here: the terminal's side of the framed
 * link, in memory, with no threads. The host sends its frames into it and reads the terminal's
 * frames out of it. Frames: STX 02, type 01, pack no, frame no, body length, body, LRC (XOR of
 * every byte before it), then ETX 03 on the last frame of a pack or 17 on the others.
 */
public class Terminal implements IProtoComm {
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final byte ETX_END = 0x03;
	private static final byte ETX_NEXT = 0x17;

	private final int packSize;
	private final int frameSize;
	private final ByteArrayOutputStream collected = new ByteArrayOutputStream();
	private final List<byte[]> received = new ArrayList<>();
	private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
	private byte[] outgoing = new byte[0]; // sent to the host, not read yet
	private byte[] inFlight; // the terminal's last frame, until the host ACKs it
	private boolean awaitingAnswer; // a report was ACKed, the host's answer has not come
	private int lastPackNo = 1000;

	public Terminal(int packSize, int frameSize) {
		this.packSize = packSize;
		this.frameSize = frameSize;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void send(byte[] frame) {
		int packNo = ByteUtils.readShort(frame, 2) & 0xFFFF;
		int frameNo = ByteUtils.readShort(frame, 4) & 0xFFFF;
		byte[] body = Arrays.copyOfRange(frame, 8, frame.length - 2);
		byte etx = frame[frame.length - 1];
		if (lrc(frame, frame.length - 2) != frame[frame.length - 2] || (etx != ETX_END && etx != ETX_NEXT)) {
			write(confirm(frameNo, NAK));
		} else if (packNo == 1) {
			collected.reset();
			byte[] sizes = new byte[8];
			putInt(sizes, 0, packSize);
			putInt(sizes, 4, frameSize);
			write(frame(1, 1, sizes, ETX_END));
		} else if (packNo >= 1000) {
			write(confirm(frameNo, ACK));
			collected.write(body, 0, body.length);
			if (etx == ETX_END) {
				received.add(collected.toByteArray());
				collected.reset();
				lastPackNo = packNo;
			}
		} else if (packNo == 0 && inFlight != null) {
			if (body[0] == NAK) {
				write(inFlight);
			} else if (body[0] == ACK) {
				awaitingAnswer = ByteUtils.readShort(inFlight, 2) == 3;
				inFlight = null;
				release();
			}
		} else if (packNo == 3) {
			received.add(body);
			write(confirm(1, ACK));
			awaitingAnswer = false;
			release();
		} else if (packNo == 4) {
			write(confirm(1, ACK));
		}
	}

	/** The next n bytes that the terminal has sent; fewer waiting stands for a timeout. */
	@Override
	public byte[] recv(int n) throws EcrProtocolException {
		if (outgoing.length < n) {
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
		}
		byte[] head = Arrays.copyOf(outgoing, n);
		outgoing = Arrays.copyOfRange(outgoing, n, outgoing.length);
		return head;
	}

	@Override
	public void reset() {
		outgoing = new byte[0];
	}

	/** Queues a data pack to the host, under the number of the last pack received. */
	public void reply(byte[] data) {
		int frameNo = 0;
		for (int offset = 0; offset < data.length; offset += frameSize) {
			int end = Math.min(offset + frameSize, data.length);
			queue.add(frame(lastPackNo, ++frameNo, Arrays.copyOfRange(data, offset, end),
					end == data.length ? ETX_END : ETX_NEXT));
		}
		release();
	}

	/**
	 * Queues a report frame (pack 3, frame 1), ahead of queued frames, for the host's IReport to
	 * answer.
	 */
	public void report(byte[] data) {
		queue.addFirst(frame(3, 1, data, ETX_END));
		release();
	}

	/** The packs received from the host, data packs and report answers, in order. */
	public List<byte[]> received() {
		return received;
	}

	private void release() {
		if (inFlight == null && !awaitingAnswer && !queue.isEmpty()) {
			inFlight = queue.poll();
			write(inFlight);
		}
	}

	private void write(byte[] frame) {
		byte[] joined = Arrays.copyOf(outgoing, outgoing.length + frame.length);
		System.arraycopy(frame, 0, joined, outgoing.length, frame.length);
		outgoing = joined;
	}

	private static byte[] confirm(int frameNo, byte ackNak) {
		return frame(0, frameNo, new byte[] { ackNak }, ETX_END);
	}

	private static byte[] frame(int packNo, int frameNo, byte[] body, byte etx) {
		byte[] frame = new byte[10 + body.length];
		frame[0] = 0x02;
		frame[1] = 0x01;
		frame[2] = (byte) (packNo >> 8);
		frame[3] = (byte) packNo;
		frame[4] = (byte) (frameNo >> 8);
		frame[5] = (byte) frameNo;
		frame[6] = (byte) (body.length >> 8);
		frame[7] = (byte) body.length;
		System.arraycopy(body, 0, frame, 8, body.length);
		frame[8 + body.length] = lrc(frame, 8 + body.length);
		frame[9 + body.length] = etx;
		return frame;
	}

	private static byte lrc(byte[] data, int length) {
		byte result = 0;
		for (int i = 0; i < length; i++) {
			result ^= data[i];
		}
		return result;
	}

	private static void putInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (24 - 8 * i));
		}
	}
}
