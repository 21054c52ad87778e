/*
 * Holds one dictionary's metadata; every field is final and set only by the constructor, and each
 * getter returns its field as stored.
 */
package com.fenlerel.msdict.viewer;

/**
 * One dictionary of res/xml/dictionary.xml.
 */
public class DictDescriptor {
	private final String _id;
	/**
	 * The name is the list label in the dictionary chooser and the bold heading of the about
	 * dialog, with the description after it.
	 */
	private final String _name;
	private final String _description;
	private final String _sourceLanguage;
	private final String _targetLanguage;
	/**
	 * The publisher string is used as the src of the about dialog's logo image, so it is looked up
	 * as an image name, not shown as text.
	 */
	private final String _publisher;
	private final short _productId;
	private final short _siteId;
	/**
	 * hasTOC decides whether the table-of-contents menu item is visible.
	 */
	private final boolean _hasTOC;
	private final boolean _specialized;

	public DictDescriptor(String id, String name, String description, String sourceLanguage,
			String targetLanguage, String publisher, short productId, short siteId,
			boolean hasTOC, boolean specialized) {
		_id = id;
		_name = name;
		_description = description;
		_sourceLanguage = sourceLanguage;
		_targetLanguage = targetLanguage;
		_publisher = publisher;
		_productId = productId;
		_siteId = siteId;
		_hasTOC = hasTOC;
		_specialized = specialized;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public String getSourceLanguage() {
		return _sourceLanguage;
	}

	public String getTargetLanguage() {
		return _targetLanguage;
	}

	public String getPublisher() {
		return _publisher;
	}

	public short getProductId() {
		return _productId;
	}

	public short getSiteId() {
		return _siteId;
	}

	public boolean hasTOC() {
		return _hasTOC;
	}

	public boolean isSpecialized() {
		return _specialized;
	}
}
