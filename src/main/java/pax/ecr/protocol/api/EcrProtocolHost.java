/*
 * Host side of a framed serial protocol. send splits a payload into numbered frames and waits for
 * an ACK or NAK for each frame. recv reassembles frames from the peer and acknowledges each one.
 * cancel repeats a cancel request until it is acknowledged. Every exchange reads frames through
 * recvFrame, which reads and checks one frame from IProtoComm. A sync handshake supplies the
 * maximum pack and frame sizes and resets the pack counter; it runs before the first send and
 * whenever the peer is out of step.
 */
package pax.ecr.protocol.api;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

public class EcrProtocolHost {
	private final static String TAG = "EcrProtocolHost";
	// frame byte
	private byte protoType = (byte) 0x01;
	/**
	 * Every frame is STX, protocol type, a two-byte pack number, a two-byte frame number and a
	 * two-byte body length (all big-endian), then the body, the LRC, and ETX end (0x03) or ETX
	 * next (0x17), which tells whether more frames of the pack follow.
	 */
	private byte startByte = (byte) 0x02;
	private byte etxNext = (byte) 0x17;
	private byte etxEnd = (byte) 0x03;
	private byte ack = (byte) 0x06;
	private byte nak = (byte) 0x15;

	// temp field
	int packSize = -1;// current pack size;
	/**
	 * packSize and frameSize stay -1 until a sync response supplies them; sendPack syncs first
	 * whenever either is not positive.
	 */
	int frameSize = -1;// current frame size;
	/**
	 * Shared by send and receive: it only advances when recvPack completes a pack, so a sent pack
	 * and the next received pack carry the same number; a successful sync sets it back to 1000.
	 */
	int packNo = 1000;
	/**
	 * Counts frames within the current pack starting at 1; sendPack and recvPack set it to 0
	 * before the first frame.
	 */
	int frameNo = 0;

	// inter variable
	private IProtoComm protoComm = null;
	private IReport reporter = null;

	/**
	 * With a null protoComm every I/O method fails its connection check with ERR_PROTO_CONN; with
	 * a null reporter, report frames (pack 3) get no reply.
	 */
	public EcrProtocolHost(IProtoComm protoComm, IReport reporter) {
		this.protoComm = protoComm;
		this.reporter = reporter;
		resetState();
	}

	// private - IO
	private boolean isCommConnected() {
		return this.protoComm == null ? false : this.protoComm.isConnected();
	}

	/**
	 * XOR of all bytes in the range, e.g. 02 01 00 01 gives 0x02. A receiver that XORs the frame
	 * together with its LRC byte gets 0 when nothing changed.
	 */
	private byte calcLrc(byte[] data, int offset, int length) {
		byte result = 0;
		for (int i = 0; i < length; ++i) {
			result ^= data[i + offset];
		}
		return result;
	}

	/**
	 * The 500 ms pause gives the rest of a malformed frame time to arrive before protoComm.reset()
	 * is called.
	 */
	private void clearIncoming() {
		if (isCommConnected()) {
			Debug.d(TAG, "clearFlush clearing incoming garbage bytes");
			SystemClock.sleep(500);
			protoComm.reset();
		}
	}

