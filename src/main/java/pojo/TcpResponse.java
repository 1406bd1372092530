/*
 * Mutable holder for response data: an int result code, a head and a body ByteBuffer and a raw
 * byte array, each read and set through plain accessors.
 */
package pojo;

import java.nio.ByteBuffer;

public class TcpResponse {
	/**
	 * Stays 0 until setResCode runs; the other three fields start null.
	 */
	int resCode = 0;
	ByteBuffer headBufRes;
	ByteBuffer bodyBufRes;
	byte[] rcvdBuf;

	public int getResCode() {
		return resCode;
	}

	public void setResCode(int resCode) {
		this.resCode = resCode;
	}

	public ByteBuffer getHeadBufRes() {
		return headBufRes;
	}

	public void setHeadBufRes(ByteBuffer headBufRes) {
		this.headBufRes = headBufRes;
	}

	public ByteBuffer getBodyBufRes() {
		return bodyBufRes;
	}

	public void setBodyBufRes(ByteBuffer bodyBufRes) {
		this.bodyBufRes = bodyBufRes;
	}

	public byte[] getRcvdBuf() {
		return rcvdBuf;
	}

	public void setRcvdBuf(byte[] rcvdBuf) {
		this.rcvdBuf = rcvdBuf;
	}
}
