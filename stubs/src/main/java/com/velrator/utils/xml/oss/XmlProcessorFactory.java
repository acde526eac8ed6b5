/*
 * Stand-in for the host product's XML helper, which no registry serves. It hands on to
 * org.eclipse.core.runtime's own XmlProcessorFactory.
 */
package com.velrator.utils.xml.oss;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Creates XML processors that are safe against external entities.
 */
public final class XmlProcessorFactory {

	private XmlProcessorFactory() {
	}

	/**
	 * @return A namespace-unaware document builder factory that fails on any DOCTYPE
	 */
	public static DocumentBuilderFactory createDocumentBuilderFactoryWithErrorOnDOCTYPE() {
		return org.eclipse.core.internal.runtime.XmlProcessorFactory.createDocumentBuilderFactoryWithErrorOnDOCTYPE();
	}
}
