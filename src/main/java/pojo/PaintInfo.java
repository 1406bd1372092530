package pojo;

/**
 * Where one report page lies in the report file: byte position and length.
 */
public class PaintInfo {
	private int pos;
	private int len;

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	@Override
	public String toString() {
		return "PaintInfo{pos=" + pos + ", len=" + len + '}';
	}
}
