/*
 * Runs command/response exchanges over a Bluetooth byte stream in frames made of a 0xFF 0xAA
 * marker, a 16-bit length and its complement, an opcode, a payload and a CRC-16. Incoming bytes go
 * through a byte-by-byte decoder whose state persists between calls. Each frame with a valid CRC
 * is queued with its arrival time in a ring buffer that signals a semaphore. SendApdu converts the
 * caller's bytes and runs SendApdu2, a polling loop that sends status requests, the command and
 * chunked response fetches, steered by queued frames until the response is complete or it fails.
 * All state is static and shared.
 */
package com.mividex.driver.bluetooth.initiative;

import android.os.SystemClock;

import com.mividex.driver.ErrCode;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class esBluetoothProtocol {

	final static boolean mLogEnable=false;

	/**
	 * Set by WriteEventData when a queued frame's opcode is 0x90, cleared by the connect and
	 * disconnect handlers.
	 */
	static boolean mNameAck=false;

	/**
	 * s_sempEvent gains one permit per queued frame so a waiter can sleep until data arrives;
	 * s_sempEventLock starts with one permit and guards the ring buffer counters and slots.
	 */
	static final Semaphore s_sempEvent = new Semaphore(0);
	static final Semaphore s_sempEventLock = new Semaphore(1);

	/**
	 * Outgoing bytes go through write(); while it is null every send returns -2.
	 */
	public static OnBluetoothSendData mSendDataCallBack=null;

	/**
	 * Low 16 bits of the CRC generator; the x^16 term is implied by the shift in CRC16l.
	 */
	final static int CRC_Select = 0x8005;

	/**
	 * Milliseconds since boot from a monotonic clock, so the timeouts below ignore wall-clock
	 * changes.
	 */
	public static long GetTickCount()
	{
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Waits up to lTimeOut milliseconds for one permit; returns false on timeout and also on
	 * interruption, which is printed and swallowed.
	 */
	private static boolean TryAcquireSemaphore(final Semaphore sem, int lTimeOut) {
		try {
			return sem.tryAcquire(lTimeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}

	private static void AcquireSemaphore(final Semaphore sem) {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return;
	}

	private static boolean TryAcquireSemaphore(final Semaphore sem) {

		return sem.tryAcquire();
	}

	private static void ReleaseSemaphore(final Semaphore sem) {
		sem.release();
		return;
	}

	// 绝对值
	static int abs(int n4Val) {
		return (n4Val >= 0) ? n4Val : (-n4Val);
	}
	static int max(int n4Val1, int n4Val2) {
		return (n4Val1>=n4Val2)?n4Val1:n4Val2;
	}
	static int min(int n4Val1, int n4Val2) {
		return (n4Val1<=n4Val2)?n4Val1:n4Val2;
	}
	/**
	 * Bit-serial CRC starting from 0, taking bits most significant first. Each step shifts,
	 * reduces by the generator if bit 15 was set, then xors the generator in for a set data bit;
	 * as the generator's low part equals x^16 modulo x^16+0x8005, each step computes reg·x +
	 * bit·x^16, so the result is the message times x^16 modulo that polynomial. Appending it high
	 * byte first makes the CRC over message plus checksum zero, which is how the decoder validates
	 * frames. Bits above 16 never influence the bit 15 test and are masked off at the end.
	 */
	static int CRC16l(short[] s1Data, int s4Index, int s4Len) {

		int s4Reg = 0;
		int s4Value;
		while (s4Len-- > 0) {
			for (short s2Loop = 0x80; s2Loop != 0; s2Loop >>= 1) {
				if ((s4Reg & 0x8000) != 0) {
					s4Value = 1;
				} else
					s4Value = 0;
				s4Reg <<= 1;
				if (s4Value != 0) {
					s4Reg ^= CRC_Select;
				}
				if ((s1Data[s4Index] & s2Loop) != 0) {
					s4Reg ^= CRC_Select;
				}
			}

			s4Index++;
		}

		return (s4Reg & 0xffff);
	}

	// Event Buffer
	final static int MAX_EVENT_BUFFCOUNT = 16;
	final static int MAX_EVENT_DATALEN = 8192;
	/**
	 * The read and write counters only grow; a slot is counter modulo MAX_EVENT_BUFFCOUNT and the
	 * unread count is their difference.
	 */
	static int s_s4EventBuffRdInx = 0;
	static int s_s4EventBuffWrInx = 0;
	static long[] s_lEventTimeBuffer = new long[MAX_EVENT_BUFFCOUNT];
	static int[] s_s4EventLenBuffer = new int[MAX_EVENT_BUFFCOUNT];
	/**
	 * Slot n starts at n*MAX_EVENT_DATALEN and holds the opcode followed by the payload.
	 */
	static short[] s_s1EventDataBuffer = new short[MAX_EVENT_BUFFCOUNT * MAX_EVENT_DATALEN];
	/**
	 * Drops every unread frame by moving the read counter up to the write counter, then drains
	 * s_sempEvent so later waits do not wake for discarded frames.
	 */
	static void ClearEventBuffer() {
		AcquireSemaphore(s_sempEventLock);
		s_s4EventBuffRdInx = s_s4EventBuffWrInx;
		while (TryAcquireSemaphore(s_sempEvent)) {
		}

		ReleaseSemaphore(s_sempEventLock);
		return;
	}

	static int QueryEventBufferSize()
	{
		AcquireSemaphore(s_sempEventLock);

		int s4Size = s_s4EventBuffWrInx - s_s4EventBuffRdInx;

		ReleaseSemaphore(s_sempEventLock);
		return s4Size;
	}

	/**
	 * Stores s4Len shorts and the current time in the next slot, overwriting it; s4Len must not
	 * exceed MAX_EVENT_DATALEN, and the decoder passes at most DECODESERIAL_BUFFSIZE - 9.
	 */
	static int WriteEventData(short[] s1DataBuffer, int s4Index, int s4Len)
	{
		int s4Inx = (s_s4EventBuffWrInx % MAX_EVENT_BUFFCOUNT);

		AcquireSemaphore(s_sempEventLock);

		if(s4Len>0 && s1DataBuffer[s4Index]==0x90) {
			mNameAck=true;
		}

		long lTimeNow = esBluetoothProtocol.GetTickCount();
		s_lEventTimeBuffer[s4Inx] = lTimeNow;
		s_s4EventLenBuffer[s4Inx] = s4Len;
		System.arraycopy(s1DataBuffer, s4Index, s_s1EventDataBuffer, MAX_EVENT_DATALEN * s4Inx, s4Len);
		// At 16 unread frames the oldest is dropped by advancing the read counter, so at most 15
		// stay queued: with Rd 0, the sixteenth write makes Wr 16 and Rd 1.
		if (++s_s4EventBuffWrInx - s_s4EventBuffRdInx >= MAX_EVENT_BUFFCOUNT) {
			s_s4EventBuffRdInx++;
		}

		ReleaseSemaphore(s_sempEventLock);

		// Signalled after the lock is released, one permit per frame, to wake SendApdu2.
		ReleaseSemaphore(s_sempEvent);
		return s4Len;
	}

	/**
	 * Pops the oldest frame into one-element output arrays: pOpCode gets its first short,
	 * s1RecvBuffer gets the rest from index 0, and pLen gets their count; the return is the stored
	 * length including the opcode. For a stored 0x83 plus four bytes, the opcode is 0x83, pLen is
	 * 4 and the result is 5. With nothing queued it returns 0, with pLen 0 and opcode 0xFF.
	 */
	static int GetEventData(short[] pOpCode, long[] pTime, int[] pLen, short[] s1RecvBuffer) {
		pLen[0] = 0;
		pOpCode[0] = (short)0x00FF;
		AcquireSemaphore(s_sempEventLock);
		int RdInx = s_s4EventBuffRdInx % MAX_EVENT_BUFFCOUNT;
		if (s_s4EventBuffWrInx <= s_s4EventBuffRdInx) {
			ReleaseSemaphore(s_sempEventLock);
			return 0;
		}
		pTime[0] = s_lEventTimeBuffer[RdInx];
		int nLen = s_s4EventLenBuffer[RdInx];
		pLen[0] = nLen - 1;
		if (nLen > 0) {
			pOpCode[0] = s_s1EventDataBuffer[MAX_EVENT_DATALEN * RdInx];
		}

		if (nLen > 1) {
			System.arraycopy(s_s1EventDataBuffer, MAX_EVENT_DATALEN * RdInx + 1, s1RecvBuffer, 0, nLen - 1);

		}
		s_s4EventBuffRdInx++;
		ReleaseSemaphore(s_sempEventLock);
		return nLen;
	}



	// Receive data
	final static int PKT_STAGE_NONE = 0;
	final static int PKT_STAGE_FF = 1;
	final static int PKT_STAGE_55 = 2;
	final static int PKT_STAGE_LH = 3;
	final static int PKT_STAGE_LL = 4;
	final static int PKT_STAGE_LH_INVERSE = 5;
	final static int PKT_STAGE_LL_INVERSE = 6;
	final static int PKT_STAGE_DATA = 7;
	final static int PKT_STAGE_CRCH = 8;
	final static int PKT_STAGE_CRCL = 9;
	/**
	 * Decoder stage, kept across calls so a frame split over several reads resumes. PKT_STAGE_55
	 * takes the length high byte, the next three stages take the length low byte and the two
	 * complements, PKT_STAGE_LL_INVERSE collects opcode and payload, and PKT_STAGE_DATA and
	 * PKT_STAGE_CRCH take the two CRC bytes.
	 */
	static int s_nReceivePktStage = 0;
	/**
	 * Frame bytes stored so far in s_s2SerialBuffer, set to 4 once the header checks out.
	 */
	static long s_s4CurBufferLen = 0;
	/**
	 * Opcode plus payload length: the header length minus the two CRC bytes.
	 */
	static long s_s4FrameDataLen = 0;

	final static int FRAME_MINSIZE = 9;
	final static int DECODESERIAL_BUFFSIZE = 8192;
	/**
	 * Frame under decode: header at 0..3, opcode and payload from 4, then the two CRC bytes.
	 */
	static short[] s_s2SerialBuffer = new short[DECODESERIAL_BUFFSIZE];
	static short[] s_s2SerialBufferTmp = new short[DECODESERIAL_BUFFSIZE];
	static byte[] s_s1SerialSendBufferTmp = new byte[DECODESERIAL_BUFFSIZE];
	/**
	 * True once opcode and payload are complete and only CRC bytes are awaited.
	 */
	static boolean iAPSerialIsRecvingFrame() {
		if (s_nReceivePktStage >= PKT_STAGE_DATA)
			return true;
		else
			return false;
	}
	/**
	 * Converts signed bytes to 0..255 shorts in chunks of at most DECODESERIAL_BUFFSIZE; chunk
	 * boundaries do not matter because the decoder keeps its stage between calls.
	 */
	public static void SerialProcessProtocolData(byte[] s1Buffer, int s4Index, int s4Len) {

		int i = 0;
		int nPkgLen = 0;
		int nOffset = 0;

		Logger.LogDataBytes("Recv ", s1Buffer,s4Index,s4Len);

		while (nOffset < s4Len) {
			nPkgLen = min(s4Len - nOffset, DECODESERIAL_BUFFSIZE);

			for (i = 0; i < nPkgLen; i++) {
				s_s2SerialBufferTmp[i] = (short) (s1Buffer[s4Index + nOffset + i] & 0xFF);
			}

			SerialProcessProtocolData(s_s2SerialBufferTmp, nPkgLen);
			nOffset += nPkgLen;
		}

		return;
	}
	/**
	 * Keeps the low 8 bits of each short and passes them to the callback; returns 0 on success, -1
	 * if write returns false and -2 with no callback, logging failures.
	 */
	private static int SerialSendData(short[] s1Buffer, int s4Len) {
		int nResult = 0;

		int i = 0;

		for (i = 0; i < s4Len; i++) {
			s_s1SerialSendBufferTmp[i] = (byte) s1Buffer[i];
		}


		Logger.LogDataBytes("Send ", s_s1SerialSendBufferTmp,0,s4Len);

		if (mSendDataCallBack == null) {
			nResult = -2;
		} else if (mSendDataCallBack.write(s_s1SerialSendBufferTmp, 0, s4Len) == false) {
			nResult = -1;
		}
		if (nResult != 0) {
			Logger.LogMsg(String.format("Send %dB failed", s4Len));
		}
		return nResult;
	}

	/**
	 * Every branch consumes at least one byte, so the loop ends after s4Len bytes.
	 */
	static void SerialProcessProtocolData(short[] s2Buffer, int s4Len) {
		int s4Inx = 0;
		int nCheckSum = 0;
		while (s4Inx < s4Len) {
			switch (s_nReceivePktStage) {
				case PKT_STAGE_NONE:
					while (s4Inx < s4Len) {
						if (s2Buffer[s4Inx] == 0xFF) {
							s4Inx++;
							s_nReceivePktStage = PKT_STAGE_FF;
							break;
						} else {
							s4Inx++;
						}
					}
					break;
				case PKT_STAGE_FF:
					// A run of 0xFF before 0xAA still syncs; any other byte restarts the search.
					if (s2Buffer[s4Inx] == 0xAA) {
						s4Inx++;
						s_nReceivePktStage = PKT_STAGE_55;
					} else if (s2Buffer[s4Inx] == 0xFF) {
						s4Inx++;
						s_nReceivePktStage = PKT_STAGE_FF;
					} else {
						s4Inx++;
						s_nReceivePktStage = PKT_STAGE_NONE;
					}
					break;
				case PKT_STAGE_55:
					s_s2SerialBuffer[0] = s2Buffer[s4Inx++];
					s_nReceivePktStage = PKT_STAGE_LH;
					break;
				case PKT_STAGE_LH:
					s_s2SerialBuffer[1] = s2Buffer[s4Inx++];
					s_nReceivePktStage = PKT_STAGE_LL;
					break;
				case PKT_STAGE_LL:
					s_s2SerialBuffer[2] = s2Buffer[s4Inx++];
					s_nReceivePktStage = PKT_STAGE_LH_INVERSE;
					break;
				case PKT_STAGE_LH_INVERSE:
					s_s2SerialBuffer[3] = s2Buffer[s4Inx++];
					// Bytes 2 and 3 must complement bytes 0 and 1, so length 00 03 is sent as 00
					// 03 FF FC; on mismatch the header is discarded and the search for 0xFF
					// resumes from the next byte.
					if (s_s2SerialBuffer[0] != (~s_s2SerialBuffer[2] & 0xFF) || s_s2SerialBuffer[1] != (~s_s2SerialBuffer[3] & 0xFF)) {
						s_nReceivePktStage = PKT_STAGE_NONE;
						break;
					}
					// Length 3 covers one opcode and two CRC bytes, so smaller values cannot hold
					// an opcode.
					s_s4FrameDataLen = (s_s2SerialBuffer[0] * 256) + s_s2SerialBuffer[1];
					if (s_s4FrameDataLen < 3) {
						s_nReceivePktStage = PKT_STAGE_NONE;
						break;
					}
					s_s4FrameDataLen -= 2;
					// Keeps header, data and CRC inside s_s2SerialBuffer and within one event
					// slot.
					if (s_s4FrameDataLen > DECODESERIAL_BUFFSIZE - 9) {
						s_nReceivePktStage = PKT_STAGE_NONE;
						break;
					}
					s_s4CurBufferLen = 4;
					s_nReceivePktStage = PKT_STAGE_LL_INVERSE;
					break;
				case PKT_STAGE_LL_INVERSE: {
					// frame data
					int s4CopyLen = min(s4Len - s4Inx, (int) (s_s4FrameDataLen + 4 - s_s4CurBufferLen));

					// Copies as much of the remaining data as this chunk holds; the rest arrives
					// in later calls.
					System.arraycopy(s2Buffer, s4Inx, s_s2SerialBuffer, (int) s_s4CurBufferLen, s4CopyLen);
					s4Inx += s4CopyLen;
					s_s4CurBufferLen += s4CopyLen;
					if (s_s4CurBufferLen == s_s4FrameDataLen + 4) {

						s_nReceivePktStage = PKT_STAGE_DATA;
					}
					break;
				}
				case PKT_STAGE_DATA:
					// CRC high byte
					s_s2SerialBuffer[(int) (s_s4FrameDataLen + 4)] = s2Buffer[s4Inx++];
					s_nReceivePktStage = PKT_STAGE_CRCH;
					break;
				case PKT_STAGE_CRCH:
					// CRC low byte, then verify the whole frame
					s_s2SerialBuffer[(int) (s_s4FrameDataLen + 4 + 1)] = s2Buffer[s4Inx++];

					// Covers the length, complements, opcode, payload and received CRC; a correct
					// frame yields 0.
					nCheckSum = CRC16l(s_s2SerialBuffer, 0, (int) (s_s4FrameDataLen + 6));
					if (nCheckSum == 0) {

						// Only opcode and payload are queued; frames with a bad CRC are dropped
						// silently.
						WriteEventData(s_s2SerialBuffer, 4, (int) s_s4FrameDataLen);
					}

					s_nReceivePktStage = PKT_STAGE_NONE;
					break;
				default:
					s4Inx++;
					s_nReceivePktStage = PKT_STAGE_NONE;
					break;
			}
		}
	}

	// SerialShared
	final static int OP_SEND_APDU = 0x00;
	final static int OP_SEND_APDU2 = 0x08;
	final static int OP_REQUEST_STATUS = 0x01;
	final static int OP_REQUEST_RESPOND = 0x02;
	final static int OP_FINISH_RESPOND = 0x03;
	final static int OP_CANCEL = 0x04;
	final static int OP_SET_BAUDRAT = 0x05;
	final static int OP_GET_VERSION = 0x06;

	final static int OP_ACK = 0x80;
	final static int OP_NAK = 0x81;
	final static int OP_BUSY = 0x82;
	final static int OP_STATUS = 0x83;
	final static int OP_SHORT_RESPOND = 0x84;
	final static int OP_RESPOND = 0x85;
	final static int OP_VERSION = 0x86;

	final static int RESET_COS_CMD = 0xA4;

	final static int KEY_STATUS_UNKNOWN = 0x00;
	final static int KEY_STATUS_RECVING = 0x01;
	final static int KEY_STATUS_EXCUTING = 0x02;
	final static int KEY_STATUS_RESPOND = 0x03;

	/**
	 * Writes s4DataLen+9 shorts at nIndex and returns that count, or returns 0 without writing
	 * when nMaxLen is smaller. The length field is s4DataLen+3, counting opcode and CRC, so an
	 * empty status request is FF AA 00 03 FF FC 01 followed by the CRC. pData may be null when
	 * s4DataLen is 0.
	 */
	static int GeneratePacket(short s2OpCode, short[] pData, int s4DataLen, short[] s1OutBuffer, int nIndex, int nMaxLen) {

		if (nMaxLen < (s4DataLen + 9)) {
			return 0;
		}

		// DefFrameStart
		s1OutBuffer[nIndex++] = 0xFF;
		s1OutBuffer[nIndex++] = 0xAA;

		// 被校验数据
		int nTempIndex = nIndex;
		int val = s4DataLen + 3;
		s1OutBuffer[nIndex++] = (short) (val >> 8 & 0xFF);
		s1OutBuffer[nIndex++] = (short) (val & 0xFF);

		s1OutBuffer[nIndex++] = (short) (((~val) >> 8) & 0xFF);

		s1OutBuffer[nIndex++] = (short) ((~val) & 0xFF);

		s1OutBuffer[nIndex++] = s2OpCode;

		if (s4DataLen > 0)
			System.arraycopy(pData, 0, s1OutBuffer, nIndex, s4DataLen);
		nIndex += s4DataLen;

		// CRC16l
		int nCheckSum = CRC16l(s1OutBuffer, nTempIndex, nIndex - nTempIndex);
		s1OutBuffer[nIndex++] = (short) ((nCheckSum >> 8) & 0xFF);
		s1OutBuffer[nIndex++] = (short) ((nCheckSum) & 0xFF);

		return s4DataLen + 9;
	}

	static void PrintfHex2(short[] s1ArrayData, int s4Len) {

	}

	/**
	 * SendApdu2 succeeds only by reaching STAGE_RECVFINISH or beyond.
	 */
	final static int STAGE_TESTCOMM = 0;
	final static int STAGE_NONE = 1;
	final static int STAGE_SEND = 2;
	final static int STAGE_RECV = 3;
	final static int STAGE_RECVLEN = 4;
	final static int STAGE_RECVFINISH = 5;
	final static int STAGE_CONFIRMACK = 6;
	final static int STAGE_DONE = 7;

	/**
	 * SERIAL_TIMEOUT spaces timed sends; SERIAL_BUSYTIME holds sends back after a busy report.
	 */
	final static int SERIAL_TIMEOUT = 5000;
	final static int SERIAL_BUSYTIME = 1500;
	final static int SERIAL_MAXSENDTRY = 12;

	/**
	 * Largest chunk asked for in one OP_REQUEST_RESPOND.
	 */
	final static int MAX_iAP_DATA_PKT = (13 + 245);
	/**
	 * g_bGotKeyLastAPDUOP says whether g_bKeyLastAPDUOP is known; when true, g_bKeyLastAPDUOP
	 * selects OP_SEND_APDU2 over OP_SEND_APDU and is compared with byte 3 of status replies.
	 */
	volatile static boolean g_bGotKeyLastAPDUOP = false;
	volatile static boolean g_bKeyLastAPDUOP = false;

	static short[] s_s2TmpBuffer = new short[64];
	static short[] s_s2SendBufferTmp = new short[DECODESERIAL_BUFFSIZE];
	static short[] s_s2RecvBufferTmp = new short[DECODESERIAL_BUFFSIZE];

	static short[] s_ps2OpCodeTmp = new short[1];
	static long[] s_plTimeTmp = new long[1];
	static int[] s_pnRecvLenTmp = new int[1];

	/**
	 * Sends one command and collects the response into s2RecvBuffer, setting pRecvLen[0]; returns
	 * 0 or an ErrCode value. A timed send fires once SERIAL_TIMEOUT has passed since lTimeOut, so
	 * setting lTimeOut to now minus SERIAL_TIMEOUT forces a send on the next pass, and bMsgRecvd
	 * marks such forced passes.
	 */
	static int SendApdu2(short[] s2SendBuffer, int s4SendLen, short[] s2RecvBuffer, int[] pRecvLen) {
		int nResult = 0;
		int nSendTry = 0;
		int nTimeoutTry = 0;
		int nErrorTry = 0;
		long lTimeNow = 0;
		long lTimeLastEvent = 0;
		long lTimeOut = 0;
		long lTimeBusy = 0;
		long lTimeEvent = 0;
		int nRespondLen = 0;
		int nRespondIndex = 0;
		short opCode;
		int nEventLen = 0;
		boolean bBusy = false;
		boolean bMsgRecvd = false;

		lTimeNow = esBluetoothProtocol.GetTickCount();
		lTimeLastEvent = lTimeNow;
		lTimeOut = lTimeNow;

		int nStage = STAGE_TESTCOMM;

		ClearEventBuffer();

		// With a known opcode state, the state is flipped so consecutive commands alternate
		// opcodes, and the command goes out at once; otherwise the device is polled for status
		// first.
		if (g_bGotKeyLastAPDUOP == true) {
			g_bKeyLastAPDUOP = !g_bKeyLastAPDUOP;
			nStage = STAGE_SEND;
			lTimeOut = lTimeNow - 50000;
			bMsgRecvd = true;

		}
		else {
			nStage = STAGE_TESTCOMM;
			ClearEventBuffer();
			lTimeOut = lTimeNow - 50000;
			bMsgRecvd = true;

		}

		// SendApdu clears this flag before each exchange, so only a disconnect during the exchange
		// ends the loop, with ERROR_BT_COMM.
		while (s_nDisconnectEvent == 0) {
			lTimeNow = esBluetoothProtocol.GetTickCount();

			int nTimeExceed = (int) (lTimeNow - lTimeOut);

			// Gives up after 15000 ms without any frame.
			if (lTimeNow - lTimeLastEvent >= (SERIAL_TIMEOUT + 10000)) {

				nResult = ErrCode.ERROR_BT_COMM;
				break;
			}

			// A status request repeats every 1000 ms until a frame arrives; any frame moves the
			// stage to STAGE_NONE.
			if (STAGE_TESTCOMM == nStage && nTimeExceed >= 1000) {

				int nPkgLen = GeneratePacket((short) OP_REQUEST_STATUS, null, 0, s_s2SendBufferTmp, 0,
						s_s2SendBufferTmp.length);
				if (SerialSendData(s_s2SendBufferTmp, nPkgLen) != 0) {
					nResult = ErrCode.ERROR_BT_COMM;
					break;
				}

				lTimeOut = esBluetoothProtocol.GetTickCount();
			} else if (bBusy == false || (lTimeNow - lTimeBusy) > SERIAL_BUSYTIME) {
				if (bBusy && (lTimeNow - lTimeBusy) > SERIAL_BUSYTIME) {
					bBusy = false;
				} else if (nTimeExceed >= SERIAL_TIMEOUT) {
					// Counts each expiry handled here, including forced ones and STAGE_RECV waits;
					// the fourteenth fails the exchange, since 13 > 12 is the first check to hold.
					if (nTimeoutTry++ > SERIAL_MAXSENDTRY) {
						Logger.LogMsg(String.format("Send time exceed %d@%d", SERIAL_MAXSENDTRY, GetTickCount()));
						nResult = ErrCode.ERROR_BT_COMM;
						break;
					}

					switch (nStage) {
						case STAGE_NONE:
						{
							int nPkgLen = GeneratePacket((short) OP_REQUEST_STATUS, null, 0, s_s2SendBufferTmp, 0,
									s_s2SendBufferTmp.length);

							if (SerialSendData(s_s2SendBufferTmp, nPkgLen) != 0) {
								return ErrCode.ERROR_BT_COMM;
							}
							lTimeOut = esBluetoothProtocol.GetTickCount();
							break;
						}
						case STAGE_RECVLEN:
						{

							// A chunk request not prompted by a frame in the previous pass
							// restarts the fetch from offset 0.
							if (bMsgRecvd == false) {
								nRespondIndex = 0;
								Logger.LogMsg(String.format("fetch respond time out@%d", GetTickCount()));
							}
							// Offset and length go big-endian, capped at MAX_iAP_DATA_PKT, so a
							// 600-byte response is fetched as 0/258, 258/258 and 516/84.
							int nRecvLen = nRespondLen - nRespondIndex;
							if (nRecvLen > MAX_iAP_DATA_PKT) {
								nRecvLen = MAX_iAP_DATA_PKT;
							}

							s_s2TmpBuffer[0] = (short) (nRespondIndex >> 8);
							s_s2TmpBuffer[1] = (short) (nRespondIndex & 0xff);
							s_s2TmpBuffer[2] = (short) (nRecvLen >> 8);
							s_s2TmpBuffer[3] = (short) (nRecvLen & 0xff);

							int nPkgLen = GeneratePacket((short) OP_REQUEST_RESPOND, s_s2TmpBuffer, 4, s_s2SendBufferTmp, 0, s_s2SendBufferTmp.length);
							if (SerialSendData(s_s2SendBufferTmp, nPkgLen) != 0) {
								return ErrCode.ERROR_BT_COMM;
							}
							lTimeOut = esBluetoothProtocol.GetTickCount();
							break;
						}
						case STAGE_SEND: {
							int nPkgLen;
							// The command is sent once; later timeouts here ask for status
							// instead, and the status handler resets nErrorTry when a resend is
							// needed.
							if (nErrorTry != 0) {
								nPkgLen = GeneratePacket((short) OP_REQUEST_STATUS, null, 0, s_s2SendBufferTmp, 0, s_s2SendBufferTmp.length);
							} else {
								nPkgLen = GeneratePacket((short) (g_bKeyLastAPDUOP == true ? OP_SEND_APDU2 : OP_SEND_APDU),
										s2SendBuffer, s4SendLen, s_s2SendBufferTmp, 0,
										s_s2SendBufferTmp.length);

								if (nSendTry++ > 0) {
									Logger.LogMsg(String.format("Send retry %d", nSendTry));
								}
							}

							if (SerialSendData(s_s2SendBufferTmp, nPkgLen) != 0) {
								return ErrCode.ERROR_BT_COMM;
							}
							nErrorTry = 1;
							lTimeOut = esBluetoothProtocol.GetTickCount();
							break;
						}
						default:
							// In STAGE_RECV a timeout sends nothing and waits up to 100 times 10
							// ms for a frame.
							for (int i = 0; i < 100; i++) {
								TryAcquireSemaphore(s_sempEvent, 10);

								if (QueryEventBufferSize() > 0) {
									break;
								}
							}
							break;
					}
				}
			}
			bMsgRecvd = false;

			// Sleeps up to 10 ms for a frame signal, bounding how fast the loop spins.
			if (QueryEventBufferSize() <= 0) {
				TryAcquireSemaphore(s_sempEvent, 10);
			}
			while (QueryEventBufferSize() > 0) {

				GetEventData(s_ps2OpCodeTmp, s_plTimeTmp, s_pnRecvLenTmp, s_s2RecvBufferTmp);
				opCode = s_ps2OpCodeTmp[0];
				lTimeEvent = s_plTimeTmp[0];
				nEventLen = s_pnRecvLenTmp[0];

				// Any frame ends a busy period and restarts the 15000 ms silence limit from its
				// arrival time.
				bBusy = false;
				lTimeLastEvent = lTimeEvent;

				if (STAGE_TESTCOMM == nStage) {
					nStage = STAGE_NONE;
				}

				switch (opCode) {
					case OP_ACK:

						if (STAGE_SEND == nStage) {
							nStage = STAGE_RECV;
						}
						break;
					case OP_NAK:

						// Backdating makes the current stage's request go out again at once.
						lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
						bMsgRecvd = true;
						break;
					// In STAGE_NONE a busy report is answered with OP_CANCEL; elsewhere sending is
					// only held back.
					case OP_BUSY:
						bBusy = true;
						lTimeBusy = lTimeEvent;

						if (STAGE_NONE == nStage) {
							int nPkgLen = GeneratePacket((short) OP_CANCEL, null, 0, s_s2SendBufferTmp, 0,
									s_s2SendBufferTmp.length);
							if (SerialSendData(s_s2SendBufferTmp, nPkgLen) != 0) {
								return ErrCode.ERROR_SERIALKEY_DATA;
							}
							nStage = STAGE_NONE;
							lTimeOut = esBluetoothProtocol.GetTickCount();
						}
						break;
					case OP_STATUS: {

						// The payload must be four bytes: a nonzero key status, the response
						// length in bytes 1 and 2, and byte 3, which is compared with the opcode
						// choice.
						if (nEventLen != 4) {
							return ErrCode.ERROR_SERIALKEY_DATA;
						}
						if (s_s2RecvBufferTmp[0] == 0) {
							return ErrCode.ERROR_SERIALKEY_DATA;
						}

						// If byte 3 disagrees with the current choice, the command is resent 100
						// ms later and the rest of this status is skipped.
						if (g_bGotKeyLastAPDUOP) {
							if (g_bKeyLastAPDUOP != (s_s2RecvBufferTmp[3] == 0x08)) {
								nStage = STAGE_SEND;
								lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT + 100;
								bMsgRecvd = true;
								nErrorTry = 0;
								break;
							}
						} else {
							// Byte 3 of 0 or 0xFF selects OP_SEND_APDU2 and 0x08 selects
							// OP_SEND_APDU, so this exchange uses the opcode other than the
							// reported one; other values fail the exchange.
							if (s_s2RecvBufferTmp[3] == 0 || s_s2RecvBufferTmp[3] == 0xFF) {
								g_bGotKeyLastAPDUOP = true;
								g_bKeyLastAPDUOP = true;
							} else if (s_s2RecvBufferTmp[3] == 0x08) {
								g_bGotKeyLastAPDUOP = true;
								g_bKeyLastAPDUOP = false;
							} else {
								return ErrCode.ERROR_SERIALKEY_DATA;
							}
						}

						// An executing key is cancelled and treated as busy; a receiving or
						// responding key leads straight to sending the command.
						if (STAGE_NONE == nStage) {
							if (s_s2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {

								bBusy = true;
								lTimeBusy = lTimeEvent;
								int nPkgLen = GeneratePacket((short) OP_CANCEL, null, 0, s_s2SendBufferTmp, 0,
										s_s2SendBufferTmp.length);
								if (SerialSendData(s_s2SendBufferTmp, nPkgLen) != 0) {
									return ErrCode.ERROR_SERIALKEY_DATA;
								}
								nStage = STAGE_NONE;
								lTimeOut = esBluetoothProtocol.GetTickCount();
							} else if (s_s2RecvBufferTmp[0] == KEY_STATUS_RECVING) {

								nStage = STAGE_SEND;
								lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
								bMsgRecvd = true;
							} else if (s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {

								nStage = STAGE_SEND;
								lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
								bMsgRecvd = true;
							}
						} else if (STAGE_SEND == nStage) {
							if (s_s2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {

								bBusy = true;
								lTimeBusy = lTimeEvent;
							} else if (s_s2RecvBufferTmp[0] == KEY_STATUS_RECVING) {
								// Resends at once when byte 3 differs from the opcode currently
								// chosen.
								if (s_s2RecvBufferTmp[3] != (g_bKeyLastAPDUOP == true ? 0x08 : 0x00)) {
									nStage = STAGE_SEND;
									nErrorTry = 0;
									lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
									bMsgRecvd = true;
								}
							} else if (s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {

								nStage = STAGE_RECVLEN;
								// Lengths above the 8192-short buffer fail the exchange; otherwise
								// fetching starts at once from offset 0.
								int nTotal = s_s2RecvBufferTmp[1] * 256 + s_s2RecvBufferTmp[2];
								if (nTotal > s_s2RecvBufferTmp.length) {
									return ErrCode.ERROR_SERIALKEY_DATA;
								}
								nRespondLen = nTotal;
								nRespondIndex = 0;
								lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
								bMsgRecvd = true;
							}
						} else if (STAGE_RECV == nStage) {
							if (s_s2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {

								bBusy = true;
								lTimeBusy = lTimeEvent;
							} else if (s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {

								nStage = STAGE_RECVLEN;
								int nTotal = s_s2RecvBufferTmp[1] * 256 + s_s2RecvBufferTmp[2];
								if (nTotal > s_s2RecvBufferTmp.length) {
									return ErrCode.ERROR_SERIALKEY_DATA;
								}
								nRespondLen = nTotal;
								nRespondIndex = 0;
								lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
								bMsgRecvd = true;
							}
						}
						break;
					}
					// A short response of at least two bytes is the whole response in either
					// receive stage.
					case OP_SHORT_RESPOND:
						if (nEventLen < 2) {
							return ErrCode.ERROR_SERIALKEY_DATA;
						}
						if (STAGE_RECV == nStage || STAGE_RECVLEN == nStage) {
							System.arraycopy(s_s2RecvBufferTmp, 0, s2RecvBuffer, 0, nEventLen);
							pRecvLen[0] = nEventLen;
							nStage = STAGE_RECVFINISH;
						}
						break;
					case OP_RESPOND:
						if (nEventLen <= 0) {
							return ErrCode.ERROR_SERIALKEY_DATA;
						}
						if (STAGE_RECVLEN == nStage) {

							// Chunks are appended in arrival order; one larger than what remains
							// fails the exchange, and a partial total requests the next chunk at
							// once.
							if (nEventLen > nRespondLen - nRespondIndex) {
								return ErrCode.ERROR_SERIALKEY_DATA;
							}
							System.arraycopy(s_s2RecvBufferTmp, 0, s2RecvBuffer, nRespondIndex, nEventLen);
							nRespondIndex += nEventLen;
							if (nRespondIndex == nRespondLen) {
								pRecvLen[0] = nRespondLen;
								nStage = STAGE_RECVFINISH;
							} else {

								lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
								bMsgRecvd = true;
							}
						}
						break;
					// In STAGE_NONE a version reply asks for status at once.
					case OP_VERSION:
						if (STAGE_TESTCOMM == nStage || STAGE_NONE == nStage) {
							nStage = STAGE_NONE;
							lTimeOut = esBluetoothProtocol.GetTickCount() - SERIAL_TIMEOUT;
							bMsgRecvd = true;
						}
						break;
				}
				if (nStage >= STAGE_RECVFINISH) {
					break;
				}
			}
			if (nStage >= STAGE_RECVFINISH) {
				break;
			}
		}

		// Leaving through a disconnect gives ERROR_BT_COMM; the early returns above give their own
		// codes.
		if (nStage >= STAGE_RECVFINISH) {

			nResult = 0;
		} else {

			nResult = ErrCode.ERROR_BT_COMM;
		}

		return nResult;
	}



	private static int s_nDisconnectEvent = 0;

	/**
	 * Makes the next SendApdu forget the learned opcode state.
	 */
	public static void OnBlueToothConnect() {

		g_bCleanGotKeyLastAPDUOP = true;

		mNameAck = false;

	}
	public static void OnBlueToothDisconnect() {
		s_nDisconnectEvent = 1;

		g_bCleanGotKeyLastAPDUOP = true;

		mNameAck = false;

	}

	static short[] s_s2SendTmp = new short[DECODESERIAL_BUFFSIZE];
	static short[] s_s2RecvTmp = new short[DECODESERIAL_BUFFSIZE];
	volatile static boolean g_bCleanGotKeyLastAPDUOP = false;
	/**
	 * Synchronized, so one SendApdu call at a time. An empty command sends the single byte
	 * RESET_COS_CMD; nApduLen must leave room for the 9 framing bytes in DECODESERIAL_BUFFSIZE. On
	 * success the response is copied into s1RecvBuffer, which must hold pRecvLen[0] bytes.
	 */
	public synchronized static int SendApdu(byte[] s1Apdu, int nApduLen, byte[] s1RecvBuffer, int[] pRecvLen) {
		int nResult = 0;

		Logger.LogDataBytes("APDU ",s1Apdu,0,nApduLen);

		if (g_bCleanGotKeyLastAPDUOP) {
			g_bGotKeyLastAPDUOP = false;
			g_bCleanGotKeyLastAPDUOP = false;
		}
		s_nDisconnectEvent = 0;

		if (nApduLen != 0) {
			for (int i = 0; i < nApduLen; i++) {
				s_s2SendTmp[i] = (short) (s1Apdu[i] & 0xFF);
			}

			nResult = SendApdu2(s_s2SendTmp, nApduLen, s_s2RecvTmp, pRecvLen);
		} else {
			s_s2SendTmp[0] = (short) RESET_COS_CMD;

			nResult = SendApdu2(s_s2SendTmp, 1, s_s2RecvTmp, pRecvLen);
		}
		if (nResult == 0) {
			for (int i = 0; i < pRecvLen[0]; i++) {
				s1RecvBuffer[i] = (byte) (s_s2RecvTmp[i] & 0xFF);
			}

		} else {
			// Dropping the learned state makes the next exchange poll status first.
			g_bGotKeyLastAPDUOP = false;
		}

		if(nResult!=0){
			Logger.LogMsg(String.format("Respond error %X",nResult));
		}else{
			Logger.LogDataBytes("Respond ",s1RecvBuffer,0,pRecvLen[0]);
		}
		Logger.Flush();

		return nResult;
	}

	/**
	 * True if a frame with opcode 0x90 was queued since the last connect, disconnect or
	 * setmNameAck(false).
	 */
	public static boolean ismNameAck() {
		return mNameAck;
	}

	public static void setmNameAck(boolean bNameAck) {
		mNameAck = bNameAck;
	}

}