	private void sendSynFrame() throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "sendSynFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "sendSynFrame req");
		// Sync request: pack 1, frame 1, empty body, so the LRC covers only the 8 header bytes.
		byte[] sendData = new byte[10];
		sendData[0] = startByte;
		sendData[1] = protoType;
		sendData[2] = 0;
		sendData[3] = 1; // head : Field1
		sendData[4] = 0;
		sendData[5] = 1; // head : Field2
		sendData[6] = 0;
		sendData[7] = 0;
		sendData[8] = calcLrc(sendData, 0, 8);
		sendData[9] = etxEnd;
		Debug.d(TAG, "sendSynFrame synData = " + ByteUtils.toHex(sendData));
		protoComm.reset();
		protoComm.send(sendData);
	}

	/**
	 * Reads the 8-byte header, then as many body bytes as the header declares, then the 2-byte
	 * tail, and fills frameData; a short read, a bad STX or type, a bad ETX, or a nonzero LRC
	 * total ends it with an exception.
	 */
	private void recvFrame(RawFrame frameData) throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "recvFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "recvFrame");
		frameData.head = protoComm.recv(8);
		if (frameData.head == null || frameData.head.length != 8) {
			Debug.e(TAG, "recvFrame  receive head fail");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
		} else {
			Debug.d(TAG, "recvFrame head = " + ByteUtils.toHex(frameData.head));
		}
		if ((frameData.head[0] != startByte) || (frameData.head[1] != protoType)) {
			Debug.e(TAG, "recvFrame receive head fail, first byte is not stx");
			clearIncoming();
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_DATA_FORMAT);
		}
		byte lrc = calcLrc(frameData.head, 0, 8);
		// The length is read unsigned, e.g. 0x00 0x08 gives 8; a zero length reads an empty body.
		int dataLen = ByteUtils.readShort(frameData.head, 6) & 0xFFFF;
		Debug.d(TAG, "recvFrame head dataLen = " + dataLen);
		frameData.body = protoComm.recv(dataLen);
		if ((frameData.body == null) || (frameData.body.length != dataLen)) {
			Debug.e(TAG, "recvFrame receive data fail");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
		} else {
			Debug.d(TAG, "recvFrame recv data = " + ByteUtils.toHex(frameData.body));
		}
		// Header, body and the LRC byte in tail[0] are folded into one XOR, which must come to 0
		// for the frame to pass.
		lrc ^= calcLrc(frameData.body, 0, dataLen);
		frameData.tail = protoComm.recv(2);
		if ((frameData.tail == null) || (frameData.tail.length != 2)) {
			Debug.e(TAG, "recvFrame receive tail fail");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
		}
		Debug.d(TAG, "recvFrame recv tail = " + ByteUtils.toHex(frameData.tail));
		// The ETX byte is not part of the LRC, so it is checked on its own; 0x17 means more frames
		// follow.
		if ((frameData.tail[1] != etxEnd) && (frameData.tail[1] != etxNext)) {
			Debug.e(TAG, "recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
			clearIncoming();
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_DATA_FORMAT);
		}
		lrc ^= frameData.tail[0];
		if (lrc != 0) {
			Debug.e(TAG, "recvFrame check lrc failed lrc = " + lrc);
			clearIncoming();
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CHECKSUM);
		}
		Debug.d(TAG, "recvFrame end ");
	}

	/**
	 * Sends an ACK or NAK confirm frame (pack number 0) for the given frame
	 * number.
	 */
	private void sendConfirmFrame(int confirm_frameNo, byte ack_nak) throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "sendConfirmFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "sendConfirmFrame frameNo = " + confirm_frameNo +
				", confirmCode = " + ack_nak);
		// Confirm frame: pack 0, the frame number being answered, and a 1-byte body holding ACK
		// (0x06) or NAK (0x15).
		byte[] sendData = new byte[11];
		sendData[0] = startByte;
		sendData[1] = protoType;
		sendData[2] = 0;
		sendData[3] = 0;
		sendData[4] = (byte) (confirm_frameNo >> 8);
		sendData[5] = (byte) confirm_frameNo;
		sendData[6] = 0;
		sendData[7] = 1;
		sendData[8] = ack_nak;
		sendData[9] = calcLrc(sendData, 0, 9);
		sendData[10] = etxEnd;
		Debug.d(TAG, "sendConfirmFrame sendData = " + ByteUtils.toHex(sendData));
		protoComm.send(sendData);
	}

	private void recvSynResp() throws EcrProtocolException {
		Debug.d(TAG, "recvSynResp try to recv sync response");
		RawFrame synFrame = new RawFrame();
		recvFrame(synFrame);
		int msgLen = synFrame.body.length;
		// A sync reply body always carries two 4-byte sizes, so any other length counts as a
		// failed sync.
		if (msgLen != 8) {
			Debug.e(TAG, "recvSynResp sync resp's data must be 8 bytes");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
		}
		short remotePackNo = ByteUtils.readShort(synFrame.head, 2);
		short remoteFrameNo = ByteUtils.readShort(synFrame.head, 4);
		Debug.d(TAG, "recvSynResp peerPackNo = " + remotePackNo);
		Debug.d(TAG, "recvSynResp peerFrameNo = " + remoteFrameNo);
		// Pack number 1 marks a sync reply; the frame number is only logged.
		if (remotePackNo == 1) {
			Debug.d(TAG, "recvSynResp recv sync resp success ");
			// Big-endian ints, pack size then frame size: 00 00 04 00 00 00 01 00 gives 1024 and
			// 256.
			packSize = ByteUtils.readInt(synFrame.body, 0);
			frameSize = ByteUtils.readInt(synFrame.body, 4);
			if (packSize <= 0 || frameSize <= 0) {
				Debug.e(TAG, "recvSynResp invalid packSize = " + packSize + ", frameSize = " + frameSize);
				packSize = -1;
				frameSize = -1;
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
			}
			packNo = 1000;
			Debug.d(TAG, "recvSynResp packSize = " + packSize);
			Debug.d(TAG, "recvSynResp frameSize = " + frameSize);
		} else {
			Debug.e(TAG, "recvSynResp frame is not sync Frame");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
		}
	}

	private void synWithSlave() throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "synWithSlave isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "synWithSlave try to do sync");
		int repeatTimes = 0;
		// Runs at most RETRY_TIMES (3) attempts; any protocol error in the request or reply starts
		// another one. After the last failure the sizes are cleared, so the next sendPack syncs
		// again.
		while (repeatTimes++ < RETRY_TIMES) {
			try {
				sendSynFrame();
				recvSynResp();
				return;
			} catch (EcrProtocolException e) {
				Debug.e(TAG, "EcrProtocolException: " + e.getMessage() + "continue do sync...");
				e.printStackTrace();
				Debug.e(TAG, "the " + repeatTimes + " time to sync");
			}
		}
		Debug.w(TAG, "synWithSlave try to do sync");
		packSize = -1;// current pack size;
		frameSize = -1;// current frame size;
		throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
	}

	/**
	 * Returns the ACK or NAK byte from a matching confirm frame, 0 when a resync is needed, or -1
	 * when three frames arrive without a usable confirm. Errors from recvFrame are not caught here
	 * and reach the caller.
	 */
	private byte recvConfirm(int currentFrameNo) throws EcrProtocolException {
		boolean needSynchronize;
		int repeatTimes;
		int remotePackNo;
		int remoteFrameNo;
		RawFrame confirmFrame;
		Debug.w(TAG, "recvConfirm confirm frame:" + currentFrameNo);
		repeatTimes = 0;// repeated times
		needSynchronize = false;
		confirmFrame = new RawFrame();
		while (repeatTimes++ < RETRY_TIMES) {
			this.recvFrame(confirmFrame);
			remotePackNo = ByteUtils.readShort(confirmFrame.head, 2);
			remoteFrameNo = ByteUtils.readShort(confirmFrame.head, 4);
			Debug.d(TAG, "recvConfirm peerPackNo = " + remotePackNo + ",peerFrameNo:" + remoteFrameNo);
			// Data frames (pack 1000 and up) are skipped, but each one still uses up a retry.
			if (remotePackNo >= 1000) {
				Debug.w(TAG, "recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
				// ignore & retry
				continue;
			}
			if (remotePackNo == 0) {// confirm frame
				if (currentFrameNo != remoteFrameNo) {// Determine whether the
														// frame No. is correct
					Debug.w(TAG, "recvConfirm frame number dose not match, do sync");
					needSynchronize = true;
					break;
				} else {
					// A confirm for the right frame whose body is not a single ACK or NAK is
					// skipped like a data frame.
					if ((confirmFrame.body.length != 1)
							|| ((confirmFrame.body[0] != ack) && (confirmFrame.body[0] != nak))) {
						Debug.w(TAG, "recvConfirm frame data invalid, data is not 0x06 or 0x15");
						continue;
					} else {
						return confirmFrame.body[0];
					}
				}
			} else if (remotePackNo == 2) {
				// Pack 2 from the peer also means the two sides are out of step.
				Debug.w(TAG, "recvConfirm recv out step frame, do sync");
				needSynchronize = true;
				break;
			} else {
				// Any other pack number is logged and the loop reads again.
				Debug.w(TAG, "recvConfirm frame number dose not match, do sync");
			}
		}
		// ACK (0x06) and NAK (0x15) differ from both 0 and -1, so callers can tell all four
		// outcomes apart.
		if (needSynchronize) {
			return 0;
		} else {// recv failed
			Debug.w(TAG, "recvConfirm recv confirme frame fail, return -1");
			return -1;// need resend curframe
		}
	}

	/**
	 * frameBuff: the data to be sent
	 * isLastframe: whether this is the last frame of the package
	 *
	 * Returns 0 when the frame is acknowledged, 1 when a resync was done and
	 * the whole package has to be resent. NAKs, timeouts, format and lrc
	 * errors cause the frame to be resent; when all retries fail -102 is
	 * thrown.
	 */
	private int sendFrame(byte[] frameBuff, boolean isLastframe) throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "sendFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "sendFrame try to send package " + packNo + " frame " + frameNo);
		// The frame is built once and the same bytes are sent on every retry; the LRC covers
		// header and body.
		byte dataFrame[] = new byte[10 + frameBuff.length];
		int sendRepeatTimes = 0;
		dataFrame[0] = startByte;
		dataFrame[1] = protoType;
		dataFrame[2] = (byte) ((packNo >> 8));
		dataFrame[3] = (byte) ((packNo));
		dataFrame[4] = (byte) ((frameNo >> 8));
		dataFrame[5] = (byte) ((frameNo));
		dataFrame[6] = (byte) ((frameBuff.length >> 8));
		dataFrame[7] = (byte) ((frameBuff.length));
		System.arraycopy(frameBuff, 0, dataFrame, 8, frameBuff.length);
		dataFrame[8 + frameBuff.length] = calcLrc(dataFrame, 0, 8 + frameBuff.length);
		if (isLastframe) {
			dataFrame[9 + frameBuff.length] = etxEnd;
		} else {
			dataFrame[9 + frameBuff.length] = etxNext;
		}
		Debug.d(TAG, "sendFrame current frame data: " + ByteUtils.toHex(dataFrame));
		// protoComm.reset() runs before each send. A NAK resends the frame, and -1 from
		// recvConfirm matches no branch, so it resends too; either way the frame uses up one of
		// three attempts.
		while (sendRepeatTimes++ < RETRY_TIMES) {
			try {
				protoComm.reset();
				if (sendRepeatTimes > 1) {
					Debug.d(TAG, "sendFrame re-sending data... countdown:" + (sendRepeatTimes + 1));
				} else {
					Debug.d(TAG, "sendFrame sending data...");
				}
				protoComm.send(dataFrame);
				Debug.d(TAG, "sendFrame waiting for resp ACK/NAK...");
				byte confirmAction = recvConfirm(frameNo);
				if (confirmAction == ack) {
					Debug.d(TAG, "sendFrame has recved ACK, send package: " + packNo
                            + " frame: " + frameNo + " sucess");
					return 0; // success
				} else if (confirmAction == nak) {
					Debug.d(TAG, "sendFrame recved NAK, resend frame:" + frameNo +
							", continue...");
					continue;
				} else if (confirmAction == 0x00) { // error
					synWithSlave();
					return 1;
				}
			} catch (EcrProtocolException e) {
				// A cancel or sync failure ends the send at once; timeouts, format and LRC errors
				// only lead to a resend.
				if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CANCEL) {
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
				} else if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_SYNC) {
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
				} else {
					Debug.e(TAG, "sendFrame EcrProtocolException: " + e.getLocalizedMessage());
					e.printStackTrace();
					Debug.e(TAG, "sendFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
				}
			}
		}
		Debug.e(TAG, "sendFrame retry recv frame fail");
		throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
	}

	/**
	 * send pack package
	 */
	private void sendPack(byte[] sendData) throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "sendPack isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		// 处理需要重发的逻辑
		if ((this.packSize <= 0) || (this.frameSize <= 0)) {
			synWithSlave();
		}
		Debug.d(TAG, "sendPack  sendData.length=" + sendData.length);
		// A payload that does not fit in one pack is refused before any frame is sent.
		if (sendData.length > this.packSize) {
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_PACKAGE_TOO_LONG);
		}

		int dataIndex = 0;
		byte frameBuff[] = null;
		boolean isLastFrame = false;
		frameNo = 0x0000;
		Debug.d(TAG, "sendPack begin send data");
		// Only logged: 10 bytes with frameSize 4 give (10 + 3) / 4 = 3 frames of 4, 4 and 2 bytes.
		int frameTotalCount = (sendData.length + this.frameSize - 1)
				/ this.frameSize;
		Debug.d(TAG, "sendPack this package include : "
                + frameTotalCount + " frame");
		while (dataIndex < sendData.length) {
			frameNo++;
			// The strict < makes a chunk that ends exactly at the end of the data the last frame:
			// 8 bytes with frameSize 4 send frame 2 with ETX end. An empty payload skips the loop,
			// so nothing is sent.
			if ((dataIndex + this.frameSize) < sendData.length) {
				frameBuff = new byte[this.frameSize];
				System.arraycopy(sendData, dataIndex, frameBuff, 0, frameSize);
				dataIndex += this.frameSize;
				isLastFrame = false;
			} else {// Last frame of current pack
				Debug.d(TAG, "sendPack last remain bytes = " +
						(sendData.length - dataIndex));
				frameBuff = new byte[sendData.length - dataIndex];
				System.arraycopy(sendData, dataIndex, frameBuff, 0, sendData.length - dataIndex);
				dataIndex += (sendData.length - dataIndex);
				isLastFrame = true;
			}
			// Code 1 means a resync happened, so copying starts over from the first byte with
			// frame numbers from 1.
			int sendCode = sendFrame(frameBuff, isLastFrame);
			if (sendCode == 0) {
				if (isLastFrame) {
					Debug.d(TAG, "sendPack send package: " + packNo + " sucess");
					return;
				}
			} else if (sendCode == 1) {
				Debug.d(TAG, "sendPack try resend whole package");
				dataIndex = 0;
				frameNo = 0x0000;
			}
		}
	}

	/* ====================================报文接收===================================== */
	private static final int RETRY_TIMES = 3;

	// private - send & recv
	private void sendReportRespFrame(byte[] dataFrame) throws EcrProtocolException {
		// Sends the reply to a report as one frame (pack 3, frame 1, ETX end) and expects a
		// confirm for frame 1. After a resync it returns without resending the reply.
		if (!isCommConnected()) {
			Debug.w(TAG, "sendReportRespFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "sendReportRespFrame try to send package " + packNo + " frame " + frameNo);
		byte sendBuff[] = new byte[10 + dataFrame.length];
		int sendRepeatTimes = 0;
		sendBuff[0] = startByte;
		sendBuff[1] = protoType;
		sendBuff[2] = 0;
		sendBuff[3] = 3;
		sendBuff[4] = 0;
		sendBuff[5] = 1;
		sendBuff[6] = (byte) ((dataFrame.length >> 8));
		sendBuff[7] = (byte) ((dataFrame.length));
		System.arraycopy(dataFrame, 0, sendBuff, 8, dataFrame.length);
		sendBuff[8 + dataFrame.length] = calcLrc(sendBuff, 0, 8 + dataFrame.length);
		sendBuff[9 + dataFrame.length] = etxEnd;
		while (sendRepeatTimes++ < RETRY_TIMES) {
			try {
				protoComm.reset();
				if (sendRepeatTimes > 1) {
					Debug.d(TAG, "sendReportRespFrame re-sending data... countdown:" + (sendRepeatTimes + 1));
				} else {
					Debug.d(TAG, "sendReportRespFrame sending data...");
				}
				protoComm.send(sendBuff);
				Debug.d(TAG, "sendReportRespFrame waiting for resp ACK/NAK...");
				byte confirmAction = recvConfirm(1);
				if (confirmAction == ack) {
					Debug.d(TAG, "sendReportRespFrame has received ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
					return; // success ACK
				} else if (confirmAction == nak) {
					Debug.d(TAG, "sendReportRespFrame received NAK, resend frame:" + frameNo + ", continue...");
					continue;
				} else if (confirmAction == 0x00) { // error
					synWithSlave();
					return;
				}
			} catch (EcrProtocolException e) {
				if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CANCEL) {
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
				} else if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_SYNC) {
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
				} else {
					Debug.e(TAG, "sendReportRespFrame EcrProtocolException: " + e.getLocalizedMessage());
					e.printStackTrace();
					Debug.e(TAG, "sendReportRespFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
				}
			}
		}
		Debug.e(TAG, "sendReportRespFrame retry recv frame fail");
		throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
	}

	/**
	 * Reads until it gets the expected frame of the current pack, ACKs it and hands back its body
	 * and whether more frames follow.
	 */
	private void recvDataFrame(FrameResult dataFrame) throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "recvDataFram isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "recvDataFrame try to recv package: " + packNo + " frame: " + frameNo);
		int resendTime = 0;
		RawFrame receivedDataFrame = new RawFrame();
		while (resendTime++ < RETRY_TIMES) {
			try {
				this.recvFrame(receivedDataFrame);
				// The pack number is read unsigned so it can match packNo values up to 65535; e.g.
				// FF FF gives 65535.
				int remotePackNo = ByteUtils.readShort(receivedDataFrame.head, 2) & 0xFFFF;
				int remoteFrameNo = ByteUtils.readShort(receivedDataFrame.head, 4);
				Debug.d(TAG, "recvDataFrame peerPackNo = " + remotePackNo);
				Debug.d(TAG, "recvDataFrame peerFrameNo = " + remoteFrameNo);
				Debug.d(TAG, "recvDataFrame this.packNo = " + packNo);
				Debug.d(TAG, "recvDataFrame this.frameNo = " + frameNo);
				// get report command, handle and response, re-recv
				if (reporter != null && (remotePackNo == 3)) {
					Debug.d(TAG, "recvDataFrame has received reported frame");
					sendConfirmFrame(1, ack);
					sendReportRespFrame(reporter.handleReport(receivedDataFrame.body));
					// Undoes the loop's increment, so report exchanges do not use up the three
					// retries.
					resendTime--;
					continue;
				}
				// Only the expected frame or the one just before it is accepted. Anything else
				// means the two sides are out of step: a resync runs and the receive fails.
				if ((packNo != remotePackNo)
						|| ((frameNo != remoteFrameNo) && (frameNo - 1 != remoteFrameNo))) {
					// out of step with the peer, do resync
					Debug.d(TAG, "recvDataFrame outof step, request do sync, then terminate recv");
					synWithSlave();
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
				}
				// The peer is resending a frame that was already stored, so the earlier ACK was
				// not seen; it is ACKed again and its body dropped.
				if (frameNo - 1 == remoteFrameNo) {// previous frame,
													// discard
					Debug.d(TAG, "recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
					sendConfirmFrame(remoteFrameNo, ack);
					continue;
				}
				// desired frame, send ack, return
				Debug.d(TAG, "recvDataFrame recv package: " + packNo + " frame: " + frameNo + " success");
				sendConfirmFrame(frameNo, ack);
				dataFrame.data = receivedDataFrame.body;
				// The ETX byte of the tail decides whether recvPack asks for another frame.
				if (receivedDataFrame.tail[1] == etxNext) {
					Debug.d(TAG, "recvDataFrame has next frame, continue to recv next frame");
					dataFrame.hasNext = true;// remind caller has next
												// frame to recv
				} else {
					Debug.d(TAG, "recvDataFrame last frame");
					dataFrame.hasNext = false;// current is last frame
				}
				return;
			} catch (EcrProtocolException e) {
				// Checksum and format errors get a NAK for the expected frame and another read;
				// any other error ends the receive.
				if ((e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CHECKSUM)
						|| (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_DATA_FORMAT)) {
					Debug.e(TAG, "recvDataFrame LRC error, send NAK, continue recv...");
					sendConfirmFrame(frameNo, nak);
				} else {
					e.printStackTrace();
					Debug.e(TAG, "recvDataFrame EcrProtocolException: " + e.getMessage());
					throw e;
				}
			}
		}
		Debug.e(TAG, "recvDataFrame retry recv frame fail");
		throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
	}

	private byte[] recvPack() throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "recvPack isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "recvPack begin to recv data");
		FrameResult receivedDataFrame = new FrameResult();
		// Set to true so the loop runs at least once.
		receivedDataFrame.hasNext = true;
		frameNo = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while (receivedDataFrame.hasNext) { // if current is last frame, then
											// finish receiving
			frameNo++;
			// frameNo is raised before each call, so the first frame expected is 1 and
			// recvDataFrame checks against that number.
			this.recvDataFrame(receivedDataFrame);// return data and flag
													// indicating whether cur is
													// last frame
			try {
				byteArrayOutputStream.write(receivedDataFrame.data);// all
																	// data
																	// stored
																	// in an
																	// stream
			} catch (IOException e) {
				Debug.e(TAG, "recvPack IOException：" + e);
			}
		}
		// receive a complete package
		packNo++;
		// Pack numbers go out as two bytes: once those come back to 0, numbering restarts at 1000.
		if ((packNo & 0xFFFF) == 0) {// Reset the index
			Debug.e(TAG, "recvPack reset currentPageNum");
			packNo = 1000;
		}
		byte[] msgData = byteArrayOutputStream.toByteArray();
		Debug.d(TAG, "recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
		Debug.d(TAG, "recvPack total len: " + msgData.length);
		Debug.d(TAG, "recvPack received data : " + ByteUtils.toHex(msgData));
		Debug.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return msgData;
	}

	/* =========================================Cancel============================================================ */
	private void recvCancelAck() throws EcrProtocolException {
		// ACK, or a resync, ends the cancel as done. A NAK, a -1 result, or other receive errors
		// end with ERR_PROTO_RECV, so sendCancelPack sends the cancel again.
		try {
			byte confirmAction = recvConfirm(1);
			if (confirmAction == ack) {
				Debug.d(TAG, "recvCancelACK has received ACK, send package: " +
                        packNo + " frame: " + 1 + " success");
				return; // success
			} else if (confirmAction == nak) {
				Debug.d(TAG, "recvCancelACK received NAK, resend frame:" + frameNo + ", continue...");
			} else if (confirmAction == 0x00) { // failed
				synWithSlave();
				return;
			}
		} catch (EcrProtocolException e) {
			Debug.e(TAG, "recvCancelACK EcrProtocolException: " + e.getLocalizedMessage());
			e.printStackTrace();
			Debug.e(TAG, "recvCancelACK recvMsg error (timeout(recv nothing," +
					"not enough data), data format error, lrc check error), try resend fram");
			if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CANCEL) {
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
			} else if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_SYNC) {
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
			}
		}
		throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
	}

	private void sendCancelFrame() throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "sendCancelFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "sendCancelFrame req");
		// Cancel request: pack 4, frame 1, empty body; the peer answers with a confirm for frame
		// 1.
		byte[] sendData = new byte[10];
		sendData[0] = startByte;
		sendData[1] = protoType;
		sendData[2] = 0;
		sendData[3] = 4;// head : Field1
		sendData[4] = 0;
		sendData[5] = 1;// head : Field2
		sendData[6] = 0;
		sendData[7] = 0;
		sendData[8] = calcLrc(sendData, 0, 8);
		sendData[9] = etxEnd;
		Debug.d(TAG, "sendCancelFrame cancelData = " + ByteUtils.toHex(sendData));
		protoComm.reset();
		protoComm.send(sendData);
	}

	private void sendCancelPack() throws EcrProtocolException {
		if (!isCommConnected()) {
			Debug.w(TAG, "sendCancelPack isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		}
		Debug.d(TAG, "sendCancelPack try to do sync");
		int repeatTimes = 0;
		// Up to three cancel attempts; after the last failure the error is reported as
		// ERR_PROTO_SYNC.
		while (repeatTimes++ < RETRY_TIMES) {
			try {
				sendCancelFrame();
				recvCancelAck();
				return;
			} catch (EcrProtocolException e) {
				Debug.e(TAG, "EcrProtocolException: " + e.getMessage() + "continue do cancel...");
				e.printStackTrace();
				Debug.e(TAG, "the " + repeatTimes + " times to cancel");
			}
		}
		Debug.w(TAG, "sendCancelPack try to do  cancel");
		throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
	}

	/**
	 * Puts the host in its unsynced state: sizes unknown and numbering at pack 1000, frame 0.
	 */
	private void resetState() {
		this.packSize = -1;// current pack size;
		this.frameSize = -1;// current frame size;
		this.packNo = 1000;
		this.frameNo = 0;
	}

	// ////////////////////////////// public method
	public synchronized void send(byte[] sendData) throws EcrProtocolException {
		// send, recv and cancel are synchronized on this host, so two callers cannot interleave
		// frames or counter updates. The size getters are not synchronized.
		sendPack(sendData);
	}

	public synchronized byte[] recv() throws EcrProtocolException {
		// Expects the peer's pack to carry the current packNo, and advances packNo once the pack
		// is complete.
		return recvPack();
	}

	public synchronized void cancel() throws EcrProtocolException {
		sendCancelPack();
	}

	public int getPackSize() {
		// -1 until a sync succeeds, and again after a failed sync.
		return this.packSize;
	}

	public int getFrameSize() {
		return this.frameSize;
	}

	// ////////////////////////////// aux data structure
	private class RawFrame {
		/**
		 * Filled by recvFrame: 8 header bytes, a body of the length the header declares, and a
		 * 2-byte tail of LRC and ETX.
		 */
		private byte[] head;
		private byte[] body;
		private byte[] tail;
	}

	private class FrameResult {
		/**
		 * Body of the last accepted frame, and whether its ETX announced another frame.
		 */
		private byte[] data;
		private boolean hasNext;
	}
}
