package org.objectweb.bean.xml;

import org.xml.sax.ContentHandler;

/**
 * This interface will be implemented by classes that have
 * the ability to handle their own unmarshalling
 *
 * Since the path to this point is recursive (with Instance essentially
 * being at the root) it becomes important that the currently active
 * Unmarshallable UNode is kept so that it can be easily checked and reset.
 */
public interface Unmarshallable extends ContentHandler
{

	/**
	 * The node that receives forwarded SAX events; a node points to itself while its own element
	 * is open.
	 */
	public Unmarshallable getCurrentUNode();
	public void setCurrentUNode(Unmarshallable currentUNode);
	/**
	 * Control returns to this node on end tag; null marks the root.
	 */
	public Unmarshallable getParentUNode();
	public void setParentUNode(Unmarshallable parentUNode);


}
