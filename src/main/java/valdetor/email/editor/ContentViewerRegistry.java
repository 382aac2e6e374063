/*
 * Maps content-type strings to viewer factories and resolves the factory for a message item. A
 * shared instance is created lazily on first use or can be replaced through setFactory. The
 * constructor registers factories for plain text, HTML, images, PDF, TIFF and Excel, some under
 * both a MIME type and a bare extension. HTML uses the JavaFX-based factory when JavaFX is
 * present. Lookup tries the exact type, then the part before ';', then, for application types, the
 * last dot-separated segment. When all of that fails, a File's header is checked for a PDF
 * signature.
 */
package valdetor.email.editor;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import valdetor.email.IMessageItem;
import valdetor.email.editor.viewers.ExcelViewerFactory;
import valdetor.email.editor.viewers.HTMLFXViewerFactory;
import valdetor.email.editor.viewers.HTMLViewerFactory;
import valdetor.email.editor.viewers.ImageViewerFactory;
import valdetor.email.editor.viewers.PDFViewerFactory;
import valdetor.email.editor.viewers.PlainTextViewerFactory;
import valdetor.email.editor.viewers.TiffViewerFactory;
import valdetor.swing.JavaFX;
import valdetor.util.NString;

public class ContentViewerRegistry {
	Hashtable<String,IContentViewerFactory>h=new Hashtable<String,IContentViewerFactory>();

	static ContentViewerRegistry f=null;
	public static void setFactory(ContentViewerRegistry t) {
		f=t;
	}

	public static ContentViewerRegistry getInstance() {
		if (f==null)
			f=new ContentViewerRegistry();
		
		return f;
	}

	public ContentViewerRegistry() {
		IContentViewerFactory	ptvf=new PlainTextViewerFactory();
		addHandler("text/plain", ptvf); 
		
		if (JavaFX.hasJavaFX()) {
			IContentViewerFactory html = new HTMLFXViewerFactory();
			addHandler("text/html", html); 
		} else {
			IContentViewerFactory html = new HTMLViewerFactory();
			addHandler("text/html", html); 
		}
		
		IContentViewerFactory image = new ImageViewerFactory();
		addHandler("image/png", image); 
		addHandler("png", image); 
		addHandler("image/gif", image); 
		addHandler("gif", image); 
		addHandler("image/jpg", image); 
		addHandler("jpg", image); 
		addHandler("image/jpeg", image); 
		addHandler("jpeg", image); 
		
		IContentViewerFactory pdf = new PDFViewerFactory();
		addHandler("pdf", pdf); 

		IContentViewerFactory	tiff=new TiffViewerFactory();		
		addHandler("tiff", tiff); 
		addHandler("image/tiff", tiff); 

		IContentViewerFactory	xls=new ExcelViewerFactory();		
		addHandler("xls", xls); 
		addHandler("xlsx", xls); 
	}
	
	/**
	 * Registering a type a second time replaces its earlier factory. Hashtable rejects null keys
	 * and values.
	 */
	public void addHandler(String strType , IContentViewerFactory f) {
		h.put(strType,  f);
	}

	public IContentViewerFactory getFactoryForType(IMessageItem item) throws Exception {
		IContentViewerFactory cf=getFactoryForType(item.getContentType());

		// This check runs only when the type lookup returns nothing and the content is a File. Up
		// to 32 bytes are read, and the factory registered under "pdf" is used when they begin
		// with %PDF-.
		if (cf==null && item.getContent(false) instanceof File) {
			File		file=(File) item.getContent(false);
			
			byte []bytes=new byte[32];
			try (FileInputStream fis=new FileInputStream(file)) {
				fis.read(bytes);
			}

			if (bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F' && bytes[4] == '-')
				cf = getFactoryForType("pdf");
		}
		
		return cf;
	}
	
	public IContentViewerFactory getFactoryForType(String strType) {
		if (NString.blank(strType))
			return null;
		
		IContentViewerFactory	cf=h.get(strType);
		if (cf==null) {
			// For "text/plain; charset=utf-8" the exact key misses, so the part before ';',
			// "text/plain", is tried.
			String []strs=strType.split(";");
			if (strs.length>0) {
				cf=h.get(strs[0]);
			}
		}
		
		if (cf==null && strType.startsWith("application")) {
			// For "application/octet-stream; name=\"report.pdf\"" the last segment after '.' is
			// pdf" and drops the quote, so "pdf" is looked up.
			String []strs=strType.split("\\.");
			if (strs.length>0) {
				String str = strs[strs.length-1];
				str=NString.removeChars(str, "\"");
				cf=h.get(str);
			}
		}
		
		return cf;
	}
}
