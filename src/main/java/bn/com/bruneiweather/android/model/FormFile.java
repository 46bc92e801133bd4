package bn.com.bruneiweather.android.model;

/**
 * One file for a multipart upload: its bytes, the file name sent to the server, the name of the
 * form part and the part's content type.
 */
public class FormFile {

	private byte[] data;
	private String filename;
	private String parameterName;
	private String contentType;

	public FormFile(byte[] data, String filename, String parameterName,
			String contentType) {
		this.data = data;
		this.filename = filename;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public String getFilename() {
		return filename;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
