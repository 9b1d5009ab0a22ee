package lib.type;

/**
 * Types of image that a device can show.
 */
public enum VBIMediaType {
	PNG, JPEG
}
