/*
 * Plain mutable holder for a download request: a dataSha string and three int fields, fileType,
 * dataPos and dataSize, each with a getter and setter, plus a toString that prints all four.
 */
package pojo;

public class FileDownReqBody {
	private String dataSha;
	private int fileType;
	private int dataPos;
	private int dataSize;

	public String getDataSha() {
		return dataSha;
	}

	public void setDataSha(String dataSha) {
		this.dataSha = dataSha;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public int getDataPos() {
		return dataPos;
	}

	public void setDataPos(int dataPos) {
		this.dataPos = dataPos;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	@Override
	public String toString() {
		// dataSha is shown in single quotes, so a null value prints as dataSha='null'.
		return "FileDownReqBody{" +
				"dataSha='" + dataSha + '\'' +
				", fileType=" + fileType +
				", dataPos=" + dataPos +
				", dataSize=" + dataSize +
				'}';
	}
}
