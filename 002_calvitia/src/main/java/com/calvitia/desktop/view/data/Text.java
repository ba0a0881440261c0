/*
 * Builds a read-only Swing view of an archived item's text, once, on the first prepare call. Items
 * of text type, or with an xml sub type, are decoded from their stream with the stored encoding
 * and read through an RTF, HTML or styled editor kit chosen by sub type. For any other type, or if
 * reading fails, the item's stored TEXT value is shown instead.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Text extends ArchivedDataView {

	private static Logger log = LoggerFactory.getLogger(Text.class);

	/**
	 * Set before any building work, so a second call adds no second scroll pane and a failed build
	 * is not retried.
	 */
	boolean prepared = false;
	DefaultTools tools = new DefaultTools(this);
	
	protected Text(ArchivedData data) {
		super(data);
	}

	@Override
	public void prepare(int width, int height) {
		if (!prepared) {
		    prepared = true;
			try {
				setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));				
				JEditorPane textPane = new JEditorPane();
				textPane.setEditable(false);
				// Becomes true only after the kit has read the whole stream, and decides whether
				// the TEXT fallback is used.
				boolean text = false;
				String subType = data.getValue(CONTENT_SUB_TYPE);
				// An xml sub type passes even when the content type is not text, and then goes
				// through the styled kit.
				if ("text".equals(data.getValue(CONTENT_TYPE))
						|| "xml".equals(subType)) {					
				    String encoding = data.getValue(CHARACTER_ENCODING);
					try {
						InputStream is = data.getInputStream();
						try {
						    // A null or unknown encoding makes this constructor throw, and the
						    // catch below then leaves text false.
						    InputStreamReader reader = new InputStreamReader(is, encoding);
							EditorKit kit;
						    Document doc;					
							if ("rtf".equals(subType)){
							    kit = new RTFEditorKit();
							    doc = kit.createDefaultDocument();
							} else if ("html".equals(subType)) {
							    kit = new HTMLEditorKit();
							    doc = kit.createDefaultDocument();
							    // The reader already decodes the bytes, so the HTML parser ignores
							    // any charset named in a meta tag.
							    doc.putProperty("IgnoreCharsetDirective", new Boolean(true));
							} else {
							    kit = new StyledEditorKit();
							    doc = kit.createDefaultDocument();							    
							}
							// Setting the kit replaces the pane's document with a default one, so
							// the prepared document must be set afterwards.
							textPane.setEditorKit(kit);
						    textPane.setDocument(doc);
						    kit.read(reader, doc, 0);
							text = true;
						} finally {
							is.close();
						}
					}catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				if (!text) {
					textPane.setText(data.getValue(ArchiveSchema.TEXT));
				}
				JScrollPane scrollPane = new JScrollPane(textPane);
				add(scrollPane);	
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}			
		}
	}	
	
	@Override
	public void close() {
		super.close();
	}
	
	@Override
	public JComponent getTools() {
		return tools;
	}		
	
}
