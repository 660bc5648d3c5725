package org.renbevan.types;

/**
 * A saved card kept in memory: its file name, what the list shows and the encrypted file content.
 */
public class MemCardType {
	public String fileName;
	public String description;
	public String iconResource;
	/**
	 * Kept as given, not copied, so later writes to the caller's array show here.
	 */
	public byte[] rawData;

	public MemCardType(String fileName, String description, String iconResource, byte[] rawData) {
		this.fileName = fileName;
		this.description = description;
		this.iconResource = iconResource;
		this.rawData = rawData;
	}
}
