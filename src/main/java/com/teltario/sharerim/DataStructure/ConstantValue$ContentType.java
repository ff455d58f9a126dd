package com.teltario.sharerim.DataStructure;

/**
 * Each constant's value equals its ordinal (0 to 7), so the ordinal and getValue give the same
 * number.
 */
public enum ConstantValue$ContentType
{
	TYPE_APK(0), TYPE_FILE(1), TYPE_AUDIO(2), TYPE_IMAGE(3), TYPE_VIDEO(4), TYPE_CONTACT(5),
	TYPE_SHARELINK_LIST(6), TYPE_FOLDER(7);

	private final int value;

	private ConstantValue$ContentType(int value) {
		this.value = value;
	}

	/**
	 * Any number outside 0 to 7 maps to TYPE_FILE rather than throwing, so an unknown value is
	 * read back as a plain file.
	 */
	public static ConstantValue$ContentType fromValue(int value) {
		switch (value) {
		case 0:
			return TYPE_APK;
		case 1:
			return TYPE_FILE;
		case 2:
			return TYPE_AUDIO;
		case 3:
			return TYPE_IMAGE;
		case 4:
			return TYPE_VIDEO;
		case 5:
			return TYPE_CONTACT;
		case 6:
			return TYPE_SHARELINK_LIST;
		case 7:
			return TYPE_FOLDER;
		default:
			return TYPE_FILE;
		}
	}

	public final int getValue() {
		return value;
	}
}
