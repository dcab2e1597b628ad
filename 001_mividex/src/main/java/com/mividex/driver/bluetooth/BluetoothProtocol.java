/*
 * Implements a framed, CRC-checked request/response protocol over a pair of Bluetooth byte
 * streams, used to send APDUs to a key and collect its replies. Incoming bytes go through
 * SerialProcessProtocolData, whose state machine persists across reads, rebuilds frames, checks
 * length and CRC, and queues each frame's opcode and data in a 16-slot ring buffer. sendApdu
 * converts the APDU to unsigned shorts and calls doSendApdu. That loop builds frames with
 * GeneratePacket, writes them, and consumes the queued frames until the response is complete, the
 * key stays silent too long or a disconnect is flagged. The ring buffer is guarded by a one-permit
 * semaphore, and a second semaphore wakes the consumer when a frame is queued.
 */
package com.mividex.driver.bluetooth;

import android.os.SystemClock;

import com.mividex.driver.system.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class BluetoothProtocol{
    private final static String TAG = BluetoothProtocol.class.getSimpleName();
    /**
     * A single read or write handles at most this many bytes, because recvBuffer and sendBuffer
     * are both this size.
     */
    private final int MAX_BUFFER_SIZE = 8192;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private byte[] recvBuffer = new byte[MAX_BUFFER_SIZE];
    private byte[] sendBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * Holds each byte received by the last read as an unsigned value from 0 to 255, so comparisons
     * such as == 0xFF work.
     */
    private short[] ms2RecvBuf = new short[MAX_BUFFER_SIZE];

    /**
     * One permit is released per queued frame, and the count starts at 0 so waiters block until a
     * frame arrives. Permits can outnumber queued entries, for example after the oldest entry is
     * overwritten, so consumers check QueryEventBufferSize instead of trusting the permit count.
     */
    private final Semaphore s_sempEvent = new Semaphore(0);
    /**
     * A one-permit semaphore used as a mutex over the ring indices and the three event buffers
     * below.
     */
    private final Semaphore s_sempEventLock = new Semaphore(1);

    /**
     * Generator polynomial used by computeCrc16.
     */
    private final int CRC_Select = 0x8005;
    /**
     * Number of slots in the event ring. Because the oldest entry is dropped on overflow, at most
     * 15 unread entries are ever kept.
     */
    private final int MAX_EVENT_BUFFCOUNT = 16;
    private final int MAX_EVENT_DATALEN = 8192;
    /**
     * Both indices only increase. The slot is the index modulo MAX_EVENT_BUFFCOUNT, and the number
     * of unread entries is the write index minus the read index.
     */
    private int s_s4EventBuffRdInx = 0;
    private int s_s4EventBuffWrInx = 0;
    private long[] s_lEventTimeBuffer = new long[MAX_EVENT_BUFFCOUNT];
    private int[] s_s4EventLenBuffer = new int[MAX_EVENT_BUFFCOUNT];
    /**
     * Flat storage for the ring: slot k starts at k*MAX_EVENT_DATALEN, and each entry holds one
     * frame's opcode followed by its data.
     */
    private short[] s_s1EventDataBuffer = new short[MAX_EVENT_BUFFCOUNT*MAX_EVENT_DATALEN];

    /**
     * The stage names do not match the byte each stage consumes. For example, PKT_STAGE_55 stores
     * the length high byte and PKT_STAGE_DATA stores the CRC high byte;
     * doSerialProcessProtocolData shows what each stage actually takes.
     */
    final int PKT_STAGE_NONE                       = 0   ;
    final int PKT_STAGE_FF                         = 1   ;
    final int PKT_STAGE_55                         = 2   ;
    final int PKT_STAGE_LH                         = 3   ;
    final int PKT_STAGE_LL                         = 4   ;
    final int PKT_STAGE_LH_INVERSE                 = 5   ;
    final int PKT_STAGE_LL_INVERSE                 = 6   ;
    final int PKT_STAGE_DATA                       = 7   ;
    final int PKT_STAGE_CRCH                       = 8   ;
    final int PKT_STAGE_CRCL                       = 9   ;


    /**
     * Kept between calls so that a frame split across several reads is still assembled.
     */
    int s_nReceivePktStage = PKT_STAGE_NONE;
    long s_s4CurBufferLen = 0;
    /**
     * After the header is checked, this holds the opcode-plus-data byte count (the length field
     * minus 2).
     */
    long s_s4FrameDataLen = 0;
    /**
     * The smallest frame is 9 bytes: FF AA, two length bytes, their two inverses, one opcode byte
     * and two CRC bytes.
     */
    final int FRAME_MINSIZE = 9;
    final int DECODESERIAL_BUFFSIZE = 8192;
    /**
     * Layout while a frame is assembled: [0..3] hold the length high/low bytes and their inverses,
     * [4..] hold the opcode and data, and the last two bytes hold the CRC.
     */
    short[] s_s2SerialBuffer = new short[DECODESERIAL_BUFFSIZE];

    /**
     * Values of byte 0 of an OP_STATUS reply; doSendApdu picks its next stage from them.
     */
    static final int KEY_STATUS_UNKNOWN = 0;
    static final int KEY_STATUS_RECVING = 1;
    static final int KEY_STATUS_EXCUTING = 2;
    static final int KEY_STATUS_RESPOND = 3;

    /**
     * Opcodes the host sends are below 0x80, and opcodes the key replies with are 0x80 and above.
     */
    static final int OP_SEND_APDU       = 0x00;
    static final int OP_SEND_APDU2      = 0x08;
    static final int OP_REQUEST_STATUS  = 0x01;
    static final int OP_REQUEST_RESPOND = 0x02;
    static final int OP_FINISH_RESPOND  = 0x03;
    static final int OP_CANCEL          = 0x04;
    static final int OP_SET_BAUDRAT     = 0x05;
    static final int OP_GET_VERSION     = 0x06;
    static final int OP_ACK             = 0x80;
    static final int OP_NAK             = 0x81;
    static final int OP_BUSY            = 0x82;
    static final int OP_STATUS          = 0x83;
    static final int OP_SHORT_RESPOND   = 0x84;
    static final int OP_RESPOND         = 0x85;
    static final int OP_VERSION         = 0x86;

    /**
     * Sent as a one-byte APDU when sendApdu is called with nLen 0.
     */
    static final int RESET_COS_CMD      = 0xa4;

    /**
     * The order matters: doSendApdu treats any stage at or above STAGE_RECVFINISH as finished.
     */
    static final int STAGE_TESTCOMM     = 0;
    static final int STAGE_NONE         = 1;
    static final int STAGE_SEND         = 2;
    static final int STAGE_RECV         = 3;
    static final int STAGE_RECVLEN      = 4;
    static final int STAGE_RECVFINISH   = 5;
    static final int STAGE_CONFIRMACK   = 6;
    static final int STAGE_DONE         = 7;
    /**
     * Milliseconds. A timed send happens once SERIAL_TIMEOUT has passed since the last send. The
     * whole exchange fails after 3 * SERIAL_TIMEOUT (9000 ms) with no frame from the key.
     */
    static final int SERIAL_TIMEOUT     = 3000;
    static final int SERIAL_BUSYTIME    = 1500;
    static final int SERIAL_MAXSENDTRY  = 10;
    /**
     * Upper bound on the byte count requested in each OP_REQUEST_RESPOND chunk.
     */
    static final int MAX_iAP_DATA_PKT   = 494;

    // error returned on timeout or when a request cannot be sent
    private static final int RET_ERR_COMM     = 0xE0601701;
    // error returned on an invalid reply from the key
    private static final int RET_ERR_RESPONSE = 0xE0601702;


    /**
     * True once this object knows which APDU opcode the key last received, either from a status
     * reply or from a previous successful exchange.
     */
    private volatile boolean mbGotKeyLastAPDUOP = false;
    /**
     * Selects the APDU opcode this host uses: true means OP_SEND_APDU2 (0x08) and false means
     * OP_SEND_APDU (0x00). It is flipped at the start of each exchange, so consecutive APDUs
     * alternate opcodes.
     */
    private volatile boolean mbKeyLastAPDUOP = false;
    /**
     * Holds the 4-byte body of an OP_REQUEST_RESPOND: offset high/low, then length high/low.
     */
    private short[] ms2TmpBuffer = new short[64];

    /**
     * Frames are built in ms2SendBufferTmp, so GeneratePacket refuses APDUs longer than 4087 bytes
     * (4096 - 9). GetEventData drops any frame whose data does not fit ms2RecvBufferTmp.
     */
    private short[] ms2SendBufferTmp = new short[4096];
    private short[] ms2RecvBufferTmp = new short[4096];
    /**
     * One-element arrays used as output parameters of GetEventData.
     */
    private short[] mps2OpCodeTmp = new short[1];
    private long[] mplTimeTmp = new long[1];
    private int[] mpnRecvLenTmp = new int[1];

    /**
     * The outgoing APDU and the response in unsigned-short form, plus a fallback byte buffer and
     * length for callers that pass no response buffer.
     */
    private short[] ms2SendApduBuffer = new short[MAX_BUFFER_SIZE];
    private short[] ms2RecvApduBuffer = new short[MAX_BUFFER_SIZE];
    private byte[] mbyRecvApduBuffer = new byte[MAX_BUFFER_SIZE];
    private int[] mbyRecvApduBufferLen = new int[1];
    /**
     * Nonzero makes the doSendApdu loop stop and return RET_ERR_COMM. sendApdu sets it back to 0
     * at the start of every call.
     */
    private int mnDisconnectEvent = 0;
    /**
     * Deferred reset flag: set on connect or disconnect, and consumed by the next sendApdu, which
     * then forgets the learned APDU opcode.
     */
    private volatile boolean mbCleanGotKeyLastAPDUOP = false;
    public BluetoothProtocol(InputStream is, OutputStream os){
        mInputStream = is;
        mOutputStream = os;
    }

    /**
     * Makes the next sendApdu start by querying the key's status instead of assuming it knows the
     * key's last APDU opcode.
     */
    public void OnConnect(){
        mbCleanGotKeyLastAPDUOP = true;
    }
    /**
     * Ends a doSendApdu loop that is running, and also forces status probing on the next sendApdu.
     */
    public void OnDisconnect(){
        mnDisconnectEvent = 1;
        mbCleanGotKeyLastAPDUOP = true;
    }

    /**
     * Narrows each short to its low byte and writes all of them in one call. Returns 0 on success
     * and -1 if the stream throws. outputlength must not exceed 8192.
     */
    private int write(short[] wb , int outputlength){
        for(int i = 0; i < outputlength; i++){
            sendBuffer[i] = (byte)wb[i];
        }
        int retval = 0;
            try {
                mOutputStream.write(sendBuffer,0,outputlength );
            } catch (IOException e) {
                e.printStackTrace();
                retval = -1;
            }
        return retval;
    }


    /**
     * Blocks on one read of up to 8192 bytes and feeds them to the frame state machine. If the
     * read returns -1 at end of stream, the loops do not run and nothing happens; an IOException
     * propagates to the caller.
     */
    public void SerialProcessProtocolData() throws IOException {
        int recvlen = mInputStream.read(recvBuffer);
        if (recvlen > recvBuffer.length) {
            DebugLog.warn();
            return;
        }
        DebugLog.verbose();

        for(int i = 0; i < recvlen; i++)
            ms2RecvBuf[i] = (short)(recvBuffer[i] & 0xFF);

        doSerialProcessProtocolData(ms2RecvBuf, recvlen);
    }

    /**
     * An interrupt while waiting is treated like a timeout, and false is returned.
     */
    private boolean TryAcquireSemaphore(Semaphore sp, int timeout) {
        try {
            return sp.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Blocks until a permit is available. An interrupt returns without waiting further.
     */
    private void AcquireSemaphore(Semaphore sp) {
        try {
            sp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private boolean TryAcquireSemaphore(Semaphore sp) {
        return sp.tryAcquire();
    }

    private void ReleaseSemaphore(Semaphore sp) {
        sp.release();
    }
    private int abs(int val) {
        return val < 0 ? -val : val;
    }
    private int max(int a, int b) {
        return a >= b ? a : b;
    }
    private int min(int a, int b) {
        return a <= b ? a : b;
    }
    /**
     * Bitwise CRC-16, MSB first, starting from 0 over len values from startPos. For each bit it
     * shifts the remainder and XORs in the polynomial when the outgoing top bit was set, then XORs
     * in the polynomial again when the input bit is 1. Only the low 8 bits of each short are read.
     */
    private int computeCrc16(short[] buf, int startPos, int len) {
        int remainder = 0;
        short byt;

        while (len-- > 0) {
          // byt walks the mask 0x80, 0x40, ..., 0x01 and ends at 0, so exactly eight bits are
          // processed per value.
          for (byt = 0x80; (byt != 0); byt >>= 1) {
              if ((remainder & 0x8000) != 0)
                remainder = (remainder << 1) ^ CRC_Select;
              else
                remainder <<= 1;

              if ((buf[startPos] & byt) != 0)
                remainder ^= CRC_Select;
          }
          ++startPos;
        }

        // Bits shifted above bit 15 never feed back into the lower bits, so masking at the end
        // gives the 16-bit result.
        return (remainder & 0xFFFF);
    }

    /**
     * Discards all unread entries by moving the read index up to the write index, then drains
     * leftover event permits so later waits block until new data arrives.
     */
    private void ClearEventBuffer() {
        AcquireSemaphore(s_sempEventLock);
        s_s4EventBuffRdInx = s_s4EventBuffWrInx;
        while (TryAcquireSemaphore(s_sempEvent)) {}
        ReleaseSemaphore(s_sempEventLock);
    }
    private int QueryEventBufferSize() {
        int iret;
        AcquireSemaphore(s_sempEventLock);
        iret = s_s4EventBuffWrInx - s_s4EventBuffRdInx;
        ReleaseSemaphore(s_sempEventLock);
        return iret;
    }
    /**
     * Copies s4Len values from s1Data[s4Pos] into the next slot and stamps the slot with the
     * elapsed-realtime arrival time. s4Len must not exceed MAX_EVENT_DATALEN.
     */
    private int WriteEventData(short[] s1Data, int s4Pos, int s4Len) {
        int s4Inx = s_s4EventBuffWrInx & 0xFFFFFFFF;

        s4Inx = s4Inx % MAX_EVENT_BUFFCOUNT;
        AcquireSemaphore(s_sempEventLock);
        long currentTimePoint = SystemClock.elapsedRealtime();
        s_lEventTimeBuffer[s4Inx] = currentTimePoint;
        s_s4EventLenBuffer[s4Inx] = s4Len;

        System.arraycopy(s1Data, s4Pos, s_s1EventDataBuffer, MAX_EVENT_DATALEN*s4Inx, s4Len);
        s_s4EventBuffWrInx += 1;
        // When the ring is full, the oldest unread entry is dropped. For example, write 16 and
        // read 0 moves read to 1, leaving 15 entries.
        if (s_s4EventBuffWrInx - s_s4EventBuffRdInx >= MAX_EVENT_BUFFCOUNT)
        {
            s_s4EventBuffRdInx += 1;
        }
        ReleaseSemaphore(s_sempEventLock);

        // Signals a waiting consumer only after the lock is released, so the consumer can take the
        // lock right away.
        ReleaseSemaphore(s_sempEvent);
        return s4Len;
    }
    /**
     * Takes the oldest entry. The opcode comes back in s4pOpCode[0], the arrival time in
     * lpCTime[0], and the data after the opcode in s1Data with its length in s4pDataLen[0].
     * Returns the entry length including the opcode. When the queue is empty, it returns 0 and
     * leaves opcode 0xFF and length 0.
     */
    private int GetEventData(short[] s4pOpCode, long[] lpCTime, int[] s4pDataLen, short[] s1Data) {
        int s4Inx;
        int s4Len;
        s4pDataLen[0] = 0;
        s4pOpCode[0] = 0xFF;

        AcquireSemaphore(s_sempEventLock);
        s4Inx = s_s4EventBuffRdInx & 0xFFFFFFFF;
        s4Inx = s4Inx % MAX_EVENT_BUFFCOUNT;

        if (s_s4EventBuffWrInx <= s_s4EventBuffRdInx) {
            ReleaseSemaphore(s_sempEventLock);
            return 0;
        }

        lpCTime[0] = s_lEventTimeBuffer[s4Inx];
        s4Len = s_s4EventLenBuffer[s4Inx];
        // For example, a frame with 5000 data bytes cannot fit the 4096-entry ms2RecvBufferTmp, so
        // the entry is consumed and 0 is returned as if the queue were empty.
        if (s4Len - 1 > s1Data.length) {
            // frame payload does not fit the receive buffer: drop it
            s_s4EventBuffRdInx += 1;
            ReleaseSemaphore(s_sempEventLock);
            return 0;
        }
        // The first stored value is the opcode, so the data length reported is one less than the
        // stored length.
        s4pDataLen[0] = s4Len - 1;
        if (s4Len > 0)
            s4pOpCode[0] = s_s1EventDataBuffer[s4Inx*MAX_EVENT_DATALEN];
        if (s4Len > 1)
            System.arraycopy(s_s1EventDataBuffer, s4Inx*MAX_EVENT_DATALEN + 1, s1Data, 0, s4Len - 1);
        s_s4EventBuffRdInx += 1;
        ReleaseSemaphore(s_sempEventLock);
        return s4Len;
    }


    /**
     * Returns true only while the state machine waits for the two CRC bytes (PKT_STAGE_DATA or
     * PKT_STAGE_CRCH).
     */
    private boolean iAPSerialIsRecvingFrame() {
        boolean bReceiving = false;
        if (s_nReceivePktStage >= PKT_STAGE_DATA)
            bReceiving = true;
        return bReceiving;
    }
    /**
     * Consumes s4BuffLen unsigned bytes, advancing s_nReceivePktStage once per byte, except for
     * the bulk payload copy. Each complete frame with a valid header and CRC is queued through
     * WriteEventData. A malformed header or bad CRC returns to sync scanning at the following
     * byte.
     */
    private void doSerialProcessProtocolData(short[] s2pBuff, int s4BuffLen)
    {
        int i = 0;
        int nCheckSum = 0;
        while (i < s4BuffLen)
        {
            switch (s_nReceivePktStage)
            {
            case PKT_STAGE_NONE:
                {
                    // Skips bytes until a 0xFF start byte is found.
                    while (i < s4BuffLen)
                    {
                        if (s2pBuff[i] == 0xFF)
                        {
                            ++i;
                            s_nReceivePktStage = PKT_STAGE_FF;
                            break;
                        }
                        ++i;
                    }
                    break;
                }

            case PKT_STAGE_FF:
                {
                    // Only the pair FF AA starts a frame. Any other byte restarts scanning at the
                    // next byte.
                    if (s2pBuff[i] == 0xAA)
                    {
                        s_nReceivePktStage = PKT_STAGE_55;
                        ++i;
                    }
                    else if (s2pBuff[i] == 0xFF)
                    {
                        // A repeated 0xFF stays in this stage, so a sequence such as FF FF AA
                        // still synchronises.
                        s_nReceivePktStage = PKT_STAGE_FF;
                        ++i;
                    }
                    else
                    {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        ++i;
                    }
                    break;
                }

            case PKT_STAGE_55:
                {
                    // First header byte after FF AA: the length high byte.
                    s_s2SerialBuffer[0] = s2pBuff[i];
                    ++i;
                    s_nReceivePktStage = PKT_STAGE_LH;
                    break;
                }

            case PKT_STAGE_LH:
                {
                    // Length low byte.
                    s_s2SerialBuffer[1] = s2pBuff[i];
                    ++i;
                    s_nReceivePktStage = PKT_STAGE_LL;
                    break;
                }

            case PKT_STAGE_LL:
                {
                    // Inverse of the length high byte, checked once the fourth header byte
                    // arrives.
                    s_s2SerialBuffer[2] = s2pBuff[i];
                    ++i;
                    s_nReceivePktStage = PKT_STAGE_LH_INVERSE;
                    break;
                }

            case PKT_STAGE_LH_INVERSE:
                {
                    int s4ExpectedLenByte = 0;
                    int s4LenByte = 0;
                    s_s2SerialBuffer[3]  = s2pBuff[i];
                    ++i;

                    // Each length byte must equal the bitwise inverse of its partner. For example,
                    // a length of 00 03 must be followed by FF FC.
                    s4ExpectedLenByte = (~(s_s2SerialBuffer[2] & 0xFF))&0xFF;
                    s4LenByte = s_s2SerialBuffer[0];
                    if ((s4LenByte != s4ExpectedLenByte))//check the length bytes against their inverse
                    {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }
                    s4ExpectedLenByte = (~(s_s2SerialBuffer[3] & 0xFF))&0xFF;
                    s4LenByte = s_s2SerialBuffer[1];
                    if ((s4LenByte != s4ExpectedLenByte))//check the length bytes against their inverse
                    {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }

                    // The length field counts opcode, data and the two CRC bytes, so anything
                    // below 3 (FRAME_MINSIZE - 6) cannot be a frame.
                    s_s4FrameDataLen = s_s2SerialBuffer[0]*0x100+s_s2SerialBuffer[1];

                    //check the dataLen
                    if (s_s4FrameDataLen < FRAME_MINSIZE-6)
                    {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }

                    // Removes the two CRC bytes, leaving the opcode-plus-data count. The cap of
                    // 8183 keeps the CRC bytes at index count+4 and count+5 inside the 8192-entry
                    // buffer.
                    s_s4FrameDataLen -= 2;

                    //Check frame size
                    if (s_s4FrameDataLen > (DECODESERIAL_BUFFSIZE - 9))
                    {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }

                    s_nReceivePktStage = PKT_STAGE_LL_INVERSE;
                    // The four header bytes are already stored in [0..3], so the payload starts at
                    // index 4.
                    s_s4CurBufferLen = 4;
                    break;
                }

            case PKT_STAGE_LL_INVERSE:
                {
                    int s4CopyLen;
                    // Copies as much of the remaining opcode and data as this read holds. A frame
                    // cut off here resumes on the next call.
                    s4CopyLen = min(s4BuffLen - i, (int)(s_s4FrameDataLen + 4 - s_s4CurBufferLen));
                    System.arraycopy(s2pBuff, i, s_s2SerialBuffer, (int)s_s4CurBufferLen, s4CopyLen);
                    i += s4CopyLen;
                    s_s4CurBufferLen+=s4CopyLen;
                    if (s_s4CurBufferLen == s_s4FrameDataLen + 4) {
                        s_nReceivePktStage = PKT_STAGE_DATA;
                    }
                }
                break;
            case PKT_STAGE_DATA:
                {
                    // CRC high byte, stored right after the payload.
                    s_s2SerialBuffer[(int)(s_s4FrameDataLen + 4)] = s2pBuff[i];
                    ++i;
                    s_nReceivePktStage = PKT_STAGE_CRCH;
                    break;
                }
            case PKT_STAGE_CRCH:
                {
                    s_s2SerialBuffer[(int)(s_s4FrameDataLen + 4 + 1)] = s2pBuff[i];
                    ++i;

                    // Runs the CRC over the length bytes, inverses, payload and both CRC bytes
                    // (count + 6 values), and accepts the frame only when the result is 0. For
                    // example, a bare ACK has count 1, so 7 values are checked.
                    nCheckSum = computeCrc16(s_s2SerialBuffer, 0, (int)(s_s4FrameDataLen + 9 - 3));
                    if (nCheckSum == 0)
                    {
                        //CRC ok: queue the frame payload
                        WriteEventData(s_s2SerialBuffer, 4, (int)s_s4FrameDataLen);
                    }
                    // Whether or not the CRC matched, the next byte starts a new sync search.
                    s_nReceivePktStage = PKT_STAGE_NONE;
                    break;
                }
            default:
                {
                    // Unknown stage values consume one byte and restart the sync search.
                    ++i;
                    s_nReceivePktStage = PKT_STAGE_NONE;
                    break;
                }
            }
        }
    }

    /**
     * Writes FF AA, the 16-bit length (s4Len + 3), its bitwise inverse, the opcode, s4Len data
     * values and a big-endian CRC into s2pBuff starting at s4OutputPos. Returns the frame size 9 +
     * s4Len, or 0 if s4OutputLen is too small. For example, a status request with no data gives FF
     * AA 00 03 FF FC 01 CRCH CRCL.
     */
    int GeneratePacket(short s2OpCode, short[] s2pSendBuff, int s4Len, short[] s2pBuff, int s4OutputPos, int s4OutputLen) {
        int s4OutFrameLen = 9 +s4Len;
        int s4DataPos = 0;
        int s4FrameDataLen;
        int s4CRCInx = 0;
        int s4CRC = 0;

        if (s4OutputLen < s4OutFrameLen)
            return 0;

        s2pBuff[s4OutputPos + 0] = 0xFF;
        s2pBuff[s4OutputPos + 1] = 0xAA;
        s4FrameDataLen = s4Len + 3;
        s2pBuff[s4OutputPos + 2] = (short)(s4FrameDataLen >> 8);
        s2pBuff[s4OutputPos + 3] = (short)(s4FrameDataLen & 0xFF);
        s2pBuff[s4OutputPos + 4] = (short)((~(s4FrameDataLen >> 8)) & 0xFF);
        s2pBuff[s4OutputPos + 5] = (short)((~(s4FrameDataLen)) & 0xFF);
        s2pBuff[s4OutputPos + 6] = s2OpCode;

        s4DataPos = 7;
        if (s4Len > 0)
            System.arraycopy(s2pSendBuff, 0, s2pBuff, s4OutputPos + s4DataPos, s4Len);
        s4DataPos += s4Len;
        s4CRCInx = s4DataPos;
        // The CRC covers everything from the first length byte through the last data byte, which
        // is the same span the receiver checks before adding the CRC bytes.
        s4CRC = computeCrc16(s2pBuff, s4OutputPos + 2, s4DataPos - 2);
        s2pBuff[s4OutputPos + s4CRCInx] = (short)(s4CRC >> 8);
        s4CRCInx++;
        s2pBuff[s4OutputPos + s4CRCInx] = (short)(s4CRC & 0xFF);

        return s4OutFrameLen;
    }

    /**
     * Runs one APDU exchange as a stage machine. Each pass first does at most one timed send for
     * the current stage, then drains queued frames from the key and moves the stage. It returns 0
     * once a short response or all response chunks have been copied into s2pRecvBuff and
     * s4pRecvLen[0]. It returns RET_ERR_COMM or RET_ERR_RESPONSE on silence, exhausted sends,
     * write failure or a bad reply.
     */
    private int  doSendApdu(short[] s2Data, int s4DataLen, short[] s2pRecvBuff, int[] s4pRecvLen) {
        int rr = 0;
        int nApduSent = 0;
        int nApduLen = 0;
        int nRecvPos = 0;
        int nRetryCount = 0;
        int s4SendLen = 0;
        long lLastRecvBusyTime = 0;
        int nStage;
        long lLastSendTime;
        boolean bBusy = false;
        long lCurTime = SystemClock.elapsedRealtime();
        // Stale frames from a previous exchange are discarded so they cannot be taken as replies
        // to this APDU.
        ClearEventBuffer();
        // With a known opcode, flipping it gives the key a different opcode from its previous
        // APDU, and the APDU is sent at once. Without one, the key's status is probed first.
        if (mbGotKeyLastAPDUOP) {
           mbKeyLastAPDUOP = !mbKeyLastAPDUOP;
           nStage = STAGE_SEND;
           // Setting the last send 30 s in the past makes the first timed send fire on the first
           // pass.
           lLastSendTime = lCurTime - SERIAL_TIMEOUT*10;
        } else {
            nStage = STAGE_TESTCOMM;
            ClearEventBuffer();
            lLastSendTime = lCurTime - SERIAL_TIMEOUT*10;
        }

        long lStartTime = lCurTime;
        // Also exits when OnDisconnect sets mnDisconnectEvent.
        while (1 == 1 && mnDisconnectEvent == 0) {
            lCurTime = SystemClock.elapsedRealtime();
            // lStartTime moves to the arrival time of every frame, so this only fires after 9000
            // ms with no frame at all.
            if (lCurTime - lStartTime >= SERIAL_TIMEOUT * 3) {
                return RET_ERR_COMM;
            }

            // Until any frame arrives, a status request is sent at most once every 1000 ms.
            if (STAGE_TESTCOMM == nStage && lCurTime - lLastSendTime >= 1000) {
                s4SendLen = GeneratePacket((short)OP_REQUEST_STATUS, null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                rr = write(ms2SendBufferTmp, s4SendLen);
                if (rr != 0) {
                    return RET_ERR_COMM;
                }
                lLastSendTime = SystemClock.elapsedRealtime();
            } else if (!bBusy || lCurTime - lLastRecvBusyTime  > SERIAL_BUSYTIME) {
                if (bBusy && lCurTime - lLastRecvBusyTime > SERIAL_BUSYTIME) {
                    bBusy = false;
                } else if (lCurTime - lLastSendTime >= SERIAL_TIMEOUT) {
                    // Every timed send in the exchange counts here, including the first APDU send
                    // and each chunk request, not only repeats. Counts 0 through 10 pass, so an
                    // eleventh-plus-one attempt returns RET_ERR_COMM.
                    if (nRetryCount++ > SERIAL_MAXSENDTRY) {
                        // retries exhausted
                        return RET_ERR_COMM;
                    }
                    switch (nStage) {
                    case STAGE_NONE:
                        {
                            s4SendLen = GeneratePacket((short)OP_REQUEST_STATUS, null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            rr = write(ms2SendBufferTmp, s4SendLen);
                            if (rr != 0) {
                                return RET_ERR_COMM;
                            }
                            lLastSendTime = SystemClock.elapsedRealtime();
                        }
                        break;
                    case STAGE_SEND:
                        {
                            // After the APDU has gone out once, a timeout sends a status request
                            // instead of the APDU. A status reply decides whether the APDU is sent
                            // again.
                            if (nApduSent != 0) {
                                s4SendLen = GeneratePacket((short)OP_REQUEST_STATUS, null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            } else {
                                s4SendLen = GeneratePacket((short)(mbKeyLastAPDUOP?OP_SEND_APDU2:OP_SEND_APDU), s2Data, s4DataLen, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            }
                            rr = write(ms2SendBufferTmp, s4SendLen);
                            if (rr != 0) {
                                return RET_ERR_COMM;
                            }
                            nApduSent = 1;
                            lLastSendTime = SystemClock.elapsedRealtime();
                        }
                        break;
                    case STAGE_RECVLEN:
                        {
                            // Requests the next chunk from offset nRecvPos, at most 494 bytes. For
                            // example, a 1000-byte response is fetched as 494, 494 and 12.
                            int nReqLen = nApduLen - nRecvPos;
                            if (nReqLen > MAX_iAP_DATA_PKT) {
                                nReqLen = MAX_iAP_DATA_PKT;
                            }
                            ms2TmpBuffer[0] = (short)(nRecvPos >> 8);
                            ms2TmpBuffer[1] = (short)(nRecvPos & 0xFF);
                            ms2TmpBuffer[2] = (short)(nReqLen >> 8);
                            ms2TmpBuffer[3] = (short)(nReqLen & 0xFF);
                            s4SendLen = GeneratePacket((short)OP_REQUEST_RESPOND, ms2TmpBuffer, 4, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            rr = write(ms2SendBufferTmp, s4SendLen);
                            if (rr != 0) {
                                return RET_ERR_COMM;
                            }
                            lLastSendTime = SystemClock.elapsedRealtime();
                        }
                        break;
                    default:
                    {
                        // In STAGE_RECV nothing is sent. This waits up to 50 × 10 ms for a frame,
                        // and lLastSendTime is left as is, so this branch runs again on each pass.
                        int reTimes = 0;
                        while (reTimes < 50) {
                            TryAcquireSemaphore(s_sempEvent, 10);
                            if ( QueryEventBufferSize() > 0 )
                                break;
                            reTimes++;
                        }
                    }
                    break;
                    }
                }
            }
            // Short wait for the reader to queue a frame, so the loop does not spin.
            if (QueryEventBufferSize() <= 0)
            {
                TryAcquireSemaphore(s_sempEvent, 10);
            }
            // Each queued frame is handled in arrival order until the queue is empty or the
            // response is complete.
            while (QueryEventBufferSize() > 0){
                GetEventData(mps2OpCodeTmp, mplTimeTmp, mpnRecvLenTmp, ms2RecvBufferTmp);
                int retcommand = mps2OpCodeTmp[0];
                long intime = mplTimeTmp[0];
                int retRecvLen = mpnRecvLenTmp[0];
                // Any frame clears the busy state and restarts the 9000 ms silence limit from its
                // arrival time.
                bBusy = false;
                // every frame from the key restarts the overall timeout
                lStartTime = intime;
                if (STAGE_TESTCOMM == nStage) {
                    nStage = STAGE_NONE;
                }
                switch (retcommand) {
                case OP_ACK:
                    {
                        // The key accepted the APDU, so the loop now waits for its status or
                        // response.
                        if (STAGE_SEND == nStage) {
                            nStage = STAGE_RECV;
                        }
                    }
                    break;
                case OP_NAK:
                    {
                        // Setting the last send one timeout back forces an immediate timed send on
                        // the next pass. In STAGE_SEND after a send, that send is a status
                        // request.
                        lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                    }
                    break;
                case OP_BUSY:
                    {
                        // In STAGE_NONE a busy key is sent OP_CANCEL. Timed sends are held back
                        // for 1500 ms either way.
                        bBusy = true;
                        lLastRecvBusyTime = intime;
                        if (STAGE_NONE == nStage) {
                            s4SendLen = GeneratePacket((short)OP_CANCEL, null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            rr = write(ms2SendBufferTmp, s4SendLen);
                            if (rr != 0) {
                                return RET_ERR_RESPONSE;
                            }
                            nStage = STAGE_NONE;
                            lLastSendTime = SystemClock.elapsedRealtime();
                        }
                    }
                    break;
                case OP_SHORT_RESPOND:
                    {
                        // A short response carries the entire reply, at least 2 data bytes. It is
                        // ignored unless the APDU is awaiting a response.
                        if (retRecvLen < 2) {
                            return RET_ERR_RESPONSE;
                        }
                        if ((STAGE_RECV != nStage) && (STAGE_RECVLEN != nStage)) {
                            // not valid frame
                            break;
                        }
                        System.arraycopy(ms2RecvBufferTmp, 0, s2pRecvBuff, 0, retRecvLen);
                        s4pRecvLen[0] = retRecvLen;
                        nStage = STAGE_RECVFINISH;
                    }
                    break;
                case OP_RESPOND:
                    {
                        if (retRecvLen <= 0) {
                            return RET_ERR_RESPONSE;
                        }
                        if (STAGE_RECVLEN == nStage) {
                            // Chunks are appended in arrival order without checking their offset.
                            // A chunk that would run past the announced length or the caller's
                            // buffer aborts the exchange.
                            if (nRecvPos + retRecvLen > nApduLen || nRecvPos + retRecvLen > s2pRecvBuff.length) {
                                //err recv,with longer data
                                return RET_ERR_RESPONSE;
                            }
                            System.arraycopy(ms2RecvBufferTmp, 0, s2pRecvBuff, nRecvPos, retRecvLen);
                            nRecvPos +=retRecvLen;

                            if (nRecvPos == nApduLen) {
                                s4pRecvLen[0] = nApduLen;
                                nStage = STAGE_RECVFINISH;
                            } else {
                                lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                            }
                        }
                    }
                    break;
                case OP_STATUS:
                    {
                        // A status reply has 4 data bytes: [0] key status (0 is rejected), [1] and
                        // [2] the response length high and low, and [3] the APDU opcode the key
                        // last received.
                        if (retRecvLen != 0x04) {
                            return RET_ERR_RESPONSE;
                        }
                        if(ms2RecvBufferTmp[0] == 0){
                            return RET_ERR_RESPONSE;
                        }

                        if (!mbGotKeyLastAPDUOP) {
                            // Learning sets this host's opcode to the opposite of the key's last
                            // one. If the key reports 0 or 0xFF, the host sends OP_SEND_APDU2. If
                            // it reports 0x08, the host sends OP_SEND_APDU. Any other value is an
                            // error.
                            if(ms2RecvBufferTmp[3] == 0 || ms2RecvBufferTmp[3] == 0xff){
                                mbGotKeyLastAPDUOP = true;
                                mbKeyLastAPDUOP = true;
                            } else if(ms2RecvBufferTmp[3] == 0x08){
                                mbGotKeyLastAPDUOP = true;
                                mbKeyLastAPDUOP = false;
                            } else {
                                return RET_ERR_RESPONSE;
                            }
                        } else if (mbKeyLastAPDUOP != (ms2RecvBufferTmp[3] == 0x08)) {
                            // The key's last opcode differs from the one this exchange uses, so
                            // the key has not received this APDU. It is resent, and the rest of
                            // this reply is skipped.
                            nStage = STAGE_SEND;
                            // Backdating by the timeout minus 100 makes the resend happen about
                            // 100 ms later.
                            lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT + 100;
                            nApduSent = 0;
                            break;
                        }

                        if (STAGE_NONE == nStage) {
                            // Before anything is sent, an executing key is cancelled and probed
                            // again. A key that is receiving or holding a response moves the
                            // exchange to sending the APDU at once.
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {
                                bBusy = true;
                                lLastRecvBusyTime = intime;
                                s4SendLen = GeneratePacket((short)OP_CANCEL, null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                                rr = write(ms2SendBufferTmp, s4SendLen);
                                if (rr != 0) {
                                    //err send
                                    return RET_ERR_RESPONSE;
                                }
                                nStage = STAGE_NONE;
                                lLastSendTime = SystemClock.elapsedRealtime();
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RECVING) {
                                nStage = STAGE_SEND;
                                lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                nStage = STAGE_SEND;
                                lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                            }
                        } else if (STAGE_SEND == nStage) {
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {
                                bBusy = true;
                                lLastRecvBusyTime = intime;
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RECVING) {
                                // While sending, a receiving key whose last opcode does not match
                                // this exchange's opcode gets the APDU again right away.
                                if(ms2RecvBufferTmp[3] != (mbKeyLastAPDUOP?0x08:0)){
                                    nStage = STAGE_SEND;
                                    nApduSent = 0;
                                    lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                                }
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                nStage = STAGE_RECVLEN;
                                // The response length comes from status bytes 1 and 2. For
                                // example, 01 F4 gives 500. It must fit ms2RecvBufferTmp (4096),
                                // and chunk requests begin at offset 0 at once.
                                nApduLen = ms2RecvBufferTmp[1] * 0x100 + ms2RecvBufferTmp[2];
                                if (nApduLen > ms2RecvBufferTmp.length) {
                                    return RET_ERR_RESPONSE;
                                }
                                nRecvPos = 0;
                                lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                            }
                        } else if (STAGE_RECV == nStage) {
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {
                                bBusy = true;
                                lLastRecvBusyTime = intime;
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                nStage = STAGE_RECVLEN;
                                nApduLen = ms2RecvBufferTmp[1] * 0x100 + ms2RecvBufferTmp[2];
                                if (nApduLen > ms2RecvBufferTmp.length) {
                                    return RET_ERR_RESPONSE;
                                }
                                nRecvPos = 0;
                                lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                            }
                        }
                    }
                    break;
                case OP_VERSION:
                    {
                        // A version reply during probing moves to STAGE_NONE and forces an
                        // immediate status request.
                        if (STAGE_TESTCOMM == nStage || STAGE_NONE == nStage) {
                            nStage = STAGE_NONE;
                            lLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                        }
                    }
                    break;
                default:
                    break;
                }
                // Stops draining once finished. Any frames left behind are cleared at the start of
                // the next exchange.
                if (nStage >= STAGE_RECVFINISH) {
                    break;
                }
            }
            if (nStage >= STAGE_RECVFINISH) {
                return 0;
            }
        }
        // Reached only when OnDisconnect ended the loop.
        return RET_ERR_COMM;
    }
    /**
     * Sends nLen APDU bytes, or the single RESET_COS_CMD byte when nLen is 0, and copies the reply
     * into byResponse with its length in pnRespLen[0]. Returns 0 on success, otherwise one of the
     * RET_ERR codes. nLen must not exceed 8192.
     */
    public int sendApdu(byte[] byApdu, int nLen, byte[] byResponse, int[] pnRespLen){
        if (byResponse == null) {
            // With no response buffer, the reply goes into an internal buffer that the caller
            // never sees.
            byResponse = mbyRecvApduBuffer;
            pnRespLen = mbyRecvApduBufferLen;
            pnRespLen[0] = byResponse.length;
        }
        // forget the last APDU opcode the key reported after a (re)connection
        if (mbCleanGotKeyLastAPDUOP) {
            // After a connect or disconnect, the key's last APDU opcode is no longer known, so
            // this exchange starts with status probing.
            mbGotKeyLastAPDUOP = false;
            mbCleanGotKeyLastAPDUOP = false;
        }
        // A disconnect flagged before this call does not stop the new exchange.
        mnDisconnectEvent = 0;
        int retval = 0;
        if (nLen != 0) {
           for (int i = 0; i < nLen; i++){
               ms2SendApduBuffer[i] = (short)((byApdu[i] &0xFF));
           }
           retval = doSendApdu(ms2SendApduBuffer, nLen, ms2RecvApduBuffer, pnRespLen);
        } else {

          ms2SendApduBuffer[0] = (short)(RESET_COS_CMD);
          retval = doSendApdu(ms2SendApduBuffer, 1, ms2RecvApduBuffer, pnRespLen);
        }

        // pnRespLen[0] is written by doSendApdu only on success. This check keeps the copy below
        // within byResponse.
        if (retval == 0 && (pnRespLen[0] < 0 || pnRespLen[0] > byResponse.length)) {
            retval = RET_ERR_RESPONSE;
        }

        if (retval == 0) {
            for (int i = 0; i < pnRespLen[0]; i++) {
                byResponse[i] = (byte) ((ms2RecvApduBuffer[i] & 0xFF));
            }
        } else {
            // Any failure makes the next exchange re-learn the key's last opcode through a status
            // request.
            mbGotKeyLastAPDUOP = false;
        }
        return retval;
    }
    /**
     * Builds a line made of the length, "B@", the elapsed-realtime milliseconds, a colon, and two
     * uppercase hex digits for each of the first nLen bytes.
     */
    private void LogData(String tip, byte[] byApdu, int nLen){
        String strLog = String.format("%dB@%d:", nLen, SystemClock.elapsedRealtime());
        for(int i = 0; i < nLen; i++){
            strLog += String .format("%02X", byApdu[i]);
        }
        DebugLog.debug();
    }
}
