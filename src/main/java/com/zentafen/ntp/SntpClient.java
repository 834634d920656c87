/*
 * Performs one request/response exchange with a named NTP server over UDP. sync builds a 48-byte
 * client packet with the local send time in the transmit field, waits up to five seconds for the
 * reply, and rejects replies that are short, not from a server or broadcast, have an out-of-range
 * stratum, do not echo the sent timestamp, or have an empty transmit time. The two server times
 * are converted from NTP's 1900-based seconds and fractions to Unix milliseconds, and together
 * with the local send and receive times they are returned as an NtpTime. Each call opens and
 * closes its own socket.
 */
package com.zentafen.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * SNTP 客户端（RFC 4330）：向 NTP 服务器的 UDP 123 端口发一次请求，算出本机时钟偏移。
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int PACKET_SIZE = 48;
	/**
	 * Applied with setSoTimeout, so receive throws SocketTimeoutException after 5 s without a
	 * reply.
	 */
	private static final int TIMEOUT = 5000;// 超时（ms）
	private static final int ORIGINATE_OFFSET = 24;
	private static final int RECEIVE_OFFSET = 32;
	private static final int TRANSMIT_OFFSET = 40;
	// 1900 年到 1970 年的秒数
	private static final long OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;

	private String host;

	public SntpClient(String host) {
		this.host = host;
	}

	/** 同步一次，失败（超时、应答无效）时抛出异常 */
	public NtpTime sync() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(TIMEOUT);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[PACKET_SIZE];
			buffer[0] = 3 << 3 | 3;// LI = 0, VN = 3, Mode = 3（客户端）
			// The wall clock is read once for t0. The elapsed time is then measured with nanoTime,
			// so changes to the system clock during the exchange do not distort t3.
			long t0 = System.currentTimeMillis();
			long start = System.nanoTime();
			writeTimeStamp(buffer, TRANSMIT_OFFSET, t0);
			// Keeps the 8 bytes just written to the transmit field. A matching reply must echo
			// them in its originate field, which ties the reply to this request.
			byte[] sent = Arrays.copyOfRange(buffer, TRANSMIT_OFFSET, PACKET_SIZE);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

			DatagramPacket response = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			socket.receive(response);
			// Receive time = send time + elapsed ms. For example, 12,000,000 ns elapsed after t0 =
			// 1000 gives t3 = 1012.
			long t3 = t0 + (System.nanoTime() - start) / 1000000;
			byte[] b = response.getData();

			int mode = b[0] & 0x7;
			int stratum = b[1] & 0xff;
			// Mode must be 4 (server) or 5 (broadcast), and stratum must be 1 to 15. Stratum 0
			// marks a kiss-o'-death reply in RFC 4330.
			if (response.getLength() < PACKET_SIZE || (mode != 4 && mode != 5)
					|| stratum < 1 || stratum > 15
					|| !Arrays.equals(sent, Arrays.copyOfRange(b, ORIGINATE_OFFSET, ORIGINATE_OFFSET + 8))
					|| readTimeStamp(b, TRANSMIT_OFFSET) == 0) {
				throw new IOException("invalid SNTP reply from " + host);
			}
			long t1 = readTimeStamp(b, RECEIVE_OFFSET);
			long t2 = readTimeStamp(b, TRANSMIT_OFFSET);
			return new NtpTime(t0, t1, t2, t3);
		} finally {
			socket.close();
		}
	}

	/** 读 64 位 NTP 时间戳，返回 1970 年起的毫秒数（全 0 时返回 0） */
	private static long readTimeStamp(byte[] b, int offset) {
		long seconds = read32(b, offset);
		long fraction = read32(b, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		if ((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;// 最高位为 0：2036 年之后
		}
		// Example: fraction 0x80000000 is half of 2^32, so it adds 500 ms. The seconds have the
		// 1900-to-1970 offset removed before being scaled to ms.
		return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}

	private static long read32(byte[] b, int offset) {
		// The first byte is widened to long before the 24-bit shift, so a high bit set in it gives
		// a positive value instead of a negative int.
		return ((long) (b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
				| ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	private static void writeTimeStamp(byte[] b, int offset, long time) {
		long seconds = time / 1000 + OFFSET_1900_TO_1970;
		// The ms remainder becomes a 32-bit binary fraction. For example, time 1500 gives seconds
		// 1 + 2208988800 and fraction 500 * 2^32 / 1000 = 0x80000000.
		long fraction = (time % 1000) * 0x100000000L / 1000;
		// Writes both 32-bit fields big-endian: the low byte goes to index 3, then each value is
		// shifted right 8 bits for the next lower index.
		for (int i = 3; i >= 0; i--) {
			b[offset + i] = (byte) seconds;
			b[offset + 4 + i] = (byte) fraction;
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
