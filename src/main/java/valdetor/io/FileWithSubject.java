/*
 * A java.io.File that also carries a subject string set at construction.
 */
package valdetor.io;

/**
 * A file that keeps the subject of the item saved in it, for a name that had to be cut or
 * cleaned.
 */
public class FileWithSubject extends java.io.File {
	private static final long serialVersionUID = 1L;
	/**
	 * May be null; equals and hashCode come from File and compare only the path, so the subject
	 * never affects them.
	 */
	String strSubject;

	public FileWithSubject(java.io.File folder, String strName, String strSubject) {
		super(folder, strName);
		this.strSubject = strSubject;
	}

	public String getSubject() {
		return strSubject;
	}
}
