package com.esri.sds.core.renderer;

import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Color class represents a color definition. A color value is consisted of
 * four components: red, green, blue, and alpha, each with a 0-255 value.
 */
public class Color {

	/**
	 * Gets the alpha value of the color
	 * 
	 * @return the alphaValue
	 */
	public int getAlphaValue() {
		return alphaValue;
	}

	/**
	 * Sets the alpha value of the color
	 * 
	 * @param alphaValue the alphaValue to set
	 */
	public void setAlphaValue(int alphaValue) {
		this.alphaValue = alphaValue;
	}

	/**
	 * Gets the red value of the color
	 * 
	 * @return the red
	 */
	public int getRed() {
		return red;
	}

	/**
	 * Sets the red value of the color
	 * 
	 * @param red the red to set
	 */
	public void setRed(int red) {
		this.red = red;
	}

	/**
	 * Gets the green value of the color
	 * 
	 * @return the green
	 */
	public int getGreen() {
		return green;
	}

	/**
	 * Sets the green value of the color
	 * 
	 * @param green the green to set
	 */
	public void setGreen(int green) {
		this.green = green;
	}

	/**
	 * Gets the blue value of the color
	 * 
	 * @return the blue
	 */
	public int getBlue() {
		return blue;
	}

	/**
	 * Sets the blue value of the color
	 * 
	 * @param blue the blue to set
	 */
	public void setBlue(int blue) {
		this.blue = blue;
	}

	// The alpha value of the color
	public int alphaValue;
	public int red;
	public int green;
	public int blue;
	private static ResourceBundle resources;
	private static final String[] messages;
	static {
		String[] arrayOfStrings = new String[2];
		arrayOfStrings[0] = decode("");
		arrayOfStrings[1] = decode("");
		messages = arrayOfStrings;
		resources = ResourceBundle.getBundle(decode(""));
	}

	// Reverses the XOR encoding of the message table
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 62;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 84;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 113;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The Constructor to initialize the RGBA values of the color
	 * 
	 * @param red
	 * 
	 * @param green
	 * 
	 * @param blue
	 * 
	 * @param alphaValue
	 */
	public Color(int red, int green, int blue, int alphaValue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alphaValue = alphaValue;
	}

	public Color(JSONArray rgba) throws JSONException, JavaSDSException {

		if (rgba.length() < 3 || rgba.length() > 4) {
			throw new JavaSDSException(SDSErrorCodes.COLOR_INVALID.getCode(), resources.getString(messages[0]), null);
		}

		try {
			this.red = rgba.getInt(0);
			this.green = rgba.getInt(1);
			this.blue = rgba.getInt(2);
			// the alpha component is optional; without it the color is opaque
			this.alphaValue = 255;
			if (rgba.length() == 4) {
				this.alphaValue = rgba.getInt(3);
			}
		} catch (JSONException e) {
			throw e;
		}
	}

	@Override
	public String toString() {
		MessageFormat formatter = new MessageFormat(messages[1], Locale.US);
		return formatter.format(new Object[] { this.red, this.green, this.blue, this.alphaValue });
	}
}
